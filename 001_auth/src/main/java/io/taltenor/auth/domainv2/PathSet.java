/*
 * Groups resource paths by the privilege source that grants them, and answers queries about those
 * sources and paths. Builder gathers (source, owner-dynamic flag, path) triples into a map.
 * build() then picks the smallest fitting shape: the shared EMPTY instance, one source with one or
 * many paths, or many sources with one or many paths each. subsetIncludes() keeps only the paths
 * whose includes() accepts a target path. minimize() drops paths that another path in the set
 * already covers. Both re-pick the shape of what is left. Each grant's owner-dynamic flag splits
 * the sources and paths between the two families of getters.
 */
package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * The list of {@link ResourceIdPath}s and their {@link PrivilegeSource}s.
 */
public abstract class PathSet {
    /**
     * True only for EMPTY; every other shape returns false without looking at its contents.
     */
    public abstract boolean isEmpty();
    public abstract Set<PrivilegeSource> getPrivilegeSources();
    /**
     * Sources whose grant carries the flag false; getOwnerDynamicPrivilegeSources() returns the
     * others, so together the two make up getPrivilegeSources().
     */
    public abstract Set<PrivilegeSource> getNonOwnerDynamicPrivilegeSources();
    public abstract Set<PrivilegeSource> getOwnerDynamicPrivilegeSources();
    public abstract Set<ResourceIdPath> getPaths();
    /**
     * Paths held by grants whose flag is false. A path held by two grants with different flags can
     * appear both here and in getOwnerDynamicPaths().
     */
    public abstract Set<ResourceIdPath> getNonOwnerDynamicPaths();
    public abstract Set<ResourceIdPath> getOwnerDynamicPaths();
    /**
     * Paths granted by one source, or an empty set when the source is absent. Lookup matches on
     * the source alone, since the owner-dynamic flag takes no part in grant equality.
     */
    public abstract Set<ResourceIdPath> getPaths(PrivilegeSource privilegeSource);

    /**
     * Returns a set holding only the paths for which includes(targetPath) is true, with grants
     * that keep no path dropped. Every implementation returns the same instance when no path is
     * dropped and EMPTY when all are.
     */
    public abstract PathSet subsetIncludes(ResourceIdPath targetPath);

    /**
     * Returns a set without the paths that findCoveredPaths() reports as covered by another path
     * in the set; the same instance comes back when none is covered.
     */
    public abstract PathSet minimize();

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("privilegeSource-paths:[");
        for (PrivilegeSource privilegeSource : getPrivilegeSources()) {
            result.append("{")
                .append("privilegeSource-type:").append(privilegeSource.getType())
                .append(", privilegeSource-id:").append(privilegeSource.getId())
                .append(", paths:[");
            for (final ResourceIdPath path : getPaths(privilegeSource)) {
                result
                    .append(path).append(", ");
            }
            // Strips the ", " after the last path; when a source has no paths the buffer ends in
            // "[" and nothing is removed.
            if (result.charAt(result.length() - 1) == ' ') {
                result.delete(result.length() - 2, result.length());
            }
            result
                .append("]")
                .append("}, ");
        }
        // Only EMPTY reports isEmpty(), and it wrote no source, so it gets the marker instead; any
        // other set has a trailing ", " after its last source to strip.
        if (isEmpty()) {
            result.append("-empty-");
        } else {
            result.delete(result.length() - 2, result.length());
        }
        result.append("]");
        return result.toString();
    }

    public static Builder create() {
        return new Builder();
    }

    @Value
    private static final class GrantWrapper {
        private final PrivilegeSource privilegeSource;
        // Equality is by privilege source alone, so lookups work regardless of this flag
        @EqualsAndHashCode.Exclude
        private final boolean isOwnerDynamic;
    }

    public static class Builder {
        /**
         * One entry per distinct source, each with its set of paths. build() hands this map, or
         * one of its sets, to the result without copying, so with() calls after build() can change
         * what the built set holds.
         */
        private final Map<GrantWrapper, Set<ResourceIdPath>> grantsToPaths;

        private Builder() {
            this.grantsToPaths = new HashMap<>();
        }

        /**
         * Adds one path under a source. When the source is already present, HashMap.compute keeps
         * the existing key, so the owner-dynamic flag given first for that source stays and later
         * flags are ignored. Repeated paths collapse in the set.
         */
        public Builder with(@NotNull PrivilegeSource privilegeSource, boolean isOwnerDynamic, @NotNull ResourceIdPath path) {
            grantsToPaths.compute(new GrantWrapper(privilegeSource, isOwnerDynamic), (g, ps) -> {
                if (ps == null) {
                    ps = new HashSet<>();
                }
                ps.add(path);
                return ps;
            });
            return this;
        }

        /**
         * Adds several paths under a source, with the same merging as the single-path form; the
         * annotations require a non-null, non-empty set.
         */
        public Builder with(@NotNull PrivilegeSource privilegeSource, boolean isOwnerDynamic, @NotNull @NotEmpty Set<ResourceIdPath> paths) {
            if (paths.size() == 1) {
                return with(privilegeSource, isOwnerDynamic, paths.iterator().next());
            }

            grantsToPaths.compute(new GrantWrapper(privilegeSource, isOwnerDynamic), (g, ps) -> {
                if (ps == null) {
                    ps = new HashSet<>();
                }
                ps.addAll(paths);
                return ps;
            });
            return this;
        }

        /**
         * Picks the implementation from the number of grants and their path counts. No grants give
         * EMPTY. Two sources with one path each give ManyOnePathSet, and the same with a second
         * path on one source gives ManyManyPathSet.
         */
        public PathSet build() {
            if (grantsToPaths.size() == 0) {
                return EMPTY;
            } else if (grantsToPaths.size() == 1) {
                final Map.Entry<GrantWrapper, Set<ResourceIdPath>> entry = grantsToPaths.entrySet().iterator().next();
                final GrantWrapper grantWrapper = entry.getKey();
                final Set<ResourceIdPath> paths = entry.getValue();
                return entry.getValue().size() == 1
                    ? new OneOnePathSet(grantWrapper, entry.getValue().iterator().next())
                    : new OneManyPathSet(grantWrapper, paths);
            }

            // Any grant with more than one path forces the map-of-sets form; otherwise each
            // grant's set holds exactly one path.
            final boolean manyMany = grantsToPaths.values().stream()
                .filter(s -> s.size() > 1)
                .findAny().isPresent();
            if (manyMany) {
                return new ManyManyPathSet(grantsToPaths);
            } else {
                // Unwraps each one-element set to its single path.
                return new ManyOnePathSet(grantsToPaths.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().iterator().next())));
            }
        }
    }

    /**
     * Shared empty set, returned by build() when there are no grants and by every subsetIncludes()
     * in which no path matches.
     */
    public static final PathSet EMPTY = new PathSet() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Set<PrivilegeSource> getPrivilegeSources() {
            return Collections.emptySet();
        }

        @Override
        public Set<PrivilegeSource> getNonOwnerDynamicPrivilegeSources() {
            return Collections.emptySet();
        }

        @Override
        public Set<PrivilegeSource> getOwnerDynamicPrivilegeSources() {
            return Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getPaths() {
            return Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getNonOwnerDynamicPaths() {
            return Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getOwnerDynamicPaths() {
            return Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getPaths(PrivilegeSource privilegeSource) {
            return Collections.emptySet();
        }

        @Override
        public PathSet subsetIncludes(ResourceIdPath targetPath) {
            return EMPTY;
        }

        @Override
        public PathSet minimize() {
            return EMPTY;
        }
    };

    /**
     * For when we have just one {@link PrivilegeSource}, and one {@link ResourceIdPath}.
     */
    private final static class OneOnePathSet extends PathSet {
        private final GrantWrapper grantWrapper;
        private final ResourceIdPath path;

        private OneOnePathSet(GrantWrapper grantWrapper, ResourceIdPath path) {
            this.grantWrapper = grantWrapper;
            this.path = path;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Set<PrivilegeSource> getPrivilegeSources() {
            return Collections.singleton(grantWrapper.getPrivilegeSource());
        }

        @Override
        public Set<PrivilegeSource> getNonOwnerDynamicPrivilegeSources() {
            // The single grant falls into exactly one of the two families, chosen by its flag.
            return grantWrapper.isOwnerDynamic()
                ? Collections.emptySet()
                : Collections.singleton(grantWrapper.getPrivilegeSource());
        }

        @Override
        public Set<PrivilegeSource> getOwnerDynamicPrivilegeSources() {
            return grantWrapper.isOwnerDynamic()
                ? Collections.singleton(grantWrapper.getPrivilegeSource())
                : Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getPaths() { return Collections.singleton(path); }

        @Override
        public Set<ResourceIdPath> getNonOwnerDynamicPaths() {
            return grantWrapper.isOwnerDynamic()
                ? Collections.emptySet()
                : Collections.singleton(path);
        }

        @Override
        public Set<ResourceIdPath> getOwnerDynamicPaths() {
            return grantWrapper.isOwnerDynamic()
                ? Collections.singleton(path)
                : Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getPaths(PrivilegeSource privilegeSource) {
            // Compares sources only, so the flag plays no part in the match.
            return grantWrapper.getPrivilegeSource().equals(privilegeSource)
                ? getPaths()
                : Collections.emptySet();
        }

        @Override
        public PathSet subsetIncludes(ResourceIdPath targetPath) {
            // Keeps the one path or nothing at all.
            return path.includes(targetPath) ? this : EMPTY;
        }

        @Override
        public PathSet minimize() {
            // A lone path has no other path that could cover it.
            return this;
        }
    }

    /**
     * For when we have just one {@link PrivilegeSource}, and many {@link ResourceIdPath}s.
     */
    private final static class OneManyPathSet extends PathSet {
        private final GrantWrapper grantWrapper;
        /**
         * This set is never changed here; each narrowed result gets a new set.
         */
        private final Set<ResourceIdPath> paths;

        private OneManyPathSet(GrantWrapper grantWrapper, Set<ResourceIdPath> paths) {
            this.grantWrapper = grantWrapper;
            this.paths = paths;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Set<PrivilegeSource> getPrivilegeSources() {
            return Collections.singleton(grantWrapper.getPrivilegeSource());
        }

        @Override
        public Set<PrivilegeSource> getNonOwnerDynamicPrivilegeSources() {
            return grantWrapper.isOwnerDynamic()
                ? Collections.emptySet()
                : Collections.singleton(grantWrapper.getPrivilegeSource());
        }

        @Override
        public Set<PrivilegeSource> getOwnerDynamicPrivilegeSources() {
            return grantWrapper.isOwnerDynamic()
                ? Collections.singleton(grantWrapper.getPrivilegeSource())
                : Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getPaths() {
            // Read-only view, so callers cannot change the held set through it.
            return Collections.unmodifiableSet(paths);
        }

        @Override
        public Set<ResourceIdPath> getNonOwnerDynamicPaths() {
            return grantWrapper.isOwnerDynamic()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(paths);
        }

        @Override
        public Set<ResourceIdPath> getOwnerDynamicPaths() {
            return grantWrapper.isOwnerDynamic()
                ? Collections.unmodifiableSet(paths)
                : Collections.emptySet();
        }

        @Override
        public Set<ResourceIdPath> getPaths(PrivilegeSource privilegeSource) {
            return grantWrapper.getPrivilegeSource().equals(privilegeSource)
                ? getPaths()
                : Collections.emptySet();
        }

        @Override
        public PathSet subsetIncludes(ResourceIdPath targetPath) {
            // Finds the first path whose includes() result differs from the first path's, then
            // keeps the matching paths. For example, with paths A (matches), B (no) and C
            // (matches), matchMode is true, the loop stops at B, and the result holds A and C. The
            // iteration order of the set does not change which paths are kept.
            final Iterator<ResourceIdPath> authPaths = paths.iterator();
            ResourceIdPath authPath = authPaths.next();
            boolean matchMode = authPath.includes(targetPath);

            // The assignment inside the condition leaves authPath on the path that broke the run,
            // or on the last path when the run reaches the end.
            while (authPaths.hasNext() && matchMode == (authPath = authPaths.next()).includes(targetPath)) {
                // Stops at the first path whose match differs from the first path's
            }

            // True only when the loop ran out without a differing path, since a break leaves
            // authPath on a path whose result differs.
            if (matchMode == authPath.includes(targetPath)) {
                return matchMode
                    ? this
                    : EMPTY; // All paths agree with the first one
            }

            // The first path matched, so at least one path survives and the result is never empty.
            if (matchMode) { // Some are non-matches for us, end of iteration has non-match, so remove the unmatched path
                final Set<ResourceIdPath> prefixPaths = new HashSet<>(paths);
                prefixPaths.remove(authPath);
                // Paths before the break all matched; only the ones after it still need testing.
                while (authPaths.hasNext()) {
                    if (!(authPath = authPaths.next()).includes(targetPath)) {
                        prefixPaths.remove(authPath);
                    }
                }
                // A single survivor becomes OneOnePathSet, so the shape stays the smallest fit.
                if (prefixPaths.size() > 1) {
                    return new OneManyPathSet(grantWrapper, prefixPaths);
                } else {
                    return new OneOnePathSet(grantWrapper, prefixPaths.iterator().next());
                }
            }

            // The earlier paths did not match, the current one does; collect matches from here on
            final Set<ResourceIdPath> prefixPaths = new HashSet<>();
            prefixPaths.add(authPath);
            while (authPaths.hasNext()) {
                if ((authPath = authPaths.next()).includes(targetPath)) {
                    prefixPaths.add(authPath);
                }
            }
            if (prefixPaths.size() > 1) {
                return new OneManyPathSet(grantWrapper, prefixPaths);
            } else { // Must be exactly one
                return new OneOnePathSet(grantWrapper, prefixPaths.iterator().next());
            }
        }

        @Override
        public PathSet minimize() {
            // For example, paths [1, 2], [1, 2, 3] and [4] give covered {[1, 2, 3]}, leaving [1,
            // 2] and [4] as a new OneManyPathSet.
            final Set<ResourceIdPath> coveredPaths = findCoveredPaths(paths);
            if (coveredPaths.isEmpty()) {
                return this;
            }

            final Set<ResourceIdPath> minimalPaths = new HashSet<>(paths);
            minimalPaths.removeAll(coveredPaths);
            if (minimalPaths.size() == 1) {
                return new OneOnePathSet(grantWrapper, minimalPaths.iterator().next());
            } else {
                return new OneManyPathSet(grantWrapper, minimalPaths);
            }
        }
    }

    /**
     * For when we have many {@link PrivilegeSource}s, each with one of more {@link ResourceIdPath}s.
     */
    private final static class ManyManyPathSet extends PathSet {
        /**
         * Map from grant to its paths; the methods here only read it and build copies for their
         * results.
         */
        private final Map<GrantWrapper, Set<ResourceIdPath>> grantsToPaths;

        private ManyManyPathSet(Map<GrantWrapper, Set<ResourceIdPath>> grantsToPaths) {
            this.grantsToPaths = grantsToPaths;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Set<PrivilegeSource> getPrivilegeSources() {
            return grantsToPaths.keySet().stream()
                .map(GrantWrapper::getPrivilegeSource)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<PrivilegeSource> getNonOwnerDynamicPrivilegeSources() {
            return grantsToPaths.keySet().stream()
                .filter(w -> !w.isOwnerDynamic())
                .map(GrantWrapper::getPrivilegeSource)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<PrivilegeSource> getOwnerDynamicPrivilegeSources() {
            return grantsToPaths.keySet().stream()
                .filter(GrantWrapper::isOwnerDynamic)
                .map(GrantWrapper::getPrivilegeSource)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getPaths() {
            // A path held by more than one grant appears once.
            return grantsToPaths.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getNonOwnerDynamicPaths() {
            return grantsToPaths.entrySet().stream()
                .filter(e -> !e.getKey().isOwnerDynamic())
                .map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getOwnerDynamicPaths() {
            return grantsToPaths.entrySet().stream()
                .filter(e -> e.getKey().isOwnerDynamic())
                .map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getPaths(PrivilegeSource privilegeSource) {
            // Looks up with flag false. The flag is left out of equality, so an owner-dynamic
            // grant of the same source is found too. Returns a read-only view of the stored set.
            return Collections.unmodifiableSet(grantsToPaths.getOrDefault(
                new GrantWrapper(privilegeSource, false),
                Collections.emptySet()));
        }

        @Override
        public PathSet subsetIncludes(ResourceIdPath targetPath) {
            // Records whether any path was dropped; a lambda can change a captured holder but not
            // a local boolean.
            final AtomicBoolean changed = new AtomicBoolean(false);
            // Copies the map and, on the next line, each of its sets, so the removals below leave
            // this instance's sets untouched.
            final Map<GrantWrapper, Set<ResourceIdPath>> prefixes = new HashMap<>(grantsToPaths);
            prefixes.entrySet().forEach(e -> e.setValue(new HashSet<>(e.getValue())));
            // Drops non-matching paths from each copied set, then the grants left with none. For
            // example, grants {A, B} and {C} where only A matches leave one grant with {A}, which
            // comes back as a OneOnePathSet.
            prefixes.entrySet().removeIf(entry -> {
                if (entry.getValue().removeIf(authPath -> !authPath.includes(targetPath))) {
                    changed.set(true);
                }
                return entry.getValue().isEmpty();
            });

            if (!changed.get()) {
                return this;
            } else if (prefixes.isEmpty()) {
                return EMPTY;
            } else if (prefixes.size() == 1) {
                final GrantWrapper grantWrapper = prefixes.keySet().iterator().next();
                final Set<ResourceIdPath> paths = prefixes.get(grantWrapper);
                if (paths.size() == 1) {
                    return new OneOnePathSet(grantWrapper, paths.iterator().next());
                } else {
                    return new OneManyPathSet(grantWrapper, paths);
                }
            } else {
                // Any remaining grant with more than one path keeps the map-of-sets form;
                // otherwise each set is unwrapped to its one path.
                final boolean manyPaths = prefixes.values().stream()
                    .anyMatch(paths -> paths.size() > 1);

                if (manyPaths) {
                    return new ManyManyPathSet(prefixes);
                } else {
                    final Map<GrantWrapper, ResourceIdPath> manyOne = prefixes.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().iterator().next()));
                    return new ManyOnePathSet(manyOne);
                }
            }
        }

        @Override
        public PathSet minimize() {
            // Coverage is worked out on the union of all grants' paths, so a covered path is
            // dropped from every grant that holds it. For example, G1 with [1, 2] and G2 with [1,
            // 2, 3] and [4] leave G1 with [1, 2] and G2 with [4], a ManyOnePathSet.
            final Set<ResourceIdPath> coveredPaths = findCoveredPaths(
                grantsToPaths.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet()));
            if (coveredPaths.isEmpty()) {
                return this;
            }

            // Same copy-then-filter steps as subsetIncludes(), so this instance stays unchanged.
            final Map<GrantWrapper, Set<ResourceIdPath>> minimal = new HashMap<>(grantsToPaths);
            minimal.entrySet().forEach(e -> e.setValue(new HashSet<>(e.getValue())));
            // Grants whose paths are all covered disappear from the result.
            minimal.entrySet().removeIf(entry -> {
                entry.getValue().removeAll(coveredPaths);
                return entry.getValue().isEmpty();
            });

            if (minimal.size() == 1) {
                final GrantWrapper grantWrapper = minimal.keySet().iterator().next();
                final Set<ResourceIdPath> paths = minimal.get(grantWrapper);
                if (paths.size() == 1) {
                    return new OneOnePathSet(grantWrapper, paths.iterator().next());
                } else {
                    return new OneManyPathSet(grantWrapper, paths);
                }
            } else {
                final boolean manyPaths = minimal.values().stream()
                    .anyMatch(paths -> paths.size() > 1);
                if (manyPaths) {
                    return new ManyManyPathSet(minimal);
                } else {
                    final Map<GrantWrapper, ResourceIdPath> manyOne = minimal.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().iterator().next()));
                    return new ManyOnePathSet(manyOne);
                }
            }
        }
    }

    /**
     * For when we have many {@link PrivilegeSource}s, each with only one {@link ResourceIdPath}.
     */
    private final static class ManyOnePathSet extends PathSet {
        /**
         * Each grant maps straight to its one path; two grants may share the same path.
         */
        private final Map<GrantWrapper, ResourceIdPath> grantsToPath;

        private ManyOnePathSet(Map<GrantWrapper, ResourceIdPath> grantsToPath) {
            this.grantsToPath = grantsToPath;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Set<PrivilegeSource> getPrivilegeSources() {
            return grantsToPath.keySet().stream()
                .map(GrantWrapper::getPrivilegeSource)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<PrivilegeSource> getNonOwnerDynamicPrivilegeSources() {
            return grantsToPath.keySet().stream()
                .filter(w -> !w.isOwnerDynamic())
                .map(GrantWrapper::getPrivilegeSource)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<PrivilegeSource> getOwnerDynamicPrivilegeSources() {
            return grantsToPath.keySet().stream()
                .filter(GrantWrapper::isOwnerDynamic)
                .map(GrantWrapper::getPrivilegeSource)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getPaths() {
            return grantsToPath.values().stream().collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getNonOwnerDynamicPaths() {
            return grantsToPath.entrySet().stream()
                .filter(e -> !e.getKey().isOwnerDynamic())
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getOwnerDynamicPaths() {
            return grantsToPath.entrySet().stream()
                .filter(e -> e.getKey().isOwnerDynamic())
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
        }

        @Override
        public Set<ResourceIdPath> getPaths(PrivilegeSource privilegeSource) {
            // Flag false in the key still finds an owner-dynamic grant of the source, since
            // equality ignores the flag.
            final ResourceIdPath resourceIdPath = grantsToPath.get(new GrantWrapper(privilegeSource, false));
            return resourceIdPath == null
                ? Collections.emptySet()
                : Collections.singleton(resourceIdPath);
        }

        @Override
        public PathSet subsetIncludes(ResourceIdPath targetPath) {
            final Map<GrantWrapper, ResourceIdPath> prefixes = new HashMap<>(grantsToPath);
            // Removes grants whose path does not include the target; the map is a copy, so this
            // instance is untouched.
            prefixes.entrySet().removeIf(entry -> !entry.getValue().includes(targetPath));

            if (prefixes.size() == grantsToPath.size()) { // This indicates all of grantsToPath included targetPath
                return this;
            } else if (prefixes.isEmpty()) {
                return EMPTY;
            } else if (prefixes.size() == 1) {
                final Map.Entry<GrantWrapper, ResourceIdPath> e = prefixes.entrySet().iterator().next();
                return new OneOnePathSet(e.getKey(), e.getValue());
            } else {
                return new ManyOnePathSet(prefixes);
            }
        }

        @Override
        public PathSet minimize() {
            // Duplicate paths across grants collapse into one set element, so a path shared by two
            // grants is not counted as covering itself.
            final Set<ResourceIdPath> coveredPaths = findCoveredPaths(new HashSet<>(grantsToPath.values()));
            if (coveredPaths.isEmpty()) {
                return this;
            }

            final Map<GrantWrapper, ResourceIdPath> minimal = new HashMap<>(grantsToPath);
            // Every grant whose path is covered is dropped. For example, grants on [1, 2] and [1,
            // 2, 3] leave only the [1, 2] grant, returned as OneOnePathSet.
            minimal.entrySet().removeIf(entry -> coveredPaths.contains(entry.getValue()));

            if (minimal.size() == 1) {
                final Map.Entry<GrantWrapper, ResourceIdPath> entry = minimal.entrySet().iterator().next();
                return new OneOnePathSet(entry.getKey(), entry.getValue());
            } else {
                return new ManyOnePathSet(minimal);
            }
        }
    }

    /**
     * Finds all of the ResourceIdPaths that, when removed from the given list of {@link ResourceIdPath}s, do
     * not change the scope of the resources that the set of paths makes available. For instance, given
     * {@link ResourceIdPath} list containing {[1, 2], [1, 2, 3]}, the path [1, 2, 3] is redundant and produces
     * no new resources not already listed in [1, 2].
     */
    private static Set<ResourceIdPath> findCoveredPaths(Set<ResourceIdPath> allGrantPaths) {
        // Tree of resource ids: each map level is one path depth, keyed by the UUID at that depth.
        // A value is either the one stored path under that prefix, or a deeper map when several
        // stored paths share it. Only paths not yet covered stay in the tree.
        final Map<UUID, Object> idTree = new HashMap<>();
        final Set<ResourceIdPath> coveredPaths = new HashSet<>();

        // Covered paths from each insert accumulate; a path placed in the tree may later be
        // replaced, and then reported, by a shorter one.
        nextPath: for (final ResourceIdPath path : allGrantPaths) {
            // An empty path ends the scan: every other path is reported covered, and paths not yet
            // inserted are never placed in the tree.
            if (path.isEmpty()) {
                // empties cover all
                coveredPaths.addAll(allGrantPaths);
                // Kept out of the covered set so the empty path itself survives minimize().
                coveredPaths.remove(path);
                break nextPath;
            }
            coveredPaths.addAll(insert(path, 0, idTree));
        }
        return coveredPaths;
    }

    /**
     * Recursively traverse the given id tree, inserting the given path at the given depth and returning the
     * paths that are covered as a result, if any (the inserted path itself, or the paths it replaces).
     */
    @SuppressWarnings("unchecked")
    private static Set<ResourceIdPath> insert(ResourceIdPath path, int depth, Map<UUID, Object> node) {
        // Depth must lie within the path. Empty paths never get here, and recursion only goes
        // deeper while depth is below the last index of every path involved.
        final UUID id = path.getPathElement(depth).getResourceId();
        Object other = node.get(id);
        // No stored path shares this prefix, so the path takes the slot and nothing is covered.
        if (other == null) {
            node.put(id, path);
            return Collections.emptySet();
        } else if (other instanceof Map) {
            // The path goes on past this level, so it descends into the shared subtree.
            if (depth < path.getSize() - 1) {
                return insert(path, depth + 1, (Map<UUID, Object>) other);
            }
            // The inserted path ends here, so it covers every path below this node and replaces them.
            node.put(id, path);
            // For example, with [1, 2] and [1, 3] stored under 1, inserting [1] replaces that
            // subtree and reports both as covered.
            return pathsBelow((Map<UUID, Object>) other);
        }

        // The slot holds a single stored path that shares the prefix up to this depth.
        final ResourceIdPath otherPath = (ResourceIdPath)other;
        // The stored path ends here, so it covers the inserted one; when both end here, the stored
        // path is kept.
        if (depth >= otherPath.getSize() - 1) {
            /* If the depth is at the other path's last element, then the other path fully covers this path and the
               current path represents a reduction */
            return Collections.singleton(path);

        } else if (depth >= path.getSize() - 1) {
            /* If the depth is at the inserted path's last element, then the inserted path fully covers the
               other path, and the other path represents a reduction */
            node.put(id, path); // Replaces other path with the given path

            return Collections.singleton(otherPath);
        } else {
            /* Otherwise, paths neither include the other, so convert the entry to a
             * new node in idTree and reinsert both the initial conflicting path
             * and the current path, at the depth where they diverge
             */
            final Map<UUID, Object> newNode = new HashMap<>();
            // For example, stored [1, 2, 5] and inserted [1, 2, 3] split at id 1, then again at id
            // 2, and finally sit side by side under 5 and 3 with nothing covered.
            insert(otherPath, depth + 1, newNode);
            node.put(id, newNode);

            // Reinserting the stored path into the empty new node cannot cover anything, so only
            // the inserted path's result is returned.
            return insert(path, depth + 1, newNode);
        }
    }

    /**
     * All of the paths in the given id tree node and the nodes below it.
     */
    @SuppressWarnings("unchecked")
    private static Set<ResourceIdPath> pathsBelow(Map<UUID, Object> node) {
        // Collects every stored path at any depth under this node; used when a shorter inserted
        // path replaces a whole subtree.
        final Set<ResourceIdPath> paths = new HashSet<>();
        for (final Object value : node.values()) {
            if (value instanceof Map) {
                paths.addAll(pathsBelow((Map<UUID, Object>) value));
            } else {
                paths.add((ResourceIdPath) value);
            }
        }
        return paths;
    }
}
