package com.amazon.dax.client.dynamodbv2;

import java.io.IOException;

/**
 * Told how each request to a node ends, so that a cluster can track the node's health.
 */
public interface ExceptionListener {
    /** True for the listeners of the standard cluster's nodes. */
    boolean isStandardRouteManagerType();

    /** A request made a full round trip, even if the server answered with an error. */
    void onSuccess();

    /** A request failed on the connection. */
    void onIoException(IOException e);
}
