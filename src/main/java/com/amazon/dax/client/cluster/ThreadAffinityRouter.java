package com.amazon.dax.client.cluster;

/**
 * Load balancer that keeps each thread on the same peer, so that a thread reuses the
 * connections of one client. A thread whose peer failed moves on to the next one.
 *
 * @param <T> The underlying routable object (i.e. client instance).
 */
public final class ThreadAffinityRouter<T> implements Router<T>
{
    /**
     * Leaders fill the first mLeaderCnt entries, so a slot taken modulo the leader count is always
     * a leader.
     */
    private final T[] mValues;
    private final int mLeaderCnt;

    /**
     * @param values The routes to choose from, leaders first.
     * @param leaderCnt The number of leading entries in values that are leaders.
     */
    public ThreadAffinityRouter(T[] values, int leaderCnt)
    {
        if (values == null) throw new IllegalArgumentException("routes must not be null");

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

        // The thread's own slot; when it holds prev, the next slot is used, as in RandomRouter.
        int idx = (int) (Thread.currentThread().getId() % len);
        // For example, thread id 7 with len 3 maps to slot 1, and to slot 2 when slot 1 holds
        // prev. A later call without that prev returns to slot 1.
        if (len>1 && mValues[idx]==prev && ++idx>=len)
            idx-=len;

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
