package com.amazon.dax.client;

import java.io.IOException;

/**
 * A pool of connections to one node. Each tube taken with alloc goes back through recycle, or
 * through reset when its state is unknown.
 */
public interface TubePool {
    /**
     * @throws java.net.ConnectException with a message starting with "Timeout" when no tube can be
     *         had within the pool's limits
     */
    ClientTube alloc() throws IOException;

    /** Takes a tube back for reuse. Accepts null and a tube that was reset. */
    void recycle(ClientTube tube);

    /** Closes the tube instead of reusing it. Accepts null. */
    void reset(ClientTube tube);

    /** Closes the idle tubes; tubes in use are closed when they come back. */
    void close();

    /** Closes idle tubes down to the pool's minimum idle size. */
    void reapIdleTubes();
}
