/*
 * Lookup contract for the auth domain entities: actions, resource types, domains, public grants,
 * superusers, identity resource actions, custom roles and standard roles with their types. Lookups
 * of a single entity return Optional, so a caller has to handle absence explicitly, while the
 * broader queries return sets. Several lookups take an id together with a long version, so callers
 * fetching those grants or roles must know which version they want.
 */
package io.taltenor.auth.domainv2;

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

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.lang.Nullable;

public interface AuthEntityResolver {

    Set<ResourceAction> getAllActions();

    Set<ResourceAction> getIncludedActions(UUID actionId);

    Optional<ResourceAction> getAction(final UUID id);
    /**
     * Action codes are looked up within a resource type and resource type codes within a domain,
     * so the same code can exist in several of them.
     */
    Optional<ResourceAction> getAction(final String code, final UUID resourceTypeId);

    Set<ResourceType> getAllResourceTypes();
    Optional<ResourceType> getResourceType(final UUID id);
    Optional<ResourceType> getResourceType(final String code, final UUID domainId);

    Optional<Domain> getDomain(final UUID id);
    Optional<Domain> getDomain(final String code);

    Optional<PublicGrant> getPublicGrant(final UUID id, final long version);

    Optional<SuperUser> getSuperUser(final UUID identityId, final long version);

    Optional<IdentityResourceAction> getIdentityResourceAction(final UUID identityResourceActionId, final long version);

    Optional<CustomRole> getCustomRole(UUID id, long version);
    Set<CustomRoleAction> getCustomRoleActions(CustomRole customRole, long version);

    Set<StandardRoleType> getAllStandardRoleTypes();

    Optional<StandardRole> getStandardRole(UUID id, long version);
    /**
     * As the annotations declare, either filter may be passed as null.
     */
    Set<StandardRole> findStandardRoles(@Nullable final UUID identityId, @Nullable final UUID roleTypeId);
    Optional<StandardRoleType> getStandardRoleType(final UUID standardRoleTypeId, long version);

    /**
     * Unlike getStandardRoleType, this lookup takes no version.
     */
    Set<StandardRoleType> getIncludedByStandardRoleTypes(final UUID roleTypeId);
}
