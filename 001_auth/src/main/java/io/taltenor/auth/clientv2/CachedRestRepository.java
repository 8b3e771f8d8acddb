package io.taltenor.auth.clientv2;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * A REST cache with optional version checking.
 * A function returning the current repository version is passed as the versionCheckFunction parameter.
 * The cache performs refresh after determining it's stale (if enabled).
 * A time delay of 60 seconds is used in between stale version checks.
 */
@Slf4j
class CachedRestRepository<T> {

    @Getter(AccessLevel.PROTECTED)
    private final String cacheName;

    private final Function<Long, Map<UUID, Versioned<T>>> refreshFunction;
    private final Supplier<Long> versionCheckFunction;
    private final Object versionCheckLock = new Object();

    /**
     * Starts empty, so the first getAll or get on an unknown id always runs a full refresh. The
     * map is only ever replaced whole by refresh, never changed in place.
     */
    protected volatile Map<UUID, Versioned<T>> cacheById = Collections.emptyMap();

    /**
     * Set to now at construction and by markDirty, so the next getAll runs a version check. After
     * each check it moves 60 seconds ahead, e.g. a check at 12:00:00 blocks further checks until
     * after 12:01:00.
     */
    private Instant nextRefreshTime;

    /**
     * @param cacheName the name of the cache for logging purposes
     * @param refreshFunction function returning the full set of versioned entries keyed by id, given the minimum
     *                        version as the parameter
     * @param versionCheckFunction supplies the latest version available, or null to disable version checks
     */
    public CachedRestRepository(final String cacheName, final Function<Long, Map<UUID, Versioned<T>>> refreshFunction,
                                final Supplier<Long> versionCheckFunction) {
        this.cacheName = cacheName;
        this.refreshFunction = refreshFunction;
        this.versionCheckFunction = versionCheckFunction;
        nextRefreshTime = Instant.now();
    }

    /**
     * Returns the full set of cached values
     * @return the full set of cached values
     */
    public Stream<Versioned<T>> getAll() {
        if (cacheById.isEmpty()) {
            log.trace("{} is empty.  Performing full refresh before responding to getAll request.", cacheName);
            // If refreshFunction returns an empty map, the cache stays empty and every getAll
            // repeats this full refresh.
            refresh(0L);
        } else {
            if (versionCheckFunction != null) {
                // Only one thread performs the version check at a time.
                synchronized (versionCheckLock) {
                    // Tested inside the lock so threads that waited behind a running check see the
                    // new time and skip a second check.
                    if (nextRefreshTime.isBefore(Instant.now())) {
                        final long minVersion = versionCheckFunction.get();
                        // Only versions above 1 trigger a refresh. The next check time still
                        // advances, so a result of 0 or 1 suppresses refresh for 60 seconds.
                        if (minVersion > 1) {
                            log.trace("{} is stale.  Performing full refresh before responding to getAll request "
                                    + "with minVersion: {}", cacheName, minVersion);
                            refresh(minVersion);
                        }
                        nextRefreshTime = Instant.now().plusSeconds(60);
                    }
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("{} responding to getAll request with cached data.", cacheName);
            }
        }

        return cacheById.values().stream();
    }

    /**
     * Returns the cached value with the specified id.
     * @param id the id of the cached value.
     * @return the cached value with the specified id if it exists.
     */
    public Optional<T> get(final UUID id) {
        return get(id, 0);
    }

    /**
     * Returns the cached value with the specified id and a version at or above the passed in value.
     * @param id the id of the cached value.
     * @param minVersion the minimum value allowed for the returned versioned value
     * @return the cached value with the specified id if it exists.
     */
    public Optional<T> get(final UUID id, final long minVersion) {
        Versioned<T> cached = cacheById.get(id);
        if (log.isTraceEnabled()) {
            log.trace("{} cached value for id {}: {}", cacheName, id, cached);
        }
        // A stale entry triggers a full reload, not a single fetch. The entry read afterwards is
        // returned without checking its version again.
        if (cached == null || cached.getVersion() < minVersion) {
            if (log.isTraceEnabled()) {
                if (cached == null) {
                    log.trace("{} cache miss.  Performing full refresh before responding to get id: {}",
                            cacheName, id);
                } else {
                    log.trace("{} cache, {} value is stale.  Performing full refresh before responding to get "
                            + "with minVersion: {}", cacheName, id, minVersion);
                }
            }
            // Ids that do not exist cause a full refresh on every call.
            refresh(minVersion);
            cached = cacheById.get(id);
            if (log.isTraceEnabled()) {
                log.trace("{} (post-refresh) cached value for id {}: {}", cacheName, id, cached);
            }
        }

        if (cached == null) {
            return Optional.empty();
        } else {
            return Optional.of(cached.getValue());
        }
    }

    /**
     * IndexedCachedRestRepository overrides this to rebuild its index, so every refresh path,
     * including getAll, keeps the index in step.
     */
    protected void refresh(final long minVersion) {
        log.trace("{} performing cache refresh.", cacheName);
        Map<UUID, Versioned<T>> newCacheById = refreshFunction.apply(minVersion);
        log.trace("{} cache refresh complete.  Found {} values.", cacheName, newCacheById.size());

        // Swap in the new map with a single reference assignment
        cacheById = newCacheById;
    }

    /**
     * Trigger a check for staleness.
     */
    protected void markDirty() {
        // Only get() ignores this timer. The refresh still happens on the next getAll, and only
        // when version checks are enabled and return above 1.
        nextRefreshTime = Instant.now();
    }

    /**
     * Lombok generates equals and hashCode over both version and value, which the HashSet index in
     * IndexedCachedRestRepository relies on.
     */
    @Value
    public static class Versioned<T> {
        private final long version;
        private final T value;
    }
}
