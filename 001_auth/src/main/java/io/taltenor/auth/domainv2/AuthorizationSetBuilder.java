/*
 * Builds an AuthorizationSet by resolving grant records through an AuthEntityResolver and
 * inserting one entry per resource action, each with its domain, resource type and path. Every
 * with* method loads the grant at a minimum version, walks action to resource type to domain, and
 * then inserts. Standard role grants can add more entries: when the static
 * computeIncludedAuthorizations flag is on and the grant is an auth role over a standard role, the
 * roles it covers are computed and their paths inserted too. The auth-domain entities those steps
 * read live in static fields, shared by all builders and filled once by initStatic. build() may be
 * called once and returns the accumulated set itself.
 */
package io.taltenor.auth.domainv2;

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

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.Nullable;

@Slf4j
public class AuthorizationSetBuilder {

    /**
     * Static, so it affects every builder in the JVM. Lombok generates a static setter for it.
     * With the default false, a standard role grant inserts only the actions of its own type at
     * its own path.
     */
    @Setter
    private static boolean computeIncludedAuthorizations = false;

    /**
     * Holds the ids of the four auth standard role types found in initStatic. isAuthStandardRole
     * tests membership here.
     */
    private static final Set<UUID> AUTH_STANDARD_ROLE_TYPE_IDS = new HashSet<>();
    /**
     * This field, the resource types and the actions below are resolved by fixed codes in the auth
     * domain. If any code is missing, initStatic throws IllegalStateException, so every such code
     * must exist before a standard role grant can be built.
     */
    private static Domain AUTH_DOMAIN;
    private static ResourceType CUSTOM_ROLE_RESOURCE_TYPE;
    private static ResourceType STANDARD_ROLE_TYPE_RESOURCE_TYPE;
    private static ResourceType STANDARD_ROLE_RESOURCE_TYPE;
    private static ResourceType STANDARD_ROLE_GRANT_RESOURCE_TYPE;
    private static ResourceAction READ_STANDARD_ROLE_TYPE_ACTION;
    private static ResourceAction READ_STANDARD_ROLE_ACTION;
    private static ResourceAction READ_STANDARD_ROLE_GRANT_ACTION;
    private static ResourceAction CREATE_STANDARD_ROLE_ACTION;
    private static ResourceAction CREATE_STANDARD_ROLE_GRANT_ACTION;
    private static ResourceAction DELETE_STANDARD_ROLE_GRANT_ACTION;
    /**
     * The admin and read-only strategy role types, one pair whose resource type is standard-role
     * and one pair whose resource type is custom-role. The predicates and getIncludedStandardRoles
     * compare role type ids against these.
     */
    private static StandardRoleType AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE;
    private static StandardRoleType AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE;
    private static StandardRoleType AUTH_ADMIN_OF_CUSTOM_ROLE_STANDARD_ROLE_TYPE;
    private static StandardRoleType AUTH_READONLY_OF_CUSTOM_ROLE_STANDARD_ROLE_TYPE;

    /**
     * Wraps the caller's resolver so that any single-entity lookup that finds nothing throws
     * IllegalStateException instead of returning an empty Optional.
     */
    private final NoOptionalsResolver authEntityResolver;
    /**
     * Owned by this builder. Every with* call inserts into it, and build() hands out this same
     * instance.
     */
    private final AuthorizationSet authorizationSet = new AuthorizationSet();
    private boolean built = false;

    /**
     * Resolution order matters: the domain id is needed for the resource types, and the resource
     * type ids are needed for the actions and role types. Being an instance method, it resolves
     * through this builder's resolver, but the results are kept for all builders.
     */
    private final void initStatic() {
        // The set doubles as the "already initialised" flag and is filled only after every lookup
        // has succeeded. If any lookup throws, it stays empty and the next call retries the whole
        // block. Only withStandardRoleGrant calls this, and the helper predicates and
        // getIncludedStandardRoles read the static fields it sets. The class lock makes a builder on
        // another thread wait for a running initialisation and then see every field it set.
        synchronized (AuthorizationSetBuilder.class) {
            if (AUTH_STANDARD_ROLE_TYPE_IDS.isEmpty()) {
                // Throws IllegalStateException naming the code if the domain does not exist.
                AUTH_DOMAIN = authEntityResolver.getDomain("io.taltenor.auth");
                UUID domainId = AUTH_DOMAIN.getId();
                CUSTOM_ROLE_RESOURCE_TYPE = authEntityResolver.getResourceType("custom-role", domainId);
                STANDARD_ROLE_TYPE_RESOURCE_TYPE = authEntityResolver.getResourceType("standard-role-type", domainId);
                STANDARD_ROLE_RESOURCE_TYPE = authEntityResolver.getResourceType("standard-role", domainId);
                STANDARD_ROLE_GRANT_RESOURCE_TYPE = authEntityResolver.getResourceType("standard-role-grant", domainId);

                READ_STANDARD_ROLE_TYPE_ACTION = authEntityResolver.getAction("read", STANDARD_ROLE_TYPE_RESOURCE_TYPE.getId());
                READ_STANDARD_ROLE_ACTION = authEntityResolver.getAction("read", STANDARD_ROLE_RESOURCE_TYPE.getId());
                READ_STANDARD_ROLE_GRANT_ACTION = authEntityResolver.getAction("read", STANDARD_ROLE_GRANT_RESOURCE_TYPE.getId());
                CREATE_STANDARD_ROLE_ACTION = authEntityResolver.getAction("create", STANDARD_ROLE_RESOURCE_TYPE.getId());
                CREATE_STANDARD_ROLE_GRANT_ACTION = authEntityResolver.getAction("create", STANDARD_ROLE_GRANT_RESOURCE_TYPE.getId());
                DELETE_STANDARD_ROLE_GRANT_ACTION = authEntityResolver.getAction("delete", STANDARD_ROLE_GRANT_RESOURCE_TYPE.getId());

                // If several role types match both filters, findAny keeps an arbitrary one. If
                // none matches, orElseThrow raises an IllegalStateException with no message. Each
                // of the four lookups fetches the full list of role types again.
                AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE = authEntityResolver.getAllStandardRoleTypes()
                        .stream()
                        .filter(srt -> AuthorizationStrategy.ADMIN.equals(srt.getAuthorizationStrategyName()))
                        .filter(srt -> STANDARD_ROLE_RESOURCE_TYPE.getId().equals(srt.getResourceTypeId()))
                        .findAny()
                        .orElseThrow(IllegalStateException::new);
                AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE = authEntityResolver.getAllStandardRoleTypes()
                        .stream()
                        .filter(srt -> AuthorizationStrategy.READ_ONLY.equals(srt.getAuthorizationStrategyName()))
                        .filter(srt -> STANDARD_ROLE_RESOURCE_TYPE.getId().equals(srt.getResourceTypeId()))
                        .findAny()
                        .orElseThrow(IllegalStateException::new);
                AUTH_ADMIN_OF_CUSTOM_ROLE_STANDARD_ROLE_TYPE = authEntityResolver.getAllStandardRoleTypes()
                        .stream()
                        .filter(srt -> AuthorizationStrategy.ADMIN.equals(srt.getAuthorizationStrategyName()))
                        .filter(srt -> CUSTOM_ROLE_RESOURCE_TYPE.getId().equals(srt.getResourceTypeId()))
                        .findAny()
                        .orElseThrow(IllegalStateException::new);
                AUTH_READONLY_OF_CUSTOM_ROLE_STANDARD_ROLE_TYPE = authEntityResolver.getAllStandardRoleTypes()
                        .stream()
                        .filter(srt -> AuthorizationStrategy.READ_ONLY.equals(srt.getAuthorizationStrategyName()))
                        .filter(srt -> CUSTOM_ROLE_RESOURCE_TYPE.getId().equals(srt.getResourceTypeId()))
                        .findAny()
                        .orElseThrow(IllegalStateException::new);

                // Filled only after all four role types are found, so a non-empty set means every
                // static field above is set.
                AUTH_STANDARD_ROLE_TYPE_IDS.add(AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId());
                AUTH_STANDARD_ROLE_TYPE_IDS.add(AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId());
                AUTH_STANDARD_ROLE_TYPE_IDS.add(AUTH_ADMIN_OF_CUSTOM_ROLE_STANDARD_ROLE_TYPE.getId());
                AUTH_STANDARD_ROLE_TYPE_IDS.add(AUTH_READONLY_OF_CUSTOM_ROLE_STANDARD_ROLE_TYPE.getId());
            }
        }
    }

    /**
     * Only wraps the resolver. No lookups run until a with* method is called.
     */
    public AuthorizationSetBuilder(AuthEntityResolver authEntityResolver) {
        this.authEntityResolver = new NoOptionalsResolver(authEntityResolver);
    }

    /**
     * Each lookup in the chain throws if its entity is missing. Because insert comes last, a
     * failed call adds nothing. The grant's own path is used unchanged.
     */
    public AuthorizationSetBuilder withPublicGrant(UUID grantId, long minVersion) {
        PublicGrant grant = authEntityResolver.getPublicGrant(grantId, minVersion);
        ResourceAction resourceAction = authEntityResolver.getAction(grant.getResourceActionId());
        ResourceType resourceType = authEntityResolver.getResourceType(resourceAction.getResourceTypeId());
        Domain domain = authEntityResolver.getDomain(resourceType.getDomainId());
        authorizationSet.insert(grant, domain, resourceType, resourceAction, grant.getPath());
        return this;
    }

    /**
     * Grants every known action, or only the actions of one domain when the super user has a
     * domain id. Each action is inserted with an empty path for that action's domain rather than
     * any path taken from the grant.
     */
    public AuthorizationSetBuilder withSuperUserGrant(UUID grantId, long minVersion) {
        SuperUser grant = authEntityResolver.getSuperUser(grantId, minVersion);
        Set<ResourceAction> actions = authEntityResolver.getAllActions();
        if (grant.getDomainId() != null) {
            // Collects the ids of the resource types in the grant's domain. For example, with
            // types T1 and T2 in domain D, an action on T3 from another domain is dropped by the
            // removeIf below.
            Set<UUID> resourceTypeIdsInDomain = authEntityResolver.getAllResourceTypes()
                    .stream()
                    .filter(rt -> grant.getDomainId().equals(rt.getDomainId()))
                    .map(ResourceType::getId)
                    .collect(Collectors.toSet());
            actions.removeIf(a -> !resourceTypeIdsInDomain.contains(a.getResourceTypeId()));
        }
        for (ResourceAction action : actions) {
            ResourceType resourceType = authEntityResolver.getResourceType(action.getResourceTypeId());
            Domain domain = authEntityResolver.getDomain(resourceType.getDomainId());
            authorizationSet.insert(grant, domain, resourceType, action, ResourceIdPath.empty(domain.getId()));
        }
        return this;
    }

    /**
     * Follows the same chain as withPublicGrant but for a grant tied to an identity. It inserts
     * one entry at the grant's path.
     */
    public AuthorizationSetBuilder withActionGrant(UUID grantId, long minVersion) {
        IdentityResourceAction grant = authEntityResolver.getIdentityResourceAction(grantId, minVersion);
        ResourceAction resourceAction = authEntityResolver.getAction(grant.getResourceActionId());
        ResourceType resourceType = authEntityResolver.getResourceType(resourceAction.getResourceTypeId());
        Domain domain = authEntityResolver.getDomain(resourceType.getDomainId());
        authorizationSet.insert(grant, domain, resourceType, resourceAction, grant.getPath());
        return this;
    }

    /**
     * A custom role inserts one entry per custom role action, using that action's own path rather
     * than a path on the role. The same minVersion applies to the role and its actions. A role
     * with no actions inserts nothing.
     */
    public AuthorizationSetBuilder withCustomRoleGrant(UUID grantId, long minVersion) {
        CustomRole grant = authEntityResolver.getCustomRole(grantId, minVersion);
        for (CustomRoleAction customRoleAction : authEntityResolver.getCustomRoleActions(grant, minVersion)) {
            ResourceAction resourceAction = authEntityResolver.getAction(customRoleAction.getResourceActionId());
            ResourceType resourceType = authEntityResolver.getResourceType(resourceAction.getResourceTypeId());
            Domain domain = authEntityResolver.getDomain(resourceType.getDomainId());
            authorizationSet.insert(grant, domain, resourceType, resourceAction, customRoleAction.getPath());
        }
        return this;
    }

    public AuthorizationSetBuilder withStandardRoleGrant(UUID grantId, long minVersion) {
        // Must come first: the predicates and getIncludedStandardRoles dereference the static role
        // types, which are null until initialisation succeeds.
        initStatic();
        StandardRole grant = authEntityResolver.getStandardRole(grantId, minVersion);
        // Finds the grant's role type among all role types. If the type id is unknown,
        // IllegalStateException is thrown before anything is inserted.
        StandardRoleType standardRoleType = authEntityResolver.getAllStandardRoleTypes()
                .stream()
                .filter(srt -> srt.getId().equals(grant.getStandardRoleTypeId()))
                .findFirst()
                .orElseThrow(IllegalStateException::new);

        log.trace("Building AuthorizationSet for Standard Role {}", grant);

        // Immutable empty defaults. When the flag is off, or the grant is not an auth role over a
        // standard role, the extra inserts below iterate nothing.
        Set<ResourceIdPath> includedPaths = Collections.emptySet();
        Set<StandardRoleType> includedSRTs = Collections.emptySet();
        if (computeIncludedAuthorizations && isAuthStandardRoleAndTargetingStandardRole(grant)) {
            log.trace("Standard Role {} is an Auth Standard Role (over another Standard Role).  Building inclusion map...", grant.getId());
            includedPaths = new HashSet<>();
            includedSRTs = new HashSet<>();
            // Flattens the map: the keys become the included role types, and the union of all
            // value sets becomes the included paths.
            Map<StandardRoleType, Set<ResourceIdPath>> includedPathsByType = getIncludedStandardRoles(grant);
            log.trace("Standard Role {} has an inclusion map with {} entries.  Accumulating those entries...", grant.getId(), includedPathsByType.size());
            for (Map.Entry<StandardRoleType, Set<ResourceIdPath>> entry : includedPathsByType.entrySet()) {
                includedSRTs.add(entry.getKey());
                includedPaths.addAll(entry.getValue());
            }
            log.trace("Standard Role id {} includes paths to existing Standard Roles: {}", grant.getId(), includedPaths);
            log.trace("Standard Role id {} includes Standard Role Types: {}", grant.getId(), includedSRTs);
        }
        // Effectively final copies, required because the lambdas below capture them.
        final Set<ResourceIdPath> finalIncludedPaths = includedPaths;
        final Set<StandardRoleType> finalIncludedSRTs = includedSRTs;

        for (ResourceAction resourceAction : authEntityResolver.getIncludedActions(grant.getStandardRoleTypeId())) {
            ResourceType resourceType = authEntityResolver.getResourceType(resourceAction.getResourceTypeId());
            Domain domain = authEntityResolver.getDomain(resourceType.getDomainId());
            // Each action of the role's type is inserted at the grant's path cut by trimToSize to
            // the action's resource type depth plus one, for example trimToSize(3) for a type of
            // depth 2.
            authorizationSet.insert(grant, standardRoleType, domain, resourceType, resourceAction, grant.getPath().trimToSize(resourceType.getDepth() + 1));
            if (computeIncludedAuthorizations) {
                // Gives the grant the same action over each included role path, cut to the same
                // size as the grant's own path above.
                finalIncludedPaths.forEach(includedStandardRolePath -> authorizationSet.insert(grant, standardRoleType, domain, resourceType, resourceAction, includedStandardRolePath.trimToSize(resourceType.getDepth() + 1)));
            }
        }
        if (computeIncludedAuthorizations && isAuthStandardRoleAndTargetingStandardRole(grant)) {
            // For each included role type, grants read on that standard-role-type entity. Admin
            // grants also get create on standard roles under that type's path. Only the admin type
            // over standard roles reaches the inner branch, since this block already requires the
            // grant to target a standard role.
            finalIncludedSRTs.forEach(srt -> authorizationSet.insert(grant, standardRoleType, AUTH_DOMAIN, STANDARD_ROLE_TYPE_RESOURCE_TYPE, READ_STANDARD_ROLE_TYPE_ACTION, ResourceIdPath.to(STANDARD_ROLE_TYPE_RESOURCE_TYPE, srt.getId()).build()));
            if (computeIncludedAuthorizations && isAuthStandardRoleAndAdminType(grant)) {
                finalIncludedSRTs.forEach(srt -> authorizationSet.insert(grant, standardRoleType, AUTH_DOMAIN, STANDARD_ROLE_RESOURCE_TYPE, CREATE_STANDARD_ROLE_ACTION, ResourceIdPath.to(STANDARD_ROLE_TYPE_RESOURCE_TYPE, srt.getId()).build()));
            }
        }

        return this;
    }

    /*
    Given a Standard Role grant that is itself an Auth Standard Role (over another regular standard role),
    computes the paths of the Standard Roles it includes, keyed by Standard Role Type.
     */
    private Map<StandardRoleType, Set<ResourceIdPath>> getIncludedStandardRoles(StandardRole authGrant) {
        // A deleted auth role contributes no inclusions, so the caller adds no extra entries.
        if (authGrant.getDeletedAt() != null){
            log.trace("Auth standard role id {} is marked deleted, and therefore has no included permission grants.", authGrant.getId());
            return Collections.emptyMap();
        }

        log.trace("Computing standard role inclusions for the regular standard role that auth standard role id {} grants permission to manage.", authGrant.getId());

        ResourceIdPath authGrantPath = authGrant.getPath();
        // The last element of the auth role's path names the standard role it manages. It is
        // loaded at version 0, and the wrapper throws if that role does not exist.
        StandardRole targetStandardRole = authEntityResolver.getStandardRole(authGrantPath.getLastPathElement().getResourceId(), 0L);

        log.trace("Auth grant standard role id {} is 'over' the regular standard role {}", authGrant.getId(), targetStandardRole);

        if (targetStandardRole == null) {
            return Collections.emptyMap();
        }

        // A deleted target role also yields no inclusions.
        if (targetStandardRole.getDeletedAt() != null) {
            log.trace("The regular standard role id {} is marked deleted, and therefore the auth standard role id {} over it has no include grants.", targetStandardRole.getId(), authGrant.getId());
            return Collections.emptyMap();
        }

        // Role types are keyed by id. Collectors.toMap throws IllegalStateException if the
        // resolver returns two types with the same id.
        Map<UUID, StandardRoleType> includedSRTs = authEntityResolver.getIncludedByStandardRoleTypes(targetStandardRole.getStandardRoleTypeId())
                .stream()
                .collect(Collectors.toMap(StandardRoleType::getId, Function.identity()));

        // Drops the target's own type, so only the other types related to it are searched for
        // roles.
        includedSRTs.remove(targetStandardRole.getStandardRoleTypeId());

        log.trace("regular standard role id {} of type id {} includes {} other standard role types: {}", targetStandardRole.getId(), targetStandardRole.getStandardRoleTypeId(), includedSRTs.size(), includedSRTs);

        ResourceIdPath targetPath = targetStandardRole.getPath();

        Map<StandardRoleType, Set<ResourceIdPath>> results = new HashMap<>();

        // Shared across all included types and filled in the first loop, then used to look up auth
        // roles over each included role.
        Set<StandardRole> includedStandardRoles = new HashSet<>();
        for (StandardRoleType includedSRT : includedSRTs.values()) {
            log.trace("processing included standard role type {}", includedSRT);

            Set<ResourceIdPath> pathsOfIncludedStandardRoles = new HashSet<>();
            // Stored before filling, so a type with no matching roles still appears as a key with
            // an empty set.
            results.put(includedSRT, pathsOfIncludedStandardRoles);

            // A null resource id searches every role of this type regardless of which resource it
            // is on.
            Set<StandardRole> candidateStandardRoles = authEntityResolver.findStandardRoles(includedSRT.getId(), null);
            log.trace("processing {} candidate standard roles of the current standard role type {} ...", candidateStandardRoles.size(), includedSRT.getId());

            for (StandardRole candidateStandardRole : candidateStandardRoles) {
                ResourceIdPath candidatePath = candidateStandardRole.getPath();
                // A candidate is kept when the target path is no longer than the candidate's and
                // isIdPrefix holds. For example, a target of size 3 and a candidate of size 2 are
                // rejected by the size test alone.
                if (targetPath.getSize() <= candidatePath.getSize() && ResourceIdPath.isIdPrefix(targetPath, candidatePath)) {
                    includedStandardRoles.add(candidateStandardRole);
                    // Included roles are recorded as a path to the standard role under its
                    // standard-role-type parent. The same path shape is used for the auth roles
                    // and the grant itself below.
                    pathsOfIncludedStandardRoles.add(ResourceIdPath.to(STANDARD_ROLE_RESOURCE_TYPE, candidateStandardRole.getId()).withParent(STANDARD_ROLE_TYPE_RESOURCE_TYPE, candidateStandardRole.getStandardRoleTypeId()).build());
                }
            }
        }

        log.trace("in-flight results size (standard role inclusions) is {}.  Processing {} included standard roles ...", results.size(), includedStandardRoles.size());

        for (StandardRole includedStandardRole : includedStandardRoles) {
            // computeIfAbsent adds the admin key even when no auth admin roles are found, so both
            // auth types become keys once any included role exists.
            Set<ResourceIdPath> pathsOfIncludedAuthAdminStandardRoles = results.computeIfAbsent(AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE, k -> new HashSet<>());
            // Finds auth admin roles whose resource is the included role, that is, the roles
            // managing it.
            Set<StandardRole> authAdminSRs = authEntityResolver.findStandardRoles(AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId(), includedStandardRole.getId());
            authAdminSRs
                    .stream()
                    .forEach(includedAuthStandardRole ->
                            pathsOfIncludedAuthAdminStandardRoles.add(ResourceIdPath.to(STANDARD_ROLE_RESOURCE_TYPE, includedAuthStandardRole.getId()).withParent(STANDARD_ROLE_TYPE_RESOURCE_TYPE, includedAuthStandardRole.getStandardRoleTypeId()).build()));
            log.trace("auth-admin SRs, size {}, processed for included standard role {}", authAdminSRs.size(), includedStandardRole.getId());

            Set<ResourceIdPath> pathsOfIncludedAuthReadOnlyStandardRoles = results.computeIfAbsent(AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE, k -> new HashSet<>());
            // Same search for read-only auth roles over the included role.
            Set<StandardRole> authReadOnlySRs = authEntityResolver.findStandardRoles(AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId(), includedStandardRole.getId());
            authReadOnlySRs
                    .stream()
                    .forEach(includedAuthStandardRole ->
                            pathsOfIncludedAuthReadOnlyStandardRoles.add(ResourceIdPath.to(STANDARD_ROLE_RESOURCE_TYPE, includedAuthStandardRole.getId()).withParent(STANDARD_ROLE_TYPE_RESOURCE_TYPE, includedAuthStandardRole.getStandardRoleTypeId()).build()));
            log.trace("auth-read-only SRs, size {}, processed for included standard role {}", authReadOnlySRs.size(), includedStandardRole.getId());
        }

        log.trace("in-flight results size (standard role inclusions) is now {}.", results.size());

        // Any grant whose type is not the admin type over standard roles is treated as the
        // read-only one. Callers only pass grants that target standard roles, so no other type
        // arrives here.
        StandardRoleType authGrantType = authGrant.getStandardRoleTypeId().equals(AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId())
                ? AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE
                : AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE;

        // Adds the grant's own role path under its type, creating the set when no earlier step
        // did.
        results.compute(authGrantType, (k, v) -> {
            if (v == null) {
                v = new HashSet<>();
            }
            v.add(ResourceIdPath.to(STANDARD_ROLE_RESOURCE_TYPE, authGrant.getId()).withParent(STANDARD_ROLE_TYPE_RESOURCE_TYPE, authGrant.getStandardRoleTypeId()).build());
            return v;
        });

        StandardRoleType otherAuthType = authGrant.getStandardRoleTypeId().equals(AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId())
                ? AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE
                : AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE;
        // Ensures the other auth type is also a key, possibly with an empty set, so the caller
        // inserts type-level entries for both auth types whenever it reaches this point.
        results.compute(otherAuthType, (k, v) -> {
            if (v == null) {
                v = new HashSet<>();
            }
            return v;
        });

        log.trace("final results size (standard role inclusions) is {}.", results.size());

        return results;
    }

    /**
     * True only for the four auth role types. A role without a type id is never an auth role.
     */
    private boolean isAuthStandardRole(StandardRole standardRole) {
        UUID standardRoleTypeId = standardRole.getStandardRoleTypeId();
        return standardRoleTypeId != null && AUTH_STANDARD_ROLE_TYPE_IDS.contains(standardRoleTypeId);
    }

    /**
     * Matches the admin type over standard roles or the admin type over custom roles. A null type
     * id gives false.
     */
    private boolean isAuthStandardRoleAndAdminType(StandardRole authStandardRole) {
        UUID standardRoleTypeId = authStandardRole.getStandardRoleTypeId();
        return standardRoleTypeId != null && (standardRoleTypeId.equals(AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId()) || standardRoleTypeId.equals(AUTH_ADMIN_OF_CUSTOM_ROLE_STANDARD_ROLE_TYPE.getId()));
    }

    /**
     * Matches either auth type whose resource type is standard-role, not the custom-role ones.
     */
    private boolean isAuthStandardRoleAndTargetingStandardRole(StandardRole authStandardRole) {
        UUID standardRoleTypeId = authStandardRole.getStandardRoleTypeId();
        return standardRoleTypeId != null && (standardRoleTypeId.equals(AUTH_ADMIN_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId()) || standardRoleTypeId.equals(AUTH_READONLY_OF_STANDARD_ROLE_STANDARD_ROLE_TYPE.getId()));
    }

    /**
     * Single use: the flag is set before returning, so a second call throws IllegalStateException
     * instead of handing out the set again.
     */
    public AuthorizationSet build() {
        if (built) {
            throw new IllegalStateException("The AuthorizationSet has already been built.");
        }
        built = true;
        return authorizationSet;
    }

    /**
     * Adapts AuthEntityResolver for this builder. Single-entity lookups unwrap their Optional or
     * throw IllegalStateException naming the entity and the id or code. Set-returning methods pass
     * through unchanged.
     */
    private static class NoOptionalsResolver {
        private final AuthEntityResolver resolver;

        private NoOptionalsResolver(AuthEntityResolver resolver) {
            this.resolver = resolver;
        }

        public Set<ResourceAction> getAllActions() {
            return resolver.getAllActions();
        }

        public Set<ResourceAction> getIncludedActions(UUID standardRoleTypeId) {
            return resolver.getIncludedActions(standardRoleTypeId);
        }

        /**
         * For example, a missing id makes this throw "No such ResourceAction with id " followed by
         * the id.
         */
        public ResourceAction getAction(UUID id) {
            return resolver.getAction(id).orElseThrow(ise("ResourceAction", id));
        }

        public ResourceAction getAction(String code, UUID resourceTypeId) {
            return resolver.getAction(code, resourceTypeId).orElseThrow(ise("ResourceAction", code));
        }

        public Set<ResourceType> getAllResourceTypes() {
            return resolver.getAllResourceTypes();
        }

        public ResourceType getResourceType(UUID id) {
            return resolver.getResourceType(id).orElseThrow(ise("ResourceType", id));
        }

        public ResourceType getResourceType(String code, UUID domainId) {
            return resolver.getResourceType(code, domainId).orElseThrow(ise("ResourceType", code));
        }

        public Domain getDomain(UUID id) {
            return resolver.getDomain(id).orElseThrow(ise("Domain", id));
        }

        public Domain getDomain(String code) {
            return resolver.getDomain(code).orElseThrow(ise("Domain", code));
        }

        public PublicGrant getPublicGrant(UUID id, long minVersion) {
            return resolver.getPublicGrant(id, minVersion).orElseThrow(ise("PublicGrant", id));
        }

        public SuperUser getSuperUser(UUID id, long minVersion) {
            return resolver.getSuperUser(id, minVersion).orElseThrow(ise("SuperUser", id));
        }

        public IdentityResourceAction getIdentityResourceAction(UUID id, long minVersion) {
            return resolver.getIdentityResourceAction(id, minVersion).orElseThrow(ise("IdentityResourceAction", id));
        }

        public CustomRole getCustomRole(UUID id, long minVersion) {
            return resolver.getCustomRole(id, minVersion).orElseThrow(ise("CustomRole", id));
        }

        public Set<CustomRoleAction> getCustomRoleActions(CustomRole customRole, long minVersion) {
            return resolver.getCustomRoleActions(customRole, minVersion);
        }

        public StandardRole getStandardRole(UUID id, long minVersion) {
            return resolver.getStandardRole(id, minVersion).orElseThrow(ise("StandardRole", id));
        }
        /*
        Searches for Standard Roles by standard role type id and resource id; either may be null.
         */
        public Set<StandardRole> findStandardRoles(@Nullable UUID standardRoleTypeId, @Nullable UUID resourceId) {
            return resolver.findStandardRoles(standardRoleTypeId, resourceId);
        }

        public Set<StandardRoleType> getAllStandardRoleTypes() {
            return resolver.getAllStandardRoleTypes();
        }

        public Set<StandardRoleType> getIncludedByStandardRoleTypes(UUID standardRoleTypeId) {
            return resolver.getIncludedByStandardRoleTypes(standardRoleTypeId);
        }

        /**
         * Returns a supplier, so the exception and its message are created only when a lookup
         * comes back empty.
         */
        private final Supplier<IllegalStateException> ise(String name, UUID id) {
            return () -> new IllegalStateException("No such " + name + " with id " + id);
        }

        private final Supplier<IllegalStateException> ise(String name, String code) {
            return () -> new IllegalStateException("No such " + name + " with code " + code);
        }
    }
}
