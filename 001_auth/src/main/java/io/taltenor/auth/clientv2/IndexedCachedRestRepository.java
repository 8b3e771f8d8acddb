package io.taltenor.auth.clientv2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Extends {@link CachedRestRepository} to allow finding by values contained by an entity.
 * If no values are found, it's possible the cache is stale, so the entire cache is reloaded before responding a second time.
 */
@Slf4j
class IndexedCachedRestRepository<T> extends CachedRestRepository<T> {

    private final Function<T, UUID> indexFunction;

    /**
     * Rebuilt from cacheById on every refresh. Entities whose indexFunction returns the same id
     * share one set, and sets are never stored empty.
     */
    private final Map<UUID, Set<Versioned<T>>> indexedCacheById = new HashMap<>();

    public IndexedCachedRestRepository(final String cacheName, final Function<Long, Map<UUID, Versioned<T>>> refreshFunction,
                                       final Supplier<Long> versionCheckFunction, final Function<T, UUID> indexFunction) {
        super(cacheName, refreshFunction, versionCheckFunction);
        this.indexFunction = indexFunction;
    }

    /**
     * Returns a set of versioned entities containing the passed in id.
     *
     * @param index      the id to search for
     * @param minVersion the minimum value allowed for the returned versioned value
     * @return the cached values indexed under the id, or an empty set if there are none.
     */
    public Set<Versioned<T>> getByIndex(final UUID index, final long minVersion) {
        Set<Versioned<T>> results = indexedCacheById.get(index);
        // One entry below minVersion reloads the whole cache, not just this index.
        if (results == null || results.stream().anyMatch(r -> r.getVersion() < minVersion)) {
            log.debug("Indexed cache {} is missing or stale for index {}",
                getCacheName(), index);
            refresh(minVersion);
            // Unknown indexes fall through to an immutable empty set and cause a full refresh on
            // every call.
            return Optional.ofNullable(indexedCacheById.get(index)).orElseGet(() -> {
                    log.info("Indexed cache {} has no entries after refresh for index {}",
                        getCacheName(), index);
                    return Set.of();
            });
        }
        // This is the set held by the index, not a copy. A later refresh builds new sets and
        // leaves this one unchanged.
        return results;
    }

    @Override
    protected void refresh(final long minVersion) {
        super.refresh(minVersion);

        // Cleared only after the new map is swapped in, so the index is built from the refreshed
        // data alone.
        indexedCacheById.clear();
        cacheById.values().forEach(versioned -> indexedCacheById.compute(indexFunction.apply(versioned.getValue()), (key, set) -> {
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(versioned);
            return set;
        }));
    }

}
