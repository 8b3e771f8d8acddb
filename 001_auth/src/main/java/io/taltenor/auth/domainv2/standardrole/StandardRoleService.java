/*
 * Manages standard roles and the grants of those roles to identities, each held in an
 * InMemoryMarkDeleteBeanRepository, while every role's resource path is stored separately through
 * a ResourceAncestryService. On load, roles are joined with their stored paths and any role
 * without one is dropped with a warning. Finds AND an optional auth filter with type, resource,
 * path and identity tests; the identity test first queries grants. Creates lock matching rows with
 * selectForUpdate and return a live match instead of inserting another, and deleting a role
 * removes its grants, then its path, then the role.
 */
package io.taltenor.auth.domainv2.standardrole;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.auth.domainv2.ancestry.ResourceAncestryService;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.InMemoryMarkDeleteBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@lombok.extern.slf4j.Slf4j
public class StandardRoleService {
    private final InMemoryMarkDeleteBeanRepository<StandardRoleGrant, UUID> standardRoleGrantRepository;
    private final InMemoryMarkDeleteBeanRepository<StandardRole, UUID> standardRoleRepository;
    private final ResourceAncestryService resourceAncestryService;

    @Autowired
    public StandardRoleService(final ResourceAncestryService.Factory resourceAncestryServiceFactory,
                               final InMemoryMarkDeleteBeanRepository.Factory markDeletedRepoFactory,
                               final Function<UUID, ResourceType> resourceTypeResolver) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // Assigned before the role repository is built because the load hook below calls it
        // through this field.
        this.resourceAncestryService = resourceAncestryServiceFactory.create(
                "StandardRoleResourceAncestry",
                "standardRoleId"
        );

        // Grants are read through StandardRoleGrant's constructor, with id as the key and the name
        // IdentityStandardRole.
        this.standardRoleGrantRepository = markDeletedRepoFactory.create(
                OrmMetadata.fromConstructor(StandardRoleGrant.class, "id", "IdentityStandardRole"),
                BeanConstructorRowMapper.from(StandardRoleGrant.class)
        );
        this.standardRoleRepository = markDeletedRepoFactory.create(
                StandardRole.class,
                (UnaryOperator<Collection<StandardRole>>) beans -> {
                    // All paths are fetched once, keyed by role id, rather than one lookup per
                    // bean.
                    Map<UUID, ResourceIdPath> paths = resourceAncestryService.getAll();
                    Set<StandardRole> invalidStandardRoles = new HashSet<>();
                    for (StandardRole bean : beans) {
                        ResourceIdPath path = paths.get(bean.getId());
                        if (path == null) {
                            // Invalid roles are collected and removed after the loop because
                            // removing while iterating would throw
                            // ConcurrentModificationException.
                            invalidStandardRoles.add(bean);
                        } else {
                            bean.setPath(path);
                        }
                    }
                    if (!invalidStandardRoles.isEmpty()) {
                        log.warn("Ignoring invalid Standard Roles in DB.  The following Standard Roles have no path: {}", invalidStandardRoles);
                        // Removes in place, so the hook needs a modifiable collection.
                        beans.removeAll(invalidStandardRoles);
                    }
                    return beans;
                }
        );
    }

    public Set<StandardRole> findStandardRoles(@Nullable UUID standardRoleTypeId, @Nullable UUID identityId, @Nullable UUID resourceId, @Nullable ResourceIdPath path) {
        // Null single arguments become null sets, which skip that test; isDeleted is passed as
        // false and no auth filter is used.
        return findStandardRoles(
                standardRoleTypeId == null ? null : Collections.singleton(standardRoleTypeId),
                identityId == null ? null : Collections.singleton(identityId),
                resourceId == null ? null : Collections.singleton(resourceId),
                path,
                false,
                null
        );
    }

    public Set<StandardRole> findStandardRoles(
            @Nullable Set<UUID> standardRoleTypeIds,
            @Nullable Set<UUID> identityIds,
            @Nullable Set<UUID> resourceIds,
            @Nullable ResourceIdPath path
    ) {
        return findStandardRoles(standardRoleTypeIds, identityIds, resourceIds, path, false, null);
    }

    public Set<StandardRole> findStandardRoles(
            @Nullable Set<UUID> standardRoleTypeIds,
            @Nullable Set<UUID> identityIds,
            @Nullable Set<UUID> resourceIds,
            @Nullable ResourceIdPath path,
            @Nullable Boolean isDeleted,
            @Nullable Predicate<StandardRole> authFilter
    ) {
        Predicate<StandardRole> filter = authFilter == null ? r -> true : authFilter;
        if (standardRoleTypeIds != null) {
            filter = filter.and(sr -> standardRoleTypeIds.contains(sr.getStandardRoleTypeId()));
        }
        if (resourceIds != null) {
            // build filter using the last element in the standard role's path.
            filter = filter.and(sr -> resourceIds.contains(sr.getPath().isEmpty() ? null : sr.getPath().getLastPathElement().getResourceId()));
        }
        if (path != null) {
            // Keeps roles for which ResourceIdPath.isIdPrefix holds, with the role's path as first
            // argument and the query path as second.
            filter = filter.and(sr -> ResourceIdPath.isIdPrefix(sr.getPath(), path));
        }
        if (identityIds != null) {
            // we need to identify the standard roles that match the identity (taking into account whether said standard role is included/deleted)
            Map<UUID, Boolean> standardRoleIdHasActiveIdentityGrant = new HashMap<>();
            // Maps each role id to whether any matching grant is active: the first grant sets the
            // value from its own deletedAt and later ones OR into it; for example one deleted and
            // one active grant for the same role give true.
            findStandardRoleGrants(null, identityIds, isDeleted, null).forEach(srg -> standardRoleIdHasActiveIdentityGrant.compute(srg.getStandardRoleId(), (k, v) -> v == null ? srg.getDeletedAt() == null : v || srg.getDeletedAt() == null));
            // A role passes only when it has a matching grant and the map value equals whether the
            // role itself is live: a live role needs an active grant, a deleted role needs every
            // matching grant deleted.
            filter = filter.and(sr -> standardRoleIdHasActiveIdentityGrant.containsKey(sr.getId()) && standardRoleIdHasActiveIdentityGrant.get(sr.getId()).equals(sr.getDeletedAt() == null));
        }
        // The same isDeleted value is used for the grant query above and for this role query.
        return standardRoleRepository.find(filter, isDeleted);
    }

    public Optional<StandardRole> getStandardRole(@NotNull UUID id) {
        return standardRoleRepository.getById(id);
    }

    public Optional<StandardRole> getStandardRole(@NotNull UUID standardRoleTypeId, @NotNull ResourceIdPath path) {
        // Unlike the resourceIds filter, this compares the whole path for equality.
        Predicate<StandardRole> filter = sr -> standardRoleTypeId.equals(sr.getStandardRoleTypeId());
        filter = filter.and(sr -> path.equals(sr.getPath()));
        Set<StandardRole> results = standardRoleRepository.find(filter);
        // Two or more roles with the same type and path are treated as an error and throw
        // IllegalStateException.
        if (results.size() == 1) {
            return Optional.of(results.iterator().next());
        } else if (results.isEmpty()) {
            return Optional.empty();
        }
        // we need to throw!  We've found multiple results for this query.
        throw new IllegalStateException("Too many results " + standardRoleTypeId + " " + path);
    }

    @Transactional
    public StandardRole createStandardRole(@NotNull UUID standardRoleTypeId, @NotNull ResourceIdPath path, @NotNull UUID createdBy) {
        // Locks all rows of this type, then matches only on the path's last resource id, so a
        // request whose path ends at an existing live role's resource returns that role even if
        // the earlier path elements differ.
        Set<StandardRole> existingStandardRoles = standardRoleRepository.selectForUpdate(
                FlatWhere.column("standardRoleTypeId", standardRoleTypeId)
        ).stream()
                .filter(sr -> sr.getPath().getLastPathElement().getResourceId().equals(path.getLastPathElement().getResourceId()))
                .filter(sr -> sr.getDeletedAt() == null)
                .collect(Collectors.toSet());
        if (!existingStandardRoles.isEmpty()) {
            // With several live matches, the one with the earliest createdAt is returned.
            return existingStandardRoles.stream()
                    .sorted(Comparator.comparing(StandardRole::getCreatedAt))
                    .findFirst().orElseThrow();
        }
        // The path is not a field of the insert; it is stored through the ancestry service just
        // after.
        final StandardRole standardRole = standardRoleRepository.create(
                new Object[]{
                        StandardRole.Fields.id, UUID.randomUUID(),
                        StandardRole.Fields.standardRoleTypeId, standardRoleTypeId,
                        StandardRole.Fields.createdBy, createdBy
                }
        );
        resourceAncestryService.storePath(standardRole.getId(), path, createdBy);
        // Set on the returned bean so callers see the path without reloading.
        standardRole.setPath(path);
        return standardRole;
    }

    @Transactional
    public void deleteStandardRole(@NotNull StandardRole standardRole, @NotNull UUID deletedBy) {
        // Grants come from the two-argument overload, which passes isDeleted false; all three
        // steps share this transaction.
        findStandardRoleGrants(standardRole.getId(), null).forEach(srg -> deleteStandardRoleGrant(srg, deletedBy));
        resourceAncestryService.deletePath(standardRole.getId(), deletedBy);
        standardRoleRepository.delete(standardRole, deletedBy);
    }

    public Set<StandardRoleGrant> findStandardRoleGrants(@Nullable UUID standardRoleId, @Nullable UUID identityId) {
        return findStandardRoleGrants(
                standardRoleId == null ? null : Collections.singleton(standardRoleId),
                identityId == null ? null : Collections.singleton(identityId),
                false,
                null
        );
    }

    public Set<StandardRoleGrant> findStandardRoleGrants(
            @Nullable Set<UUID> standardRoleIds,
            @Nullable Set<UUID> identityIds,
            @Nullable Boolean isDeleted,
            @Nullable Predicate<StandardRoleGrant> authFilter
    ) {
        Predicate<StandardRoleGrant> filter = authFilter == null ? r -> true : authFilter;
        if (standardRoleIds != null) {
            filter = filter.and(srg -> standardRoleIds.contains(srg.getStandardRoleId()));
        }
        if (identityIds != null) {
            filter = filter.and(srg -> identityIds.contains(srg.getIdentityId()));
        }
        return standardRoleGrantRepository.find(filter, isDeleted);
    }

    public Optional<StandardRoleGrant> getStandardRoleGrant(@NotNull UUID id) {
        return standardRoleGrantRepository.getById(id);
    }

    @Transactional
    public StandardRoleGrant createStandardRoleGrant(@NotNull StandardRole standardRole, @NotNull UUID identityId, @NotNull UUID createdBy) {
        // Locks any active grant for this identity and role, so repeated calls return the existing
        // grant instead of adding a second one.
        Set<StandardRoleGrant> existingStandardRoleGrants = standardRoleGrantRepository.selectForUpdate(
                FlatWhere.all(
                        StandardRoleGrant.Fields.identityId, identityId,
                        StandardRoleGrant.Fields.standardRoleId, standardRole.getId(),
                        StandardRoleGrant.Fields.deletedAt, Operators.isNull()
                )
        );
        if (!existingStandardRoleGrants.isEmpty()) {
            return existingStandardRoleGrants.iterator().next();
        }
        return standardRoleGrantRepository.create(
                new Object[]{
                        StandardRoleGrant.Fields.id, UUID.randomUUID(),
                        StandardRoleGrant.Fields.identityId, identityId,
                        StandardRoleGrant.Fields.standardRoleId, standardRole.getId(),
                        StandardRoleGrant.Fields.createdBy, createdBy
                }
        );
    }

    public void deleteStandardRoleGrant(@NotNull StandardRoleGrant standardRoleGrant, @NotNull UUID deletedBy) {
        // The deletedBy value goes to the repository's delete; grant records carry deletedAt and
        // deletedBy fields for this.
        standardRoleGrantRepository.delete(standardRoleGrant, deletedBy);
    }

    public Set<UUID> getIdentityIds(Set<UUID> identityIds, Optional<FindStandardRoleCommand> command) {
        // Identity ids in the command replace the argument only when the command is present and
        // its set is neither null nor empty; otherwise the argument is returned unchanged.
        return command.isPresent() && !CollectionUtils.isEmpty(command.get().getIdentityIds()) ?
                command.get().getIdentityIds() : identityIds;
    }

    @Value
    public static class FindStandardRoleCommand {
        /**
         * JSON field identityId binds to the identityIds set.
         */
        @JsonProperty("identityId")
        Set<UUID> identityIds;
    }
}
