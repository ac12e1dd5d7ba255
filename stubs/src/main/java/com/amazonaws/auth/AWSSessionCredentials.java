// Stand-in for the SDK interface of this name, written from this project's callers.
package com.amazonaws.auth;

/** Temporary credentials, which carry a session token. */
public interface AWSSessionCredentials extends AWSCredentials {
    String getSessionToken();
}
