package com.amazon.dax.client.cluster;

/**
 * Interface for multiple client instances behind a cluster of DAX.
 *
 * @param <T> The type of request/response
 */
public interface Router<T>
{
    /*
     * Return the next routable instance of 'leader', which is defined as the node currently hosting the "leader instance"
     * of the cluster, the instance accepting "writes" and linearized "reads".  If the previous instance used for leader
     * client is specified and is known to be offline (e.g. failed an operation with the previous leader client), then
     * next leader may return the same instance.
     *
     * @param prev The routable instance used in the previous request.
     * @return The routable instance for the next client.
     */
    public T nextLeader(T prev);

    /*
     * Return the next routable instance.  If the previous instance used for client is specified and is the only
     * available instance, then next client may return the same instance.
     *
     * @param prev The routable instance used in the previous request.
     * @return The routable instance for the next client.
     */
    public T nextAny(T prev);

    /**
     * @return size of the collection
     */
    public int size();

    /**
     * @return number of instances that are leaders
     */
    public int leadersCount();
}
