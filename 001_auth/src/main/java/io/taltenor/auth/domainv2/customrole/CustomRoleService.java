/*
 * Stores custom roles, the resource actions each role allows (each with a resource path), and the
 * grants that tie a role to an identity, and turns them into generic Grant objects for the grant
 * lookup pipeline. Three mark-delete repositories hold roles, role actions and role grants. Action
 * paths live separately in a resource ancestry service and are attached to each action bean as
 * actions are loaded, or set directly on creation. findGrants joins grants to actions by custom
 * role id and folds each role's matching actions into one privilege map per grant.
 */
package io.taltenor.auth.domainv2.customrole;

import io.taltenor.auth.domainv2.ancestry.ResourceAncestryService;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.grant.Grant;
import io.taltenor.auth.domainv2.grant.GrantSource;
import io.taltenor.auth.domainv2.grant.GrantType;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.InMemoryMarkDeleteBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomRoleService implements GrantSource {

    /**
     * Grant beans are built through constructor-based ORM metadata and a constructor row mapper
     * with explicit names, unlike the other two repositories, which are created from the class
     * alone.
     */
    private final InMemoryMarkDeleteBeanRepository<CustomRoleGrant, UUID> customRoleGrantRepository;
    private final InMemoryMarkDeleteBeanRepository<CustomRole, UUID> customRoleRepository;
    private final InMemoryMarkDeleteBeanRepository<CustomRoleAction, UUID> customRoleActionRepository;

    /**
     * Holds one path per custom role action, keyed by the action id; it must stay in step with
     * customRoleActionRepository, so create and delete update both.
     */
    private final ResourceAncestryService resourceAncestryService;

    // Argument Resolvers
    private final Function<UUID, Domain> domainResolver;
    /**
     * Used both to fill in missing action paths and to build privilege maps in toGrant.
     */
    private final Function<UUID, ResourceType> resourceTypeResolver;
    private final Function<UUID, ResourceAction> resourceActionResolver;

    @Autowired
    public CustomRoleService(
            ResourceAncestryService.Factory resourceAncestryServiceFactory,
            InMemoryMarkDeleteBeanRepository.Factory markDeletedRepoFactory,
            Function<UUID, Domain> domainResolver,
            Function<UUID, ResourceType> resourceTypeResolver,
            Function<UUID, ResourceAction> resourceActionResolver) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        this.domainResolver = domainResolver;
        this.resourceTypeResolver = resourceTypeResolver;
        this.resourceActionResolver = resourceActionResolver;
        this.resourceAncestryService = resourceAncestryServiceFactory.create(
                "CustomRoleActionResourceAncestry", "customRoleActionId");
        this.customRoleRepository = markDeletedRepoFactory.create(CustomRole.class);
        this.customRoleGrantRepository = markDeletedRepoFactory.create(
                OrmMetadata.fromConstructor(CustomRoleGrant.class, "id", "IdentityCustomRole"),
                BeanConstructorRowMapper.from(CustomRoleGrant.class));
        // Hook passed to the repository: each batch of action beans gets its stored path from a
        // single getAll() lookup, so every loaded action carries a non-null path.
        this.customRoleActionRepository = markDeletedRepoFactory.create(CustomRoleAction.class, (beans) -> {
            Map<UUID, ResourceIdPath> paths = resourceAncestryService.getAll();
            for (CustomRoleAction bean : beans) {
                ResourceIdPath path = paths.get(bean.getId());
                if (path == null) {
                    // No stored path: fall back to an empty path in the action's domain.
                    ResourceAction action = resourceActionResolver.apply(bean.getResourceActionId());
                    ResourceType resourceType = resourceTypeResolver.apply(action.getResourceTypeId());
                    // Example: an action of a type whose domain is D, with no stored path, ends up
                    // with an empty path in D.
                    path = ResourceIdPath.empty(resourceType.getDomainId());
                }
                bean.setPath(path);
            }
            return beans;
        });
    }

    @Override
    public GrantType getGrantType() {
        return GrantType.CustomRole;
    }

    @Override
    public Set<Grant> findGrants(@Nullable Set<UUID> identityIds, @Nullable Set<UUID> resourceActionIds,
                                 @Nullable ResourceIdPath path, @Nullable Function<Class<?>, Predicate<?>> getAuthFilter) {
        // A null filter factory becomes one that returns null for every class, so each find call
        // below falls back to its own always-true filter.
        if (getAuthFilter == null) {
            getAuthFilter = (c) -> null;
        }
        Map<UUID, Set<CustomRoleGrant>> customRoleGrantsByCustomRoleId = new HashMap<>();
        if (identityIds != null) {
            // Identities are filtered first, so the roles they hold can narrow the action query;
            // deleted grants are excluded by passing false.
            Set<CustomRoleGrant> customRoleGrants = findCustomRoleGrants(null, identityIds, false,
                    (Predicate<CustomRoleGrant>) getAuthFilter.apply(CustomRoleGrant.class));
            customRoleGrantsByCustomRoleId = customRoleGrants.stream()
                    .collect(Collectors.groupingBy(CustomRoleGrant::getCustomRoleId, Collectors.toSet()));
        }

        Set<CustomRoleAction> customRoleActions = findCustomRoleActions(
                customRoleGrantsByCustomRoleId.isEmpty() ? null : customRoleGrantsByCustomRoleId.keySet(),
                resourceActionIds, path, false, (Predicate<CustomRoleAction>) getAuthFilter.apply(CustomRoleAction.class));
        Map<UUID, Set<CustomRoleAction>> customRoleActionsByCustomRoleId = customRoleActions.stream()
                .collect(Collectors.groupingBy(CustomRoleAction::getCustomRoleId, Collectors.toSet()));
        // If there is no intersection of user specified identities and resources, there will be missing customRoleGrants, fill those in.
        Set<UUID> customRoleIdsMissingGrants = new HashSet<>(customRoleActionsByCustomRoleId.keySet());
        customRoleIdsMissingGrants.removeAll(customRoleGrantsByCustomRoleId.keySet());
        // This set is non-empty only when actions were not limited by role. With null identityIds,
        // it loads every active grant of each role that has a matching action. With identities
        // that matched no grants, the lookup is still limited to those identities.
        if (!customRoleIdsMissingGrants.isEmpty()) {
            Set<CustomRoleGrant> customRoleGrants = findCustomRoleGrants(
                    customRoleIdsMissingGrants, identityIds,
                    false, (Predicate<CustomRoleGrant>) getAuthFilter.apply(CustomRoleGrant.class));
            for (CustomRoleGrant customRoleGrant : customRoleGrants) {
                // Adds each filled-in grant to its role's set, creating the set the first time the
                // role is seen.
                customRoleGrantsByCustomRoleId.compute(
                        customRoleGrant.getCustomRoleId(),
                        (crId, crgSet) -> {
                            if (crgSet == null) {
                                crgSet = new HashSet<>();
                            }
                            crgSet.add(customRoleGrant);
                            return crgSet;
                        });
            }
        }

        // Each grant carries the privileges of its role's actions that passed the resource action
        // and path filters; a role with none of them carries none.
        return customRoleGrantsByCustomRoleId.values().stream()
                .flatMap(Collection::stream)
                .map((customRoleGrant) -> {
                    // Role grants found through identities whose role had no action passing the
                    // filters still produce a Grant, built from an empty action set.
                    Set<CustomRoleAction> grantActions = customRoleActionsByCustomRoleId.getOrDefault(
                            customRoleGrant.getCustomRoleId(), Collections.emptySet());
                    return toGrant(customRoleGrant, grantActions);
                })
                .collect(Collectors.toSet());
    }

    private io.taltenor.auth.domainv2.grant.Grant toGrant(CustomRoleGrant customRoleGrant, Set<CustomRoleAction> customRoleActions) {
        // Stays null when there are no actions, so such a Grant carries a null privilege map
        // rather than an empty one; Grant.addPrivilege is given the map and returns the one to
        // keep.
        Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> privileges = null;
        for (CustomRoleAction customRoleAction : customRoleActions) {
            privileges = Grant.addPrivilege(customRoleAction.getPath(), customRoleAction.getResourceActionId(), resourceActionResolver, resourceTypeResolver, domainResolver, privileges);
        }
        return new io.taltenor.auth.domainv2.grant.Grant(
                getGrantType(),
                customRoleGrant.getId(),
                customRoleGrant.getCustomRoleId(),
                customRoleGrant.getIdentityId(),
                privileges,
                customRoleGrant.getCreatedBy(),
                customRoleGrant.getCreatedAt(),
                customRoleGrant.getDeletedAt(),
                customRoleGrant.getDeletedBy());
    }

    public Set<CustomRole> findCustomRoles(@Nullable UUID identityId, @Nullable UUID resourceActionId) {
        // Single-id convenience form: a null argument is not filtered on, and only non-deleted
        // grants are considered for the identity check.
        return findCustomRoles(
                identityId == null ? null : Collections.singleton(identityId),
                resourceActionId == null ? null : Collections.singleton(resourceActionId),
                false, null);
    }

    public Set<CustomRole> findCustomRoles(@Nullable Set<UUID> identityIds, @Nullable Set<UUID> resourceActionIds,
                                           @Nullable Boolean isDeleted, @Nullable Predicate<CustomRole> authFilter) {
        // Conditions are combined with and, so every supplied argument narrows the result.
        Predicate<CustomRole> filter = authFilter == null ? (r -> true) : authFilter;
        if (resourceActionIds != null) {
            // Uses the three-argument action lookup, so only non-deleted actions tie a role to a
            // resource action, whatever isDeleted is.
            Set<UUID> customRoleIdsForAction = findCustomRoleActions(null, resourceActionIds, null)
                    .stream()
                    .map(CustomRoleAction::getCustomRoleId)
                    .collect(Collectors.toSet());
            filter = filter.and((cr) -> customRoleIdsForAction.contains(cr.getId()));
        }

        if (identityIds != null) {
            Map<UUID, Boolean> customRoleIdHasActiveIdentityGrant = new HashMap<>();
            // Maps each role id to whether at least one of the identity grants for it has no
            // deletedAt. For example, grants with deletedAt set and null give true, and all
            // deleted grants give false.
            findCustomRoleGrants(null, identityIds, isDeleted, null).forEach(crg ->
                    customRoleIdHasActiveIdentityGrant.compute(crg.getCustomRoleId(), (k, v) -> v == null ? crg.getDeletedAt() == null : v || crg.getDeletedAt() == null));
            // Keeps a role only when it has a matching grant and its "has active grant" flag
            // equals "role not deleted". An active role needs an active grant, and a deleted role
            // is kept only if all its matching grants are deleted.
            filter = filter.and((cr) -> customRoleIdHasActiveIdentityGrant.containsKey(cr.getId()) && customRoleIdHasActiveIdentityGrant.get(cr.getId()).equals(cr.getDeletedAt() == null));
        }
        // isDeleted is passed through as given to the role repository as well.
        return customRoleRepository.find(filter, isDeleted);
    }

    public Optional<CustomRole> getCustomRole(@NotNull UUID id) {
        return customRoleRepository.getById(id);
    }

    public CustomRole createCustomRole(@NotNull String name, @NotNull UUID createdBy) {
        // Ids are generated here with a random UUID; callers supply only the name and creator.
        return customRoleRepository.create(
                CustomRole.Fields.id, UUID.randomUUID(),
                CustomRole.Fields.name, name,
                CustomRole.Fields.createdBy, createdBy);
    }

    @Transactional
    public void deleteCustomRole(CustomRole customRole, @NotNull UUID deletedBy) {
        // Actions and grants are found after the role is marked deleted. Those lookups exclude
        // deleted rows, so only still-active children are deleted, each through its own delete
        // method so action paths are removed too.
        customRoleRepository.delete(customRole, deletedBy);
        findCustomRoleActions(customRole.getId(), null, null)
                .forEach(cra -> deleteCustomRoleAction(cra, deletedBy));
        findCustomRoleGrants(customRole.getId(), null)
                .forEach(crg -> deleteCustomRoleGrant(crg, deletedBy));
    }

    public Set<CustomRoleAction> findCustomRoleActions(@Nullable UUID customRoleId, @Nullable UUID resourceActionId, @Nullable ResourceIdPath path) {
        return findCustomRoleActions(
                customRoleId == null ? null : Collections.singleton(customRoleId),
                resourceActionId == null ? null : Collections.singleton(resourceActionId),
                path,
                false,
                null);
    }

    /**
     * Set-based form: null sets and a null path are not filtered on, and deleted actions are
     * excluded.
     */
    public Set<CustomRoleAction> findCustomRoleActions(@Nullable Set<UUID> customRoleIds, @Nullable Set<UUID> resourceActionIds, @Nullable ResourceIdPath path) {
        return findCustomRoleActions(customRoleIds, resourceActionIds, path, false, null);
    }

    public Set<CustomRoleAction> findCustomRoleActions(@Nullable Set<UUID> customRoleIds, @Nullable Set<UUID> resourceActionIds,
                                                       @Nullable ResourceIdPath path, @Nullable Boolean isDeleted,
                                                       @Nullable Predicate<CustomRoleAction> authFilter) {
        Predicate<CustomRoleAction> filter = authFilter == null ? (cra) -> true : authFilter;
        if (customRoleIds != null) {
            filter = filter.and((cra) -> customRoleIds.contains(cra.getCustomRoleId()));
        }
        if (resourceActionIds != null) {
            filter = filter.and((cra) -> resourceActionIds.contains(cra.getResourceActionId()));
        }
        if (path != null) {
            // Compares the query path and the path already attached to each action by the load
            // hook, via ResourceIdPath.isIdPrefix with the query path first.
            filter = filter.and((cra) -> ResourceIdPath.isIdPrefix(path, cra.getPath()));
        }
        return customRoleActionRepository.find(filter, isDeleted);
    }

    public Optional<CustomRoleAction> getCustomRoleAction(@NotNull UUID id) {
        return customRoleActionRepository.getById(id);
    }

    @Transactional
    public CustomRoleAction createCustomRoleAction(@NotNull UUID customRoleId, @NotNull UUID resourceActionId, @NotNull ResourceIdPath path, @NotNull UUID createdBy) {
        // The bean is created without a path; the path is stored separately below, keyed by the
        // new action id.
        io.taltenor.auth.domainv2.customrole.CustomRoleAction customRoleAction = customRoleActionRepository.create(
                CustomRoleAction.Fields.id, UUID.randomUUID(),
                CustomRoleAction.Fields.customRoleId, customRoleId,
                CustomRoleAction.Fields.resourceActionId, resourceActionId,
                CustomRoleAction.Fields.createdBy, createdBy);
        // Writing the path before returning keeps the action and its ancestry entry in the same
        // transaction.
        resourceAncestryService.storePath(customRoleAction.getId(), path, createdBy);
        // Set directly so the returned bean carries the path without being loaded again through
        // the repository hook.
        customRoleAction.setPath(path);
        return customRoleAction;
    }

    @Transactional
    public void deleteCustomRoleAction(CustomRoleAction customRoleAction, @NotNull UUID deletedBy) {
        // The path entry is removed together with the action so the ancestry store keeps no entry
        // for a deleted action.
        resourceAncestryService.deletePath(customRoleAction.getId(), deletedBy);
        customRoleActionRepository.delete(customRoleAction, deletedBy);
    }

    public Set<CustomRoleGrant> findCustomRoleGrants(@Nullable UUID customRoleId, @Nullable UUID identityId) {
        // Null ids are not filtered on; only non-deleted grants are returned.
        return findCustomRoleGrants(
                customRoleId == null ? null : Collections.singleton(customRoleId),
                identityId == null ? null : Collections.singleton(identityId),
                false, null);
    }

    public Set<CustomRoleGrant> findCustomRoleGrants(@Nullable Set<UUID> customRoleIds, @Nullable Set<UUID> identityIds,
                                                     @Nullable Boolean isDeleted, @Nullable Predicate<CustomRoleGrant> authFilter) {
        // Every supplied set adds an and-condition; a non-null empty set therefore matches
        // nothing.
        Predicate<CustomRoleGrant> filter = authFilter == null ? (r -> true) : authFilter;
        if (customRoleIds != null) {
            filter = filter.and((crg) -> customRoleIds.contains(crg.getCustomRoleId()));
        }
        if (identityIds != null) {
            filter = filter.and((crg) -> identityIds.contains(crg.getIdentityId()));
        }
        return customRoleGrantRepository.find(filter, isDeleted);
    }

    public Optional<CustomRoleGrant> getCustomRoleGrant(@NotNull UUID id) {
        return customRoleGrantRepository.getById(id);
    }

    @Transactional
    public CustomRoleGrant createCustomRoleGrant(@NotNull CustomRole customRole, @NotNull UUID identityId, @NotNull UUID createdBy) {
        // Looks up and locks active grants of this role for this identity within the transaction,
        // so repeated calls return the existing grant instead of adding another.
        Set<CustomRoleGrant> existingCustomRoleGrants = customRoleGrantRepository.selectForUpdate(FlatWhere.all(
                CustomRoleGrant.Fields.identityId, identityId,
                CustomRoleGrant.Fields.customRoleId, customRole.getId(),
                CustomRoleGrant.Fields.deletedAt, Operators.isNull()));
        if (!existingCustomRoleGrants.isEmpty()) {
            // If more than one active grant matches, the one returned is whichever the set's
            // iterator yields first.
            return existingCustomRoleGrants.iterator().next();
        }
        // createdBy of an existing grant is kept; the createdBy argument is used only when a new
        // grant is made.
        return customRoleGrantRepository.create(
                CustomRoleGrant.Fields.id, UUID.randomUUID(),
                CustomRoleGrant.Fields.identityId, identityId,
                CustomRoleGrant.Fields.customRoleId, customRole.getId(),
                CustomRoleGrant.Fields.createdBy, createdBy);
    }

    public void deleteCustomRoleGrant(@NotNull CustomRoleGrant customRoleGrant, @NotNull UUID deletedBy) {
        // Only the grant row is marked deleted; the role and its actions are left untouched.
        customRoleGrantRepository.delete(customRoleGrant, deletedBy);
    }

}
