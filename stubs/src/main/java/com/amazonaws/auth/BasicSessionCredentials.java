// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.auth;

public class BasicSessionCredentials extends BasicAWSCredentials implements AWSSessionCredentials {
    private final String mSessionToken;

    public BasicSessionCredentials(String accessKey, String secretKey, String sessionToken) {
        super(accessKey, secretKey);
        mSessionToken = sessionToken;
    }

    @Override
    public String getSessionToken() { return mSessionToken; }
}
