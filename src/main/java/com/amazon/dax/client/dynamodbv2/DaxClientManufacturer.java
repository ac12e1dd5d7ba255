package com.amazon.dax.client.dynamodbv2;

import com.amazon.dax.client.TubePool;
import com.amazonaws.auth.AWSCredentialsProvider;
import java.io.IOException;

/**
 * Makes the client that a cluster uses for one node.
 */
public interface DaxClientManufacturer {
    /**
     * Creation can throw IOException, so each caller must handle a failure for that node.
     */
    AmazonDaxClient createDaxClient(TubePool pool, String region, AWSCredentialsProvider provider,
            ExceptionListener el) throws IOException;
}
