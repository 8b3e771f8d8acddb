/*
 * Keeps an in-memory authorization model in static maps and answers AuthEntityResolver lookups
 * from them. The create, grant and include methods register domains, resource types, actions,
 * grants and roles under fresh random ids. The lookup methods read those same maps, so an entity
 * is visible to lookups as soon as it is created. Because the maps are static, every instance
 * shares them, and clear() empties all of them at once. buildTokenClaims turns what is registered
 * for one identity into JSON claim strings keyed by TalteNorTokenClaim names.
 */
package io.taltenor.auth.domainv2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.customrole.CustomRoleAction;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.identityresourceaction.IdentityResourceAction;
import io.taltenor.auth.domainv2.publicgrant.PublicGrant;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.auth.domainv2.superuser.SuperUser;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class MockAuthEntityResolver implements AuthEntityResolver {

    /**
     * Generated once when the class loads and written as the creator of every entity this class
     * builds.
     */
    private static final UUID createdById = UUID.randomUUID();

    /**
     * All lookup maps are static, so entities created through one instance are seen by every other
     * instance until clear() runs.
     */
    private static final Map<UUID, ResourceAction> resourceActionsById = new HashMap<>();

    private static final Map<UUID, ResourceType> resourceTypesById = new HashMap<>();
    /**
     * Holds, per resource type id, the same children set handed to that type's constructor;
     * createChildResourceType adds new children to the parent's entry here.
     */
    private static final Map<UUID, Set<ResourceType>> resourceTypeChildrenById = new HashMap<>();
    private static final Map<UUID, Domain> domainsById = new HashMap<>();

    private static final Map<UUID, PublicGrant> publicGrantsById = new HashMap<>();
    private static final Map<UUID, SuperUser> superUsersById = new HashMap<>();
    private static final Map<UUID, IdentityResourceAction> identityResourceActionsById = new HashMap<>();
    private static final Map<UUID, CustomRole> customRolesById = new HashMap<>();
    private static final Map<UUID, StandardRole> standardRolesById = new HashMap<>();
    private static final Map<UUID, StandardRoleType> standardRoleTypesById = new HashMap<>();

    /**
     * Filled only by createCustomRoleAction; a role with no actions has no entry.
     */
    private static final Map<UUID, Set<CustomRoleAction>> customRoleActionsByCustomRoleId = new HashMap<>();

    /**
     * Keyed by standard role type id, not role id, so includeActionInStandardRoleType called on
     * any role of a type changes the set for all roles of that type.
     */
    private static final Map<UUID, Set<ResourceAction>> includedActionsByStandardRoleTypeId = new HashMap<>();

    /**
     * Both grant maps hold only role ids; buildTokenClaims resolves them back through the role
     * maps and drops ids that no longer resolve.
     */
    private static final Map<UUID, Set<UUID>> customRoleGrantsByIdentityId = new HashMap<>();
    private static final Map<UUID, Set<UUID>> standardRoleGrantsByIdentityId = new HashMap<>();

    /**
     * Resets every map but keeps createdById, so entities created afterward carry the same creator
     * id as before.
     */
    public static void clear() {
        resourceActionsById.clear();
        resourceTypesById.clear();
        resourceTypeChildrenById.clear();
        domainsById.clear();
        publicGrantsById.clear();
        superUsersById.clear();
        identityResourceActionsById.clear();
        customRolesById.clear();
        standardRolesById.clear();
        standardRoleTypesById.clear();
        customRoleActionsByCustomRoleId.clear();
        includedActionsByStandardRoleTypeId.clear();
        customRoleGrantsByIdentityId.clear();
        standardRoleGrantsByIdentityId.clear();
    }

    @Override
    public Set<ResourceAction> getAllActions() {
        // Returns a copy, so callers can change the set without touching the stored actions.
        return new HashSet<>(resourceActionsById.values());
    }

    @Override
    public Optional<ResourceAction> getAction(UUID id) {
        return Optional.ofNullable(resourceActionsById.get(id));
    }

    @Override
    public Optional<ResourceAction> getAction(String code, UUID resourceTypeId) {
        // Linear scan over all actions; if two actions share a code and type, which one comes back
        // depends on HashMap iteration order.
        return resourceActionsById.values().stream()
            .filter(a -> a.getResourceTypeId().equals(resourceTypeId))
            .filter(a -> a.getCode().equals(code))
            .findFirst();
    }

    @Override
    public Set<ResourceAction> getIncludedActions(UUID standardRoleTypeId) {
        // Returns the stored set itself when present, so changes made to it alter the resolver's
        // state; an unknown type gives an immutable empty set.
        return includedActionsByStandardRoleTypeId.getOrDefault(standardRoleTypeId, Collections.emptySet());
    }

    @Override
    public Set<ResourceType> getAllResourceTypes() {
        return new HashSet<>(resourceTypesById.values());
    }

    @Override
    public Optional<ResourceType> getResourceType(UUID id) {
        return Optional.ofNullable(resourceTypesById.get(id));
    }

    @Override
    public Optional<ResourceType> getResourceType(String code, UUID domainId) {
        // Matches on both domain id and code, so the same code in two domains resolves to
        // different types.
        return resourceTypesById.values().stream()
            .filter(rt -> rt.getDomainId().equals(domainId))
            .filter(rt -> rt.getCode().equals(code))
            .findFirst();
    }

    @Override
    public Optional<Domain> getDomain(UUID id) {
        return Optional.ofNullable(domainsById.get(id));
    }

    @Override
    public Optional<Domain> getDomain(String code) {
        // Codes are not checked for uniqueness in createDomain, so with duplicates the scan
        // returns whichever domain it meets first.
        return domainsById.values().stream()
            .filter(d -> d.getCode().equals(code))
            .findFirst();
    }

    @Override
    public Optional<PublicGrant> getPublicGrant(UUID id, long minVersion) {
        // minVersion is not consulted by this or the other versioned getters; the stored entity is
        // returned as is.
        return Optional.ofNullable(publicGrantsById.get(id));
    }

    @Override
    public Optional<SuperUser> getSuperUser(UUID id, long minVersion) {
        return Optional.ofNullable(superUsersById.get(id));
    }

    @Override
    public Optional<IdentityResourceAction> getIdentityResourceAction(UUID id, long minVersion) {
        return Optional.ofNullable(identityResourceActionsById.get(id));
    }

    @Override
    public Optional<CustomRole> getCustomRole(UUID id, long minVersion) {
        return Optional.ofNullable(customRolesById.get(id));
    }

    @Override
    public Set<CustomRoleAction> getCustomRoleActions(CustomRole customRole, long minVersion) {
        // Only the role's id is read, so customRole must be non-null; the result is the stored set
        // itself or an immutable empty set.
        Set<CustomRoleAction> results = customRoleActionsByCustomRoleId.get(customRole.getId());
        return results == null ? Collections.emptySet() : results;
    }

    @Override
    public Optional<StandardRole> getStandardRole(UUID id, long minVersion) {
        return Optional.ofNullable(standardRolesById.get(id));
    }

    @Override
    public Set<StandardRole> findStandardRoles(UUID standardRoleTypeId, UUID resourceId) {
        // Starts from a match-all predicate and narrows it; a null argument adds no condition, so
        // two nulls return every standard role.
        Predicate<StandardRole> filter = any -> true;
        if(standardRoleTypeId != null) {
            // Written as standardRoleTypeId.equals(...), so a role with a null type id fails to
            // match instead of throwing.
            filter = filter.and(sr -> standardRoleTypeId.equals(sr.getStandardRoleTypeId()));
        }
        if(resourceId != null) {
            // Only the last path element is compared, so a role whose path holds resourceId in an
            // earlier element does not match.
            filter = filter.and(sr -> resourceId.equals(sr.getPath().getLastPathElement().getResourceId()));
        }

        return standardRolesById.values().stream()
            .filter(filter)
            .collect(Collectors.toSet());
    }

    @Override
    public Optional<StandardRoleType> getStandardRoleType(UUID id, long minVersion) {
        return Optional.ofNullable(standardRoleTypesById.get(id));
    }

    @Override
    public Set<StandardRoleType> getAllStandardRoleTypes() {
        return new HashSet<>(standardRoleTypesById.values());
    }

    /**
     * A candidate type counts as included when its action set is a subset of this type's set, so
     * the type itself is in the result once it has an action. Example: A has {read, update} and B
     * has {read}; for A the result is {A, B}. A type with no actions registered includes none.
     */
    @Override
    public Set<StandardRoleType> getIncludedByStandardRoleTypes(UUID standardRoleTypeId) {
        Set<ResourceAction> actions = includedActionsByStandardRoleTypeId.getOrDefault(standardRoleTypeId, Collections.emptySet());

        Set<UUID> includedStandardRoleTypeIds = new HashSet<>();
        for(Map.Entry<UUID, Set<ResourceAction>> entry : includedActionsByStandardRoleTypeId.entrySet()) {
            UUID candidateStandardRoleTypeId = entry.getKey();
            Set<ResourceAction> candidateActions = entry.getValue();
            // An empty candidate set would always match, but candidates come only from
            // includeActionInStandardRoleType, which never stores an empty set.
            if(actions.containsAll(candidateActions)) {
                includedStandardRoleTypeIds.add(candidateStandardRoleTypeId);
            }
        }
        // A type id that has actions but no StandardRoleType in standardRoleTypesById maps to
        // null, and that null is collected into the result.
        return includedStandardRoleTypeIds.stream()
            .map(standardRoleTypesById::get)
            .collect(Collectors.toSet());
    }

    public Domain createDomain(String code) {
        Domain domain = new Domain(UUID.randomUUID(), code, code, createdById, Instant.now(), Instant.now());
        domainsById.put(domain.getId(), domain);
        return domain;
    }

    public ResourceType createRootResourceType(String code, Domain domain) {
        Set<ResourceType> children = new HashSet<>();
        // A null parent marks the type as root; the children set starts empty and is registered
        // below so createChildResourceType can add to it.
        ResourceType resourceType = new ResourceType(UUID.randomUUID(), domain.getId(), code, code, null, children, createdById, Instant.now(), Instant.now());
        resourceTypesById.put(resourceType.getId(), resourceType);
        resourceTypeChildrenById.put(resourceType.getId(), children);
        return resourceType;
    }

    public ResourceType createChildResourceType(String code, ResourceType parent) {
        Set<ResourceType> children = new HashSet<>();
        ResourceType resourceType = new ResourceType(UUID.randomUUID(), parent.getDomainId(), code, code, parent, children, createdById, Instant.now(), Instant.now());

        resourceTypesById.put(resourceType.getId(), resourceType);
        resourceTypeChildrenById.put(resourceType.getId(), children);
        // The parent must have been created through this class since the last clear(); otherwise
        // get returns null and this line throws NullPointerException.
        resourceTypeChildrenById.get(parent.getId()).add(resourceType);

        return resourceType;
    }

    /**
     * Calling this twice for a type registers a second action under each code, since ids are
     * random and codes are not checked.
     */
    public void createCrudActions(ResourceType... resourceTypes) {
        for(ResourceType resourceType : resourceTypes) {
            createResourceAction("create", resourceType);
            createResourceAction("read", resourceType);
            createResourceAction("update", resourceType);
            createResourceAction("delete", resourceType);
        }
    }

    public ResourceAction createResourceAction(String code, ResourceType resourceType) {
        ResourceAction resourceAction = new ResourceAction(UUID.randomUUID(), resourceType.getId(), code, code, createdById, Instant.now(), Instant.now());
        resourceActionsById.put(resourceAction.getId(), resourceAction);
        return resourceAction;
    }

    public PublicGrant createPublicGrant(ResourceAction action, boolean anonymous) {
        // anonymous decides which public-grant list buildTokenClaims puts the grant in: anonymous
        // ones for a null identity, the others for a known identity.
        PublicGrant publicGrant = new PublicGrant(UUID.randomUUID(), action.getId(), anonymous, createdById, Instant.now(), Instant.now(), null, null);
        publicGrantsById.put(publicGrant.getId(), publicGrant);
        return publicGrant;
    }

    public SuperUser createSuperUser(UUID identityId) {
        // Passes null where the overload below passes the domain id.
        SuperUser superUser = new SuperUser(UUID.randomUUID(), identityId, null, createdById, Instant.now(), Instant.now(), null, null);
        superUsersById.put(superUser.getId(), superUser);
        return superUser;
    }

    public SuperUser createSuperUser(UUID identityId, Domain domain) {
        SuperUser superUser = new SuperUser(UUID.randomUUID(), identityId, domain.getId(), createdById, Instant.now(), Instant.now(), null, null);
        superUsersById.put(superUser.getId(), superUser);
        return superUser;
    }

    public IdentityResourceAction createIdentityResourceAction(UUID identityId, ResourceAction action) {
        // Delegates with a null path, which the overload below treats as no path.
        return createIdentityResourceAction(identityId, action, null);
    }

    public IdentityResourceAction createIdentityResourceAction(UUID identityId, ResourceAction action, ResourceIdPath path) {
        IdentityResourceAction identityResourceAction = new IdentityResourceAction(UUID.randomUUID(), identityId, action.getId(), createdById, Instant.now(), Instant.now(), null, null);

        // The path is applied through the declared setPath method by reflection, not the
        // constructor; any failure, including a missing method, is wrapped in
        // IllegalStateException.
        if(path != null) {
            try {
                Method setMethod = IdentityResourceAction.class.getDeclaredMethod("setPath", ResourceIdPath.class);
                setMethod.setAccessible(true);
                setMethod.invoke(identityResourceAction, path);
            } catch (Exception e) {
                throw new IllegalStateException("Exception while trying to reflectively set the path on a IdentityResourceAction.", e);
            }
        }
        // Registered only after the path is set, so a failed reflection leaves nothing in the map.
        identityResourceActionsById.put(identityResourceAction.getId(), identityResourceAction);
        return identityResourceAction;
    }

    public CustomRole createCustomRole(String name) {
        CustomRole customRole = new CustomRole(UUID.randomUUID(), name, createdById, Instant.now(), Instant.now(), null, null);
        customRolesById.put(customRole.getId(), customRole);
        return customRole;
    }

    public CustomRoleAction createCustomRoleAction(CustomRole customRole, ResourceAction action) {
        CustomRoleAction customRoleAction = new CustomRoleAction(UUID.randomUUID(), customRole.getId(), action.getId(), createdById, Instant.now(), Instant.now(), null, null);
        // compute creates the set on the role's first action and adds to it on later calls.
        customRoleActionsByCustomRoleId.compute(customRole.getId(), (k, v) -> {
            if(v == null) v = new HashSet<>();
            v.add(customRoleAction);
            return v;
        });
        return customRoleAction;
    }

    public StandardRole createStandardRole(UUID typeId) {
        StandardRole standardRole = new StandardRole(UUID.randomUUID(), typeId, createdById, Instant.now(), Instant.now(), null, null);
        standardRolesById.put(standardRole.getId(), standardRole);
        return standardRole;
    }

    /**
     * The path is set the same way as on an identity resource action, through the declared
     * setPath method by reflection.
     */
    public StandardRole createStandardRole(UUID typeId, ResourceIdPath path) {
        // Unlike createIdentityResourceAction, a null path is still passed to setPath, and the
        // role is already registered, so if reflection fails it stays in the map without a path.
        StandardRole standardRole = createStandardRole(typeId);
        try {
            Method setMethod = StandardRole.class.getDeclaredMethod("setPath", ResourceIdPath.class);
            setMethod.setAccessible(true);
            setMethod.invoke(standardRole, path);
        } catch (Exception e) {
            throw new IllegalStateException("Exception while trying to reflectively set the path on a StandardRole.", e);
        }
        return standardRole;
    }

    /**
     * The strategy name selects the AuthorizationStrategy, for example "Admin".
     */
    public StandardRoleType createStandardRoleType(ResourceType resourceType, String authorizationStrategyName) {
        StandardRoleType standardRoleType = new StandardRoleType(UUID.randomUUID(), resourceType.getId(), authorizationStrategyName, createdById, Instant.now(), Instant.now());
        standardRoleTypesById.put(standardRoleType.getId(), standardRoleType);
        return standardRoleType;
    }

    /**
     * Grants the role to the identity, so that buildTokenClaims lists it for that identity.
     */
    public void grantCustomRole(UUID identityId, CustomRole customRole) {
        // Only the role id is stored; granting the same role twice leaves one entry.
        customRoleGrantsByIdentityId.computeIfAbsent(identityId, k -> new HashSet<>()).add(customRole.getId());
    }

    public void grantStandardRole(UUID identityId, StandardRole standardRole) {
        // Same id-only storage as grantCustomRole; buildTokenClaims resolves these ids through
        // getStandardRole.
        standardRoleGrantsByIdentityId.computeIfAbsent(identityId, k -> new HashSet<>()).add(standardRole.getId());
    }

    public void includeActionInStandardRoleType(ResourceAction action, StandardRole standardRole) {
        includedActionsByStandardRoleTypeId.compute(standardRole.getStandardRoleTypeId(), (k, v) -> {
            if(v == null) v = new HashSet<>();
            v.add(action);
            return v;
        });
    }

    /**
     * Each reference carries the grant id and updatedAt in epoch seconds, and any serialization
     * failure surfaces as IllegalStateException. Example: with one anonymous and one non-anonymous
     * public grant, a null identity gets only the anonymous one and a known identity only the
     * other.
     */
    public Map<String, String> buildTokenClaims(ObjectMapper jsonMapper, UUID identityId) {
        Map<String, String> claims = new HashMap<>();

        Set<GrantReference<PublicGrant>> publicGrants = publicGrantsById.values().stream()
            .filter(PublicGrant::isAnonymous)
            .map(g -> new GrantReference<PublicGrant>(g.getId(), g.getUpdatedAt().getEpochSecond()))
            .collect(Collectors.toSet());

        if(identityId != null) {
            // With an identity, this replaces the anonymous list with the grants not marked
            // anonymous, so anonymous grants are absent from this identity's public claim.
            publicGrants = publicGrantsById.values().stream()
                .filter(g -> !g.isAnonymous())
                .map(g -> new GrantReference<PublicGrant>(g.getId(), g.getUpdatedAt().getEpochSecond()))
                .collect(Collectors.toSet());

            // Matched by identity id alone, so super user records with and without a domain are
            // both listed.
            Set<GrantReference<SuperUser>> superUserGrants = superUsersById.values().stream()
                .filter(g -> g.getIdentityId().equals(identityId))
                .map(g -> new GrantReference<SuperUser>(g.getId(), g.getUpdatedAt().getEpochSecond()))
                .collect(Collectors.toSet());

            Set<GrantReference<IdentityResourceAction>> actionGrants = identityResourceActionsById.values().stream()
                .filter(g -> g.getIdentityId().equals(identityId))
                .map(g -> new GrantReference<IdentityResourceAction>(g.getId(), g.getUpdatedAt().getEpochSecond()))
                .collect(Collectors.toSet());

            // Resolves each granted id through getCustomRole and drops ids with no registered
            // role.
            Set<GrantReference<CustomRole>> customGrants = customRoleGrantsByIdentityId.getOrDefault(identityId, Collections.emptySet()).stream()
                .map(i -> getCustomRole(i, 0L).orElse(null))
                .filter(Objects::nonNull)
                .map(g -> new GrantReference<CustomRole>(g.getId(), g.getUpdatedAt().getEpochSecond()))
                .collect(Collectors.toSet());

            Set<GrantReference<StandardRole>> standardGrants = standardRoleGrantsByIdentityId.getOrDefault(identityId, Collections.emptySet()).stream()
                .map(i -> getStandardRole(i, 0L).orElse(null))
                .filter(Objects::nonNull)
                .map(g -> new GrantReference<StandardRole>(g.getId(), g.getUpdatedAt().getEpochSecond()))
                .collect(Collectors.toSet());

            // All five claims are written only when an identity is given; a null identity yields a
            // map holding the public-grants claim alone.
            try {
                claims.put(TalteNorTokenClaim.PublicGrants.getName(), jsonMapper.writeValueAsString(publicGrants));
                claims.put(TalteNorTokenClaim.SuperUserGrants.getName(), jsonMapper.writeValueAsString(superUserGrants));
                claims.put(TalteNorTokenClaim.ActionGrants.getName(), jsonMapper.writeValueAsString(actionGrants));
                claims.put(TalteNorTokenClaim.CustomRoleGrants.getName(), jsonMapper.writeValueAsString(customGrants));
                claims.put(TalteNorTokenClaim.StandardRoleGrants.getName(), jsonMapper.writeValueAsString(standardGrants));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Claim serialization to json failed.", e);
            }
        }

        try {
            // Runs in both cases; with an identity it writes the same publicGrants value again
            // under the same key.
            claims.put(TalteNorTokenClaim.PublicGrants.getName(), jsonMapper.writeValueAsString(publicGrants));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Claim serialization to json failed.", e);
        }

        return claims;
    }
}
