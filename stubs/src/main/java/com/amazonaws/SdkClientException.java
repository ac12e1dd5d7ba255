// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws;

public class SdkClientException extends AmazonClientException {
    public SdkClientException(String message) {
        super(message);
    }
}
