// Stand-in for the SDK interface of this name, written from this project's callers.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
    AWSCredentials getCredentials();

    void refresh();
}
