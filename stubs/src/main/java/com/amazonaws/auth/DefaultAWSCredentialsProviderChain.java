// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.auth;

import com.amazonaws.AmazonClientException;
import com.amazonaws.util.StringUtils;

/**
 * Reads credentials on each call from the environment (AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY,
 * optional AWS_SESSION_TOKEN), then from the system properties aws.accessKeyId and aws.secretKey.
 */
public class DefaultAWSCredentialsProviderChain implements AWSCredentialsProvider {
    @Override
    public AWSCredentials getCredentials() {
        String accessKey = System.getenv("AWS_ACCESS_KEY_ID");
        String secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
        if (!StringUtils.isNullOrEmpty(accessKey) && !StringUtils.isNullOrEmpty(secretKey)) {
            String token = System.getenv("AWS_SESSION_TOKEN");
            return StringUtils.isNullOrEmpty(token) ? new BasicAWSCredentials(accessKey, secretKey)
                    : new BasicSessionCredentials(accessKey, secretKey, token);
        }
        accessKey = System.getProperty("aws.accessKeyId");
        secretKey = System.getProperty("aws.secretKey");
        if (!StringUtils.isNullOrEmpty(accessKey) && !StringUtils.isNullOrEmpty(secretKey)) {
            return new BasicAWSCredentials(accessKey, secretKey);
        }
        // Unlike the SDK chain, this stub never tries the profile file or instance and container
        // credentials.
        throw new AmazonClientException("Unable to load credentials from the environment "
                + "(AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY) or the system properties "
                + "(aws.accessKeyId and aws.secretKey)");
    }

    @Override
    public void refresh() {
    }
}
