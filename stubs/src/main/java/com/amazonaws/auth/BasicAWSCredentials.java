// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.auth;

public class BasicAWSCredentials implements AWSCredentials {
    private final String mAccessKey;
    private final String mSecretKey;

    public BasicAWSCredentials(String accessKey, String secretKey) {
        // Null keys are kept here, unlike the SDK, which throws IllegalArgumentException.
        mAccessKey = accessKey;
        mSecretKey = secretKey;
    }

    @Override
    public String getAWSAccessKeyId() { return mAccessKey; }

    @Override
    public String getAWSSecretKey() { return mSecretKey; }
}
