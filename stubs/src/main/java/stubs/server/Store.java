// Stand-in for the caching server, used by the example and the tests: not the server itself.
package stubs.server;

import com.amazon.dax.client.dynamodbv2.SimpleCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the nodes of one stand-in server share: the tables with their items, the server-wide
 * attribute lists (id 1 is the empty list) and the nodes that are listening.
 */
public class Store {
    /** Account and table capacity limits, as describeLimits gives them. */
    static final long[] LIMITS = {80000, 80000, 40000, 40000};

    private final TreeMap<String, Table> mTables = new TreeMap<>();
    private final List<List<String>> mLists = new ArrayList<>(List.of(List.of()));
    private final Map<List<String>, Long> mListIds = new HashMap<>(Map.of(List.of(), 1L));
    /** The listening nodes; the first is the leader. */
    final List<DaxServer> mNodes = new CopyOnWriteArrayList<>();

    /** The attribute lists as the client's item decoder takes them. */
    final SimpleCache<Long, List<String>> mAttributeLists = new SimpleCache<Long, List<String>>(1000) {
        @Override
        protected List<String> fetch(final Long id) {
            return attributeList(id);
        }
    };

    /** The id of an ordered list of attribute names; the same list always gets the same id. */
    synchronized long attributeListId(final List<String> names) {
        return mListIds.computeIfAbsent(List.copyOf(names), n -> {
            mLists.add(n);
            return (long) mLists.size();
        });
    }

    synchronized List<String> attributeList(final long id) {
        if (id < 1 || id > mLists.size()) {
            throw ServerError.validation("Unknown attribute list id: " + id);
        }
        return mLists.get((int) id - 1);
    }

    synchronized Table table(final String name) {
        final Table table = mTables.get(name);
        if (table == null) {
            throw ServerError.notFound("Table: " + name + " not found");
        }
        return table;
    }

    synchronized Table create(final Map<?, ?> request) {
        final Table table = new Table(request);
        if (mTables.putIfAbsent(table.mName, table) != null) {
            throw ServerError.inUse("Table already exists: " + table.mName);
        }
        return table;
    }

    synchronized Table delete(final String name) {
        final Table table = table(name);
        // The table is gone at once here, while DynamoDB keeps it, in DELETING status, until the
        // deletion has finished.
        mTables.remove(name);
        return table;
    }

    /** Up to limit table names after start, in name order. */
    synchronized List<String> tableNames(final String start, final int limit) {
        final List<String> names = new ArrayList<>(
                start == null ? mTables.keySet() : mTables.tailMap(start, false).keySet());
        return names.subList(0, Math.min(limit, names.size()));
    }

    synchronized boolean hasTablesAfter(final String name) {
        return mTables.higherKey(name) != null;
    }
}
