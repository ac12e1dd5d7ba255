package com.amazon.dax.client.cluster;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Thread-safe load balancer that randomly spreads load among its peers.
 *
 * @param <T> The underlying routable object (i.e. client instance).
 */
public final class RandomRouter<T> implements Router<T>
{
    private final T[] mValues;
    private final int mLeaderCnt;

    /**
     * @param values The routes to choose from, leaders first.
     * @param leaderCnt The number of leading entries in values that are leaders.
     */
    public RandomRouter(T[] values, int leaderCnt)
    {
        if (values == null) throw new IllegalArgumentException("routes must not be null");

        // Negative counts are not rejected here.
        if (leaderCnt>values.length)
            throw new IllegalArgumentException("leader count must be <= routes");

        mValues = values;
        mLeaderCnt = leaderCnt;
    }

    @Override
    public T nextLeader(T prev)
    {
        return next(prev, mLeaderCnt);
    }

    @Override
    public T nextAny(T prev)
    {
        return next(prev, mValues.length);
    }

    private T next(T prev, int len)
    {
        if (len==0)
            return null; //no available instance

        // With a single choice, prev is ignored and the same instance may be returned.
        if (len==1)
            return mValues[0]; //only have one option so no effort

        int idx = ThreadLocalRandom.current().nextInt(len);

        // If the random pick equals prev, the next slot is used instead, wrapping within the first
        // len entries; leader picks therefore stay among the leaders. For example, with len 3 and
        // idx 2 equal to prev, the result is idx 0.
        if (mValues[idx]==prev && ++idx>=len)
            idx-=len; //wrap around when duplicate instance

        return mValues[idx];
    }

    @Override
    public int size()
    {
        return mValues.length;
    }

    @Override
    public int leadersCount()
    {
        return mLeaderCnt;
    }
}
