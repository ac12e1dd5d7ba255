/*
 * Runs a local DaxServer and drives it end to end, printing each reply. A ClientConfig points a
 * DaxClient at the server's port with fixed credentials. The client creates a Music table keyed by
 * Artist and Song, puts three songs, then gets, updates and queries them. After the client is shut
 * down, a Cluster is built from the same config and gets the same key through its read client.
 */
import com.amazon.dax.client.cluster.standard.Cluster;
import com.amazon.dax.client.dynamodbv2.ClientConfig;
import com.amazon.dax.client.dynamodbv2.DaxClient;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import stubs.server.DaxServer;

import java.util.List;
import java.util.Map;

/**
 * A caller's first steps: start the server stand-in, open a client on it, make a table, then
 * write, read, update and query items, and read again through a cluster, printing each result.
 */
public class DaxExample {
    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the server only after the cluster block inside it has closed;
        // port() supplies the endpoint the config is built from.
        try (DaxServer server = new DaxServer()) {
            ClientConfig config = new ClientConfig()
                    .withEndpoints("dax://127.0.0.1:" + server.port())
                    .withCredentialsProvider(new AWSCredentialsProvider() {
                        public AWSCredentials getCredentials() {
                            return new BasicAWSCredentials("example-key", "example-secret");
                        }

                        // Nothing to refresh, since getCredentials returns the same fixed pair on
                        // every call.
                        public void refresh() {
                        }
                    });
            DaxClient client = DaxClient.builder(config).build();

            // Artist is the hash key and Song the range key, both typed S, so each key attribute
            // also needs an attribute definition.
            TableDescription table = client.createTable(new CreateTableRequest()
                    .withTableName("Music")
                    .withKeySchema(List.of(new KeySchemaElement().withAttributeName("Artist").withKeyType("HASH"),
                            new KeySchemaElement().withAttributeName("Song").withKeyType("RANGE")))
                    .withAttributeDefinitions(List.of(new AttributeDefinition("Artist", "S"),
                            new AttributeDefinition("Song", "S")))).getTableDescription();
            System.out.println("created " + table.getTableName() + ": " + table.getTableStatus());

            for (String song : List.of("Blue", "Green", "Red")) {
                // Plays starts as the number "0" so the later SET Plays = Plays + :one has a
                // numeric operand; the three puts differ only in Song.
                client.putItem(new PutItemRequest("Music", Map.of("Artist", s("Acme"), "Song", s(song),
                        "Plays", new AttributeValue().withN("0"))));
                System.out.println("put Acme/" + song);
            }
            Map<String, AttributeValue> key = Map.of("Artist", s("Acme"), "Song", s("Green"));
            System.out.println("get: " + client.getItem(new GetItemRequest("Music", key)).getItem());
            // ALL_NEW asks for the whole item after the update, so the printed attributes include
            // both Plays and Genre.
            System.out.println("update: " + client.updateItem(new UpdateItemRequest().withTableName("Music")
                    .withKey(key)
                    .withUpdateExpression("SET Plays = Plays + :one, Genre = :genre")
                    .withExpressionAttributeValues(Map.of(":one", new AttributeValue().withN("1"), ":genre", s("Pop")))
                    .withReturnValues("ALL_NEW")).getAttributes());
            // The condition names only the hash key, so the query matches every Acme song rather
            // than one item.
            System.out.println("query Acme: " + client.query(new QueryRequest().withTableName("Music")
                    .withKeyConditionExpression("Artist = :artist")
                    .withExpressionAttributeValues(Map.of(":artist", s("Acme")))).getItems());
            client.shutdown();

            // A cluster finds the nodes from its seed (here the one node) and routes each call to one of them.
            try (Cluster cluster = new Cluster(config, (pool, region, creds, el) -> new DaxClient(pool, region, creds, el))) {
                cluster.startup();
                System.out.println("cluster get: " + cluster.readClient(null).getItem(new GetItemRequest("Music", key)).getItem());
            }
        }
    }

    /**
     * Wraps a Java string as a string-typed AttributeValue, used for key parts and the genre.
     */
    private static AttributeValue s(String value) {
        return new AttributeValue().withS(value);
    }
}
