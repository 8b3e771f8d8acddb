/*
 * Keeps super users, each an identity with an optional domain, in a mark-delete in-memory
 * repository, and turns them into grants as a GrantSource. findGrants groups every resource action
 * by its resource type's domain and selects non-deleted super users. A super user with no domain
 * gets every domain's privileges; one with a domain gets that domain's privileges, all rooted at
 * the domain's empty path. Domain, resource type and action lookups go through the injected
 * functions and supplier. createSuperUser locks matching active rows within a transaction and
 * returns an existing one instead of adding a duplicate.
 */
package io.taltenor.auth.domainv2.superuser;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.grant.Grant;
import io.taltenor.auth.domainv2.grant.GrantSource;
import io.taltenor.auth.domainv2.grant.GrantType;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.InMemoryMarkDeleteBeanRepository;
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
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SuperUserService implements GrantSource {

    private final InMemoryMarkDeleteBeanRepository<SuperUser, UUID> superUserRepository;
    private final Function<UUID, Domain> domainResolver;
    private final Function<UUID, ResourceType> resourceTypeResolver;
    private final Function<UUID, ResourceAction> resourceActionResolver;
    private final Supplier<Collection<ResourceAction>> allResourceActions;

    @Autowired
    public SuperUserService(
        InMemoryMarkDeleteBeanRepository.Factory factory,
        Function<UUID, Domain> domainResolver,
        Function<UUID, ResourceType> resourceTypeResolver,
        Function<UUID, ResourceAction> resourceActionResolver,
        Supplier<Collection<ResourceAction>> allResourceActions
    ) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        this.superUserRepository = factory.create(SuperUser.class);
        this.domainResolver = domainResolver;
        this.resourceTypeResolver = resourceTypeResolver;
        this.resourceActionResolver = resourceActionResolver;
        this.allResourceActions = allResourceActions;
    }

    @Override
    public GrantType getGrantType() {
        return GrantType.SuperUser;
    }

    @Override
    public Set<Grant> findGrants(
        @Nullable Set<UUID> identityIds,
        @Nullable Set<UUID> resourceActionIds,
        @Nullable ResourceIdPath path,
        @Nullable Function<Class<?>, Predicate<?>> getAuthFilter
    ) {
        // With no filter source, every class maps to null, which findSuperUsers treats as no auth
        // filter.
        if (getAuthFilter == null) {
            getAuthFilter = (c -> null);
        }

        // domainIds stays null, meaning any domain, when no action ids are given. Otherwise it
        // collects the domain of each requested action.
        Set<UUID> domainIds = resourceActionIds == null ? null : new HashSet<>();
        Map<UUID, Set<UUID>> resourceActionIdsByDomainId = new HashMap<>();
        for (var action : allResourceActions.get()) {
            var actionId = action.getId();
            // The resource type is resolved for every action, not only the requested ones, so each
            // action's resource type must resolve.
            var domainId = resourceTypeResolver.apply(action.getResourceTypeId()).getDomainId();
            resourceActionIdsByDomainId.computeIfAbsent(domainId, k -> new HashSet<>()).add(actionId);
            if (resourceActionIds != null && resourceActionIds.contains(actionId)) {
                domainIds.add(domainId);
            } 
        }
        // Super users without a domain cover every domain.
        if (domainIds != null) {
            // A HashSet accepts null, so the membership test in findSuperUsers also matches super
            // users whose domain is null.
            domainIds.add(null);
        }

        // Boolean.FALSE selects only super users that are not deleted.
        var superUsers = findSuperUsers(
            identityIds,
            domainIds,
            Boolean.FALSE,
            (Predicate<SuperUser>) getAuthFilter.apply(SuperUser.class)
        );

        Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> allPrivileges = new HashMap<>();
        Map<UUID, Map<String, Map<String, Map<String, Set<ResourceIdPath>>>>> privilegesByDomainId = new HashMap<>();
        for (var entry : resourceActionIdsByDomainId.entrySet()) {
            var domainId = entry.getKey();
            // Rooting privileges at the empty path of the domain gives each action over the whole
            // domain.
            var emptyPath = ResourceIdPath.empty(domainId);
            Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> domainPrivileges = new HashMap<>();
            for (var actionId : entry.getValue()) {
                // addPrivilege returns the map to continue with, so the result is reassigned on
                // every iteration.
                domainPrivileges = Grant.addPrivilege(
                    emptyPath,
                    actionId,
                    resourceActionResolver,
                    resourceTypeResolver,
                    domainResolver,
                    domainPrivileges
                );
            }
            // allPrivileges merges each domain's map by its outer key; it is used for super users
            // with no domain.
            allPrivileges.putAll(domainPrivileges);
            privilegesByDomainId.put(domainId, domainPrivileges);
        }

        Set<Grant> results = new HashSet<>();
        for (var su : superUsers) {
            // If no action belongs to the super user's domain, that domain has no entry here and
            // the grant receives null privileges.
            var privileges = su.getDomainId() == null ? allPrivileges : privilegesByDomainId.get(su.getDomainId());
            // The super user's id is used as both the grant id and its source id.
            results.add(
                new Grant(
                    getGrantType(),
                    su.getId(),
                    su.getId(),
                    su.getIdentityId(),
                    privileges,
                    su.getCreatedBy(),
                    su.getCreatedAt(),
                    su.getDeletedAt(),
                    su.getDeletedBy()
                )
            );
        }
        return results;
    }

    /**
     * The Supplier lets callers tell a null supplier, meaning any domain, apart from a supplier
     * that returns null, meaning only super users with no domain.
     */
    public Set<SuperUser> findSuperUsers(@Nullable UUID identityId, @Nullable Supplier<UUID> domainId) {
        return findSuperUsers(
            identityId == null ? null : Collections.singleton(identityId),
            domainId == null ? null: Collections.singleton(domainId.get()),
            Boolean.FALSE,
            null
        );
    }

    public Set<SuperUser> findSuperUsers(@Nullable Set<UUID> identityIds, @Nullable Set<UUID> domainIds) {
        return findSuperUsers(
            identityIds,
            domainIds,
            Boolean.FALSE,
            null
        );
    }

    public Set<SuperUser> findSuperUsers(
        @Nullable Set<UUID> identityIds,
        @Nullable Set<UUID> domainIds,
        @Nullable Boolean isDeleted,
        @Nullable Predicate<SuperUser> authFilter
    ) {
        // Same composition as for role types: each null argument adds no condition, and an empty
        // set matches nothing.
        var filter = authFilter == null ? ((Predicate<SuperUser>)(r -> true)) : authFilter;
        if (identityIds != null) {
            filter = filter.and(su -> identityIds.contains(su.getIdentityId()));
        }
        if (domainIds != null) {
            filter = filter.and(su -> domainIds.contains(su.getDomainId()));
        }
        return superUserRepository.find(filter, isDeleted);
    }

    public Map<UUID, SuperUser> getAll() {
        return superUserRepository.getAllAsIdMap();
    }

    public Optional<SuperUser> getSuperUser(@NotNull UUID id) {
        return superUserRepository.getById(id);
    }

    /**
     * The transaction keeps the row locks from selectForUpdate in place until the create below has
     * run.
     */
    @Transactional
    public SuperUser createSuperUser(@NotNull UUID identityId, @Nullable UUID domainId, @NotNull UUID createdBy) {
        // Reuse an active super user for the same identity and domain, locking the rows found.
        Set<SuperUser> existingSuperUsers = superUserRepository.selectForUpdate(
            FlatWhere.all(
                "identityId", identityId,
                "domainId", (Supplier<UUID>) () -> domainId,
                "deletedAt", Operators.isNull()
            )
        );
        // When several active matches exist, the first one from the iterator is returned.
        return existingSuperUsers.isEmpty() ? 
            superUserRepository.create(
                "id", UUID.randomUUID(),
                "identityId", identityId,
                "domainId", domainId,
                "createdBy", createdBy
            ) :
            existingSuperUsers.iterator().next();
    }

    /**
     * Deletion goes through the mark-delete repository with deletedBy. The find overloads here
     * pass Boolean.FALSE for isDeleted when selecting super users.
     */
    public void deleteSuperUser(SuperUser superUser, @NotNull UUID deletedBy) {
        superUserRepository.delete(superUser, deletedBy);
    }
}
