// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws;

/** An error reported by the service, with its error code and HTTP-style status code. */
public class AmazonServiceException extends AmazonClientException {
    private String mErrorCode;
    private int mStatusCode;

    public AmazonServiceException(String message) {
        super(message);
    }

    public String getErrorCode() { return mErrorCode; }
    public void setErrorCode(String errorCode) { mErrorCode = errorCode; }

    public int getStatusCode() { return mStatusCode; }
    public void setStatusCode(int statusCode) { mStatusCode = statusCode; }
}
