/*
 * Finds the cluster's endpoints by asking seed hosts and passes the set to the cluster only when
 * it has changed. autoconf rejects an empty seed list and builds an AutoconfSource. Each refresh
 * walks the seeds in order, resolves each host and tries its addresses in random order. It stops
 * at the first non-empty endpoint list and compares that list, as a set, with the last one sent
 * before calling Cluster.update. When no address gives a list, refresh throws an IOException whose
 * cause is the first failure, with later failures attached as suppressed.
 */
package com.amazon.dax.client.cluster.standard;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.HostPort;
import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazonaws.AmazonClientException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link Source configuration source} is a component that discovers endpoints of the DAX cluster.
 */
abstract class Source implements Closeable {
    private static final Log LOG = LogFactory.getLog(Source.class);

    /**
     * Refresh endpoints list
     *
     * @throws IOException in case of error(s).
     */
    public abstract void refresh() throws IOException;

    /**
     * Create a new instance of {@link AutoconfSource source} seeded by the <code>host:port</code> pairs
     * in the arguments.
     *
     * @param c the {@link Cluster cluster handler}.
     * @param seeds the config seed hosts.
     * @return a new source instance with the given seeds
     */
    public static Source autoconf(Cluster c, HostPort... seeds) {
        // Rejecting null or empty seeds here means every AutoconfSource has at least one host to
        // ask.
        if (seeds == null || seeds.length == 0) {
            throw new IllegalArgumentException("no configuration seed hosts provided");
        }
        return new AutoconfSource(c, seeds);
    }

    private static class AutoconfSource extends Source {

        private final Cluster mCluster;
        private final HostPort[] mSeeds;
        /**
         * The endpoint set last handed to the cluster; it stays null until the first successful
         * refresh, so that refresh always calls Cluster.update.
         */
        private Set<ServiceEndpoint> mServices;

        AutoconfSource(Cluster c, HostPort...seeds) {
            mCluster = c;
            // Copies the caller's array, so later changes to it do not alter the seeds this source
            // asks.
            mSeeds = seeds.clone();
        }

        @Override
        public void refresh() throws IOException {
            update();
        }

        @Override
        public void close() {}

        private void update() throws IOException {
            List<ServiceEndpoint> newCfg = pull(mSeeds);
            checkConfig(newCfg);
        }

        private void checkConfig(List<ServiceEndpoint> newCfg) throws IOException {
            // Check if the addresses have changed.
            Set<ServiceEndpoint> existing = this.mServices;
            // Comparing as sets ignores order and duplicates: a pull of [b, a] after [a, b] causes
            // no update.
            Set<ServiceEndpoint> latest = new HashSet<>(newCfg);
            if (existing == null || !existing.equals(latest)) {
                // New set of addresses / nodes, reconfigure existing cluster.
                this.mServices = latest;
                mCluster.update(latest);
            }
        }

        private List<ServiceEndpoint> pull(HostPort[] dests) throws IOException {
            // Holds the first failure; each later one is added to it as suppressed, so one
            // exception carries them all.
            Exception e = null;
            for (HostPort dest : dests) {
                // Resolve host.
                InetAddress[] addrs;
                try {
                    addrs = InetAddress.getAllByName(dest.host());
                } catch (UnknownHostException ue) {
                    if (e == null) {
                        e = ue;
                    } else {
                        e.addSuppressed(ue);
                    }
                    // An unresolvable host only moves on to the next seed.
                    continue;
                }

                // Shuffle our addresses if multiple.
                if (addrs.length > 1) {
                    // Fisher–Yates shuffle: j runs from the last index down to 1 and swaps with a
                    // random k in [0, j], so with three addresses the first try is each one a
                    // third of the time.
                    for (int j = addrs.length - 1; j > 0; j--) {
                        int k = ThreadLocalRandom.current().nextInt(j + 1);
                        InetAddress tmp = addrs[k];
                        addrs[k] = addrs[j];
                        addrs[j] = tmp;
                    }
                }

                for (InetAddress ia : addrs) {
                    try {
                        List<ServiceEndpoint> newCfg = pullFrom(ia, dest.port());
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("found endpoint configuration " + newCfg + " from " + ia + ":" + dest.port());
                        }
                        // A null or empty list counts as no answer and the next address is tried,
                        // with no failure recorded; if every address answers empty, the
                        // IOException thrown below has no cause.
                        if (newCfg != null && !newCfg.isEmpty()) {
                            return newCfg;
                        }
                    } catch (IOException ie) {
                        if (e == null) {
                            e = ie;
                        } else {
                            e.addSuppressed(ie);
                        }
                    } catch(AmazonClientException t) {
                        // Client errors that pullFrom did not unwrap to an IOException are
                        // recorded too, so one bad node does not stop the search.
                        if (e == null) {
                            e = t;
                        } else {
                            e.addSuppressed(t);
                        }
                    }
                }
            }

            // Reached only when no address of any seed gave a non-empty list.
            IOException ie = new IOException("failed to configure cluster endpoints from hosts: " + Arrays.toString(dests));
            if (e != null) {
                ie.initCause(e);
            }
            throw ie;
        }

        private List<ServiceEndpoint> pullFrom(InetAddress addr, int port) throws IOException {
            // Each address gets a short-lived client of its own, which is shut down in the finally
            // block whatever endpoints() does.
            AmazonDaxClient client = mCluster.newClient(addr, port);
            try {
                return client.endpoints();
            } catch (AmazonClientException e) {
                // An IOException wrapped by the client is unwrapped, so pull records it like any
                // other I/O failure.
                if (e.getCause() instanceof IOException) {
                    throw (IOException)e.getCause();
                } else {
                    throw e;
                }
            } finally {
                // A failing shutdown is ignored, so it cannot replace the result or the exception
                // being thrown.
                try {
                    client.shutdown();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
