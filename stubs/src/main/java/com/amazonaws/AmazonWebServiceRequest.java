// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

/** Base of every request; holds the per-request credentials a caller may set. */
public abstract class AmazonWebServiceRequest {
    private AWSCredentials mRequestCredentials;
    private AWSCredentialsProvider mRequestCredentialsProvider;

    public AWSCredentials getRequestCredentials() { return mRequestCredentials; }
    public void setRequestCredentials(AWSCredentials credentials) { mRequestCredentials = credentials; }

    public AWSCredentialsProvider getRequestCredentialsProvider() { return mRequestCredentialsProvider; }
    public void setRequestCredentialsProvider(AWSCredentialsProvider provider) { mRequestCredentialsProvider = provider; }
}
