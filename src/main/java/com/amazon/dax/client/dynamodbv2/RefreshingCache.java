/*
 * Caches fetched values by key, up to a fixed number of entries, and refetches a value once its
 * time to live passes. One access-ordered map holds the values and evicts the least recently read
 * entry, while a second map holds each key's expiry time. Both maps change only under the values
 * map's lock.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazonaws.AmazonClientException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache whose entries expire after a time to live and are then fetched again.
 */
public class RefreshingCache<K, V> {
    public interface Fetcher<K, V> {
        V fetch(K key) throws AmazonClientException;
    }

    private final Map<K, V> mValues;
    private final Map<K, Long> mExpiries = new LinkedHashMap<>();
    private final Fetcher<K, V> mFetcher;
    private final long mTtlMillis;

    public RefreshingCache(final int size, final Fetcher<K, V> fetcher, final long ttlMillis) {
        mFetcher = fetcher;
        mTtlMillis = ttlMillis;
        // Access order is true, so each get on this map moves the entry to the end and eviction
        // removes the least recently read entry.
        mValues = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
                if (size() > size) {
                    // Keeps the expiry map in step, so an evicted key counts as expired and is
                    // fetched again.
                    mExpiries.remove(eldest.getKey());
                    return true;
                }
                return false;
            }
        };
    }

    public V get(final K key) throws AmazonClientException {
        synchronized (mValues) {
            final Long expiry = mExpiries.get(key);
            // The check is strictly less than, so at expiry + 0 ms the entry is already stale; an
            // expired entry stays until it is refetched or evicted.
            if (expiry != null && System.currentTimeMillis() < expiry) {
                return mValues.get(key);
            }
        }
        // Fetched outside the lock: a fetch is a round trip to the server.
        final V value = mFetcher.fetch(key);
        put(key, value);
        return value;
    }

    public void put(final K key, final V value) {
        synchronized (mValues) {
            // Every put restarts the time to live, including a put of a null fetch result, which
            // is then served until it expires.
            mExpiries.put(key, System.currentTimeMillis() + mTtlMillis);
            mValues.put(key, value);
        }
    }
}
