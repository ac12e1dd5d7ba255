package com.amazon.dax.client.dynamodbv2;

import com.amazonaws.AmazonClientException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache that fetches what it misses; the entry used least recently goes first once
 * the size is reached.
 */
public abstract class SimpleCache<K, V> {
    private final Map<K, V> mEntries;

    public SimpleCache(final int size) {
        // Access order: get moves an entry to the end, so the eldest is the least recently used.
        // Each put drops it once size is exceeded; a size of zero keeps nothing.
        mEntries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
                return size() > size;
            }
        };
    }

    protected abstract V fetch(K key) throws AmazonClientException;

    public V get(final K key) throws AmazonClientException {
        synchronized (mEntries) {
            final V value = mEntries.get(key);
            if (value != null) {
                return value;
            }
        }
        // Fetched outside the lock: a fetch may be a round trip to the server.
        final V value = fetch(key);
        // Two threads missing one key may both fetch it, and the later put wins. A null result is
        // never cached.
        if (value != null) {
            synchronized (mEntries) {
                mEntries.put(key, value);
            }
        }
        return value;
    }
}
