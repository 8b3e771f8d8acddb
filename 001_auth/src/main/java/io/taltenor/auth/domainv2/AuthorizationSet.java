/*
 * Holds one client's authorizations as a nested map from domain code, to resource type code, to
 * action code, to privilege source id, to grant paths. Side maps keep the Domain, ResourceType,
 * ResourceAction, PrivilegeSource and StandardRoleType entities seen during insertion. Code in
 * this package fills it through the two insert variants, which share insert0. Callers then read it
 * through getAuthorizedGrantPaths, which turns one leaf map into a PathSet and flags each source
 * as owner-dynamic or not, and through the key-based getters. Side-map keys come from the static
 * key helpers, so lookups must build their keys with the same helpers: domain d, type t and action
 * a give d:t:a.
 */
package io.taltenor.auth.domainv2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.ToString;

import org.springframework.lang.Nullable;

/**
 * Field visibility ANY lets Jackson detect the private maps directly, without getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
public class AuthorizationSet {
    // domain code -> resource type code -> action code -> privilege source id -> grant paths
    private final Map<String, Map<String, Map<String, Map<UUID, Set<ResourceIdPath>>>>> authorizations = new HashMap<>();
    /**
     * Keyed by getDomainKey, getResourceTypeKey and getActionKey respectively. A later insert with
     * the same key replaces the stored entity.
     */
    private final Map<String, Domain> domains = new HashMap<>();
    private final Map<String, ResourceType> resourceTypes = new HashMap<>();
    private final Map<String, ResourceAction> actions = new HashMap<>();
    /**
     * Keyed by privilege source id, which is also the fourth-level key of authorizations;
     * getAuthorizedGrantPaths uses that shared key to find the source behind each path set.
     */
    private final Map<UUID, PrivilegeSource> privilegeSources = new HashMap<>();
    /**
     * Filled only for StandardRole sources. isOwnerDynamic reads it to reach the role's strategy.
     */
    private final Map<UUID, StandardRoleType> standardRoleTypes = new HashMap<>();

    AuthorizationSet() {
        /*
         * Package-private; instances are created within this package.
         */
    }

    /**
     * Rejects StandardRole and its subclasses, because their role type would never reach
     * standardRoleTypes and isOwnerDynamic could not resolve a strategy for them.
     */
    void insert(PrivilegeSource privilegeSource, Domain domain, ResourceType resourceType, ResourceAction resourceAction, ResourceIdPath path) {
        if (StandardRole.class.isAssignableFrom(privilegeSource.getType())) {
            throw new IllegalStateException("Can not insert a StandardRole without its StandardRoleType.  Call insert() variant with standardRoleType argument.");
        }
        insert0(privilegeSource, null, domain, resourceType, resourceAction, path);
    }

    void insert(StandardRole standardRole, StandardRoleType standardRoleType, Domain domain, ResourceType resourceType, ResourceAction resourceAction, ResourceIdPath path) {
        insert0(standardRole, standardRoleType, domain, resourceType, resourceAction, path);
    }

    /**
     * The key helpers throw when the domain, type and action ids do not link up. The compute below
     * merges paths, so one source granting the same action through several paths accumulates them
     * in a single set, with equal ResourceIdPath values collapsing into one.
     */
    private void insert0(PrivilegeSource privilegeSource, @Nullable StandardRoleType standardRoleType, Domain domain, ResourceType resourceType, ResourceAction resourceAction, ResourceIdPath path) {
        domains.put(getDomainKey(domain), domain);
        resourceTypes.put(getResourceTypeKey(domain, resourceType), resourceType);
        actions.put(getActionKey(domain, resourceType, resourceAction), resourceAction);
        privilegeSources.put(privilegeSource.getId(), privilegeSource);

        Map<String, Map<String, Map<UUID, Set<ResourceIdPath>>>> authByResourceType = authorizations.get(domain.getCode());
        if( authByResourceType == null ) {
            authorizations.put(domain.getCode(), authByResourceType = new HashMap<>());
        }

        Map<String, Map<UUID, Set<ResourceIdPath>>> authByAction = authByResourceType.get(resourceType.getCode());
        if( authByAction == null ) {
            authByResourceType.put(resourceType.getCode(), authByAction = new HashMap<>());
        }

        Map<UUID, Set<ResourceIdPath>> authPathsByGrantId = authByAction.get(resourceAction.getCode());
        if( authPathsByGrantId == null ) {
            authByAction.put(resourceAction.getCode(), authPathsByGrantId = new HashMap<>());
        }

        authPathsByGrantId.compute(privilegeSource.getId(), (k, v) -> {
            if( v == null ) {
                v = new HashSet<>();
            }
            v.add(path);
            return v;
        });

        // If they are inserting a StandardRole then they have to pass the StandardRoleType as well.
        if(StandardRole.class.isAssignableFrom(privilegeSource.getType())) {
            if(standardRoleType == null) {
                throw new IllegalStateException("Can not insert a StandardRole without its StandardRoleType.");
            }
            standardRoleTypes.put(standardRoleType.getId(), standardRoleType);
        }
    }

    /**
     * Looks up the grant paths stored for the given domain, resource type and action.
     */
    public PathSet getAuthorizedGrantPaths(@NotNull final String domain, @NotNull final String resourceType, @NotNull final String action) {
        // Each missing level falls back to an empty map, so an unknown domain, type or action
        // yields an empty PathSet rather than null.
        Map<UUID, Set<ResourceIdPath>> authorizedGrantPaths = authorizations
                .getOrDefault(domain, Collections.emptyMap())
                .getOrDefault(resourceType, Collections.emptyMap())
                .getOrDefault(action, Collections.emptyMap());
        PathSet.Builder builder = PathSet.create();
        // Each source's paths are added together with its owner-dynamic flag, which lets PathSet
        // keep owner-dynamic paths apart from the others.
        authorizedGrantPaths.forEach((grantId, paths) -> {
            PrivilegeSource privilegeSource = privilegeSources.get(grantId);
            builder.with(privilegeSource, isOwnerDynamic(privilegeSource), paths);
        });
        return builder.build();
    }

    public Domain getDomain(String domainKey) {
        return domains.get(domainKey);
    }

    public ResourceType getResourceType(String resourceTypeKey) {
        return resourceTypes.get(resourceTypeKey);
    }

    public ResourceAction getAction(String actionKey) {
        return actions.get(actionKey);
    }

    public PrivilegeSource getGrant(UUID id) {
        return privilegeSources.get(id);
    }

    public StandardRoleType getStandardRoleType(UUID id) {
        return standardRoleTypes.get(id);
    }

    /**
     * Only sources whose type is exactly StandardRole consult a strategy; every other source,
     * including StandardRole subtypes, counts as not owner-dynamic. The strategy is looked up in
     * AuthorizationStrategy's static registry by the role type's strategy name, so a Contributor
     * role type is owner-dynamic while Admin and Read-Only are not.
     */
    public boolean isOwnerDynamic(PrivilegeSource privilegeSource) {
        if(! privilegeSources.containsKey(privilegeSource.getId())) {
            throw new IllegalArgumentException("PrivilegeSource is not a member of this authorization set.");
        }
        if(privilegeSource.getType().equals(StandardRole.class)) {
            StandardRole standardRole = (StandardRole)privilegeSource;
            StandardRoleType standardRoleType = getStandardRoleType(standardRole.getStandardRoleTypeId());
            AuthorizationStrategy strategy = AuthorizationStrategy.getAuthorizationStrategy(standardRoleType.getAuthorizationStrategyName());
            return strategy.isOwnerDynamic();
        }
        return false;
    }

    public static final String getDomainKey(final Domain domain) {
        return getDomainKey(domain.getCode());
    }

    public static final String getDomainKey(final String domainCode) {
        return domainCode;
    }

    /**
     * Refuses to build a key for a resource type that belongs to another domain. The string
     * overload makes no such check and simply joins the codes with a colon, so d and t give d:t.
     */
    public static final String getResourceTypeKey(final Domain domain, final ResourceType resourceType) {
        if (! resourceType.getDomainId().equals(domain.getId())) {
            throw new IllegalStateException("Resource type's domain does not match domain parameter.");
        }
        return getResourceTypeKey(domain.getCode(), resourceType.getCode());
    }

    public static final String getResourceTypeKey(final String domainCode, final String resourceTypeCode) {
        return domainCode + ":" + resourceTypeCode;
    }

    /**
     * Checks both the type-to-domain and the action-to-type links before joining the three codes,
     * for example into d:t:a.
     */
    public static final String getActionKey(final Domain domain, final ResourceType resourceType, final ResourceAction resourceAction) {
        if (! resourceType.getDomainId().equals(domain.getId())) {
            throw new IllegalStateException("Resource type's domain does not match domain parameter.");
        }
        if (! resourceAction.getResourceTypeId().equals(resourceType.getId())) {
            throw new IllegalStateException("Resource action's type does not match type parameter.");
        }
        return getActionKey(domain.getCode(), resourceType.getCode(), resourceAction.getCode());
    }

    public static final String getActionKey(final String domainCode, final String resourceTypeCode, final String resourceActionCode) {
        return domainCode + ":" + resourceTypeCode + ":" + resourceActionCode;
    }
}
