/*
 * Contract for a component that owns a cluster's node clients: callers start it, then ask for a
 * leader or read client, passing the one used before, and close it without a checked exception.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazonaws.regions.Region;
import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the clients of a cluster's nodes and picks one for each request.
 */
public interface ClusterManager extends Closeable {
    void startup() throws IOException;

    void waitForRecovery(long leaderSessionId, long time, TimeUnit unit);

    long getLeaderSessionId();

    AmazonDaxClient leaderClient(AmazonDaxClient prev) throws IOException;

    AmazonDaxClient readClient(AmazonDaxClient prev) throws IOException;

    @Override
    void close();

    void setRegion(Region region) throws IOException;

    void setRegion(String region) throws IOException;
}
