package com.amazon.dax.client.cluster.failopen;

import com.amazon.dax.client.cluster.RandomRouter;
import com.amazon.dax.client.cluster.Router;
import com.amazon.dax.client.cluster.ThreadAffinityRouter;
import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link RouteManager} encapsulates the client routing mechanisms that dispatch requests
 * to individual DAX endpoints (nodes) for the cluster client.
 * <p>
 * It maintains the current set of alive backend clients and rebuilds the underlying
 * routing structure whenever the endpoint set changes.
 * <p>
 * All routing state is managed under a {@link java.util.concurrent.atomic.AtomicReference AtomicReference}, and
 * route rebuilding is performed under an intrinsic lock to ensure
 * consistent snapshots and safe concurrent access.
 * <h2>Failover-Open Behavior</h2>
 * <ul>
 *   <li>
 *       When removing a backend leaves fewer routes than two-thirds of the
 *       total known endpoints, the manager enters <em>fail-open state</em>.
 *   </li>
 *   <li>
 *       <b>Routing in fail-open state:</b> the backends that are not alive are
 *       validated asynchronously via {@code endpoints()}. Only backends that pass
 *       this validation are added back to the routes.
 *   </li>
 *   <li>
 *       <b>Routing in normal state:</b> Requests are routed only to alive DAX nodes.
 *   </li>
 * </ul>
 */
public class RouteManager implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(RouteManager.class);
    /**
     * Clusters of 8 or more clients get a ThreadAffinityRouter; smaller ones get a RandomRouter.
     */
    private static final int MIN_CLUSTER_SIZE_USING_THREAD_AFFINITY = 8;

    private final AtomicReference<Router<AmazonDaxClient>> routerRef = new AtomicReference<>(null);

    /**
     * Every change to this set happens while holding this object's lock, and routes are rebuilt
     * from it. Routing calls never read it; they read only routerRef.
     */
    private final Set<Backend> mAlive = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * A single thread means fail-open rebuilds run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService       mFailOpenExecutor;
    private final ScheduledThreadPoolExecutor mEndpointValidationExecutor;

    public RouteManager() {
        routerRef.set(null);
        // Daemon threads, so these executors never keep the JVM alive.
        mFailOpenExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("DaxRouteManager-failopen-" + t.getId());
            return t;
        });
        mEndpointValidationExecutor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("DaxRouteManager-endpoint-validation-" + t.getId());
            return t;
        });
        // Cancelled validations are removed from the queue at once instead of waiting there until
        // their turn.
        mEndpointValidationExecutor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Returns a leader client using the provided client as a hint for
     * affinity or ordering, if supported by the underlying router.
     *
     * @param prev the previously selected client, may be {@code null}.
     * @return a leader client
     * @throws IOException if no route is available.
     */
    public AmazonDaxClient leaderClient(AmazonDaxClient prev) throws IOException {
        // No lock is taken here; the router is read as one atomic snapshot. A null router means no
        // routes exist.
        Router<AmazonDaxClient> routes = routerRef.get();
        if (routes == null) {
            throw new IOException("RouteManager has no healthy endpoints available");
        }
        return routes.nextLeader(prev);
    }

    /**
     * Returns a read client from the router using the provided
     * hint to stabilize routing or thread affinity.
     *
     * @param prev the previously selected client, may be {@code null}.
     * @return a read client
     * @throws IOException if no route is available
     */
    public AmazonDaxClient readClient(AmazonDaxClient prev) throws IOException {
        Router<AmazonDaxClient> routes = routerRef.get();
        if (routes == null) {
            throw new IOException("RouteManager has no healthy endpoints available");
        }
        return routes.nextAny(prev);
    }

    public Router<AmazonDaxClient> getAllRoutes() {
        return routerRef.get();
    }

    public int getRouterSize() {
        Router<AmazonDaxClient> router = routerRef.get();
        return router != null ? router.size() : 0;
    }

    /**
     * Clears all currently alive backends and clears the underlying router.
     * <p>
     * After this call, the manager is in an empty state, and subsequent
     * requests will result in exceptions until new backends are added
     * and the router is rebuilt.
     */
    public synchronized void clearRoutes() {
        mAlive.clear();
        routerRef.set(null);
        LOG.debug("RouteManager cleared all routes; router set to null.");
    }

    void addRoute(Backend be) {
        synchronized (this) {
            // A backend already in the set leaves the router untouched.
            if (mAlive.add(be)) {
                rebuildActiveRoutes();
                LOG.debug("RouteManager added backend " + be.addr() + " to alive set.");
            }
        }
    }

    /**
     * Adds the backend to the alive set if no alive backend has the same address.
     * In either case the router is rebuilt.
     *
     * @param be backend to add
     */
    void addOrReplaceRoute(Backend be) {
        synchronized (this) {
            Backend existing = mAlive.stream()
                .filter(b -> b.addr().equals(be.addr()))
                .findFirst()
                .orElse(null);

            if (existing == null) {
                // New client: just add to alive set
                mAlive.add(be);
                LOG.debug("RouteManager added backend " + be.addr() + " to alive set and rebuilding routes.");
            } else {
                LOG.debug("RouteManager replaced client for backend " + be.addr() + " and rebuilding routes.");
            }
            // The router is rebuilt whether or not an address matched.
            rebuildActiveRoutes();
        }
    }

    /**
     * Adds a collection of validated backends to the alive set, and rebuilds
     * the active routes once all backends are added.
     *
     * @param bes the list of backends to add
     */
    private void addValidatedRoutes(List<Backend> bes) {
        synchronized (this) {
            // An empty batch returns without rebuilding the router.
            if (bes.isEmpty()) {
                LOG.debug("RouteManager found no validated backends to add.");
                return;
            }

            for (Backend be : bes) {
                // Only backends that were newly added get their health status reset.
                if (mAlive.add(be)) {
                    be.resetHealthStatus();
                    LOG.debug("RouteManager added validated backend " + be.addr() + " to alive set.");
                }
            }
            // One rebuild covers the whole batch instead of one rebuild per backend.
            rebuildActiveRoutes();
        }
    }

    /**
     * Removes a previously alive client associated with the given backend and
     * rebuilds the active routes if the client was known and removed.
     * <p>
     * If the resulting set of active clients represents less than two-thirds of
     * the known clients, a fail-open route rebuild is started asynchronously.
     *
     * @param be  backend whose client is to be removed
     * @param allBackends the complete list
     *                                     of backend clients to be considered for fail-open routing when
     *                                     the alive set significantly degrades
     */
    public void removeRoute(Backend be, List<Backend> allBackends) {
        List<Backend> snapshot;
        synchronized (this) {
            // Removing an unknown backend changes nothing and never triggers fail-open.
            if (!mAlive.remove(be)) {
                // not found
                return;
            }
            rebuildActiveRoutes();
            LOG.debug("RouteManager removed backend " + be.addr() + " from alive set.");
            // If unhealthy backends exceed 1/3 of total routes, treat this as fail-open
            int routerSize = getRouterSize();
            // Integer form of routes < 2/3 of known backends. With 6 known and 3 routes, 9 < 12,
            // so fail-open starts. With 4 routes, 12 < 12 is false. With no known backends it is
            // never true.
            boolean isFailOpen = 3 * routerSize < 2 * allBackends.size();
            if (!isFailOpen) {
                return;
            }
            LOG.debug("RouteManager triggers fail-open for current availability: "
                + routerSize + "/" + allBackends.size()
                + ". Restoring all known routes to preserve availability.");
            // Copied under the lock, so later changes to the caller's list cannot reach the async
            // task.
            snapshot = Collections.unmodifiableList(new ArrayList<>(allBackends));
        }

        // Validation runs outside the lock because each backend can take up to 1000 ms. Other
        // route changes can proceed meanwhile.
        mFailOpenExecutor.execute(() -> {
            try {
                rebuildRoutesByEndpointsValidation(snapshot);
            } catch (RuntimeException e) {
                LOG.warn("RouteManager async fail-open route rebuild failed", e);
            }
        });
    }

    /**
     * Synchronously sets all alive backends to the provided list. The router
     * itself is not rebuilt.
     *
     * @param backends the list of live backends
     */
    public synchronized void setAliveBackends(List<Backend> backends) {
        // The router is not rebuilt, so routing keeps using the previous router until the next
        // rebuild.
        mAlive.clear();
        mAlive.addAll(backends);
        LOG.debug("RouteManager resets alive backends.");
    }

    /**
     * Rebuilds the router by validating the provided backends that are not alive
     * and adding those that pass validation.
     * <p>
     * The endpoint validation executor is used to
     * apply a per-backend timeout while performing endpoint discovery via {@code client.endpoints()}.
     *
     * @param allBackends all known backends that should be considered for routing
     */
    protected void rebuildRoutesByEndpointsValidation(List<Backend> allBackends) {
        List<Backend> notAliveBackends;
        // Only the alive check runs under the lock. The slow validation below runs without it.
        synchronized (this) {
            int sz = allBackends.size();
            LOG.debug("Rebuilding routes from validating " + sz + " non alive backends");
            // An empty list clears every route, including alive ones. The nested clearRoutes call
            // re-enters this lock.
            if (sz == 0) {
                clearRoutes();
                return;
            }
            notAliveBackends = allBackends.stream()
                .filter(be -> !mAlive.contains(be))
                .collect(Collectors.toList());
            int notAliveSz = notAliveBackends.size();
            LOG.debug("Rebuilding routes from validating " + notAliveSz + "/" + sz + " non alive backends");
        }

        // Backends are checked one after another, each for up to 1000 ms.
        List<Backend> validatedAliveBackends = notAliveBackends.stream()
            .filter(this::isClientAvailable)
            .collect(Collectors.toList());

        // A backend that became alive again in the meantime is not added twice, because the set's
        // add returns false for it.
        addValidatedRoutes(validatedAliveBackends);
    }

    /**
     * Attempts to discover cluster endpoints using the given backend's client,
     * failing if the discovery fails or exceeds the timeout.
     *
     * @param be the backend whose inner client is to be validated
     * @return {@code true} if the endpoints discovery succeeded; {@code false} otherwise
     */
    private boolean isClientAvailable(Backend be) {
        Future<?> validation = null;
        try {
            // The cast selects the Callable overload of submit for this method reference. The raw
            // List matches the result type of endpoints().
            validation = mEndpointValidationExecutor.submit((Callable<List>) be.client()::endpoints);
            // A timeout raises TimeoutException, which the generic catch below reports as not
            // alive. After close(), submit is rejected and ends up there too.
            validation.get(1000, TimeUnit.MILLISECONDS);
            LOG.debug("Backend " + be.addr() + " is back alive, adding it to router.");
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees the interrupt.
            Thread.currentThread().interrupt();
            LOG.debug("Backend " + be.addr() + " validation interrupted, skipping for routing.");
            return false;
        } catch (Exception e) {
            LOG.debug("Backend " + be.addr() + " is not alive, skipping for routing.");
            return false;
        } finally {
            // Cancelling with interrupt tries to free the single validation thread for the next
            // backend.
            if (validation != null && !validation.isDone()) {
                // best effort cancel, ignore result
                validation.cancel(true);
            }
        }
    }

    /**
     * Rebuilds the router from the current alive backends, with leaders placed first.
     */
    protected void rebuildActiveRoutes() {
        // A null router makes leaderClient and readClient throw IOException.
        if (mAlive.isEmpty()) {
            routerRef.set(null);
            LOG.debug("RouteManager has no active clients remain; router set to null.");
            return;
        }

        // Both streams walk the same copied list, so leaders come first. For example, leaders L1
        // and L2 plus R1, R2 and R3 give [L1, L2, R1, R2, R3] with leaderCount 2.
        List<Backend> bes = new ArrayList<>(mAlive);
        int leaderCount = (int) bes.stream().filter(Backend::leader).count();

        AmazonDaxClient[] cs = Stream.concat(
                bes.stream().filter(Backend::leader),
                bes.stream().filter(be -> !be.leader()))
            .map(Backend::client)
            .toArray(AmazonDaxClient[]::new);

        rebuildRoutes(cs, leaderCount);
    }

    /**
     * Builds a new router based on the given clients and leader count: a
     * {@link ThreadAffinityRouter} for larger clusters, a {@link RandomRouter} otherwise.
     *
     * @param cs      list of clients to route to; may be empty
     * @param leadersCount length of {@code cs} leader prefix
     */
    void rebuildRoutes(AmazonDaxClient[] cs, int leadersCount) {
        // The router gets its own copy, so later writes to cs do not affect routing.
        final AmazonDaxClient[] snapshot = Arrays.copyOf(cs, cs.length);
        int sz = snapshot.length;
        if (sz >= MIN_CLUSTER_SIZE_USING_THREAD_AFFINITY) {
            routerRef.set(new ThreadAffinityRouter<>(snapshot, leadersCount));
            LOG.debug("RouteManager built ThreadAffinityRouter with " + sz + " endpoints.");
        } else {
            routerRef.set(new RandomRouter<>(snapshot, leadersCount));
            LOG.debug("RouteManager built RandomRouter with " + sz + " endpoints.");
        }
    }

    @Override
    public void close() {
        // Validation stops first, with interrupt, so a running fail-open task fails fast instead
        // of validating further backends.
        mEndpointValidationExecutor.shutdownNow();
        mFailOpenExecutor.shutdown();

        try {
            // The fail-open task gets up to 1000 ms to finish before it is forced to stop.
            if (!mFailOpenExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                mFailOpenExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored after forcing shutdown.
            Thread.currentThread().interrupt();
            mFailOpenExecutor.shutdownNow();
        }
    }

}
