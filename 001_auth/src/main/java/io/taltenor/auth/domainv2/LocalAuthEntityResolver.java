/*
 * Answers authorization lookups about actions, resource types, domains, grants, super users,
 * custom roles and standard roles by forwarding each call to the matching domain service, so every
 * result comes from this process's own services. Most methods are a single delegation. The two
 * inclusion lookups first resolve the standard role type by id and return an empty set when it is
 * unknown. Set-returning methods built from service maps copy the map values into a new HashSet.
 */
package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.actioninclusion.ActionInclusionService;
import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.customrole.CustomRoleAction;
import io.taltenor.auth.domainv2.customrole.CustomRoleService;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.domain.DomainService;
import io.taltenor.auth.domainv2.identityresourceaction.IdentityResourceAction;
import io.taltenor.auth.domainv2.identityresourceaction.IdentityResourceActionService;
import io.taltenor.auth.domainv2.publicgrant.PublicGrant;
import io.taltenor.auth.domainv2.publicgrant.PublicGrantService;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourceaction.ResourceActionService;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.resourcetype.ResourceTypeService;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardrole.StandardRoleService;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleTypeService;
import io.taltenor.auth.domainv2.superuser.SuperUser;
import io.taltenor.auth.domainv2.superuser.SuperUserService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * Lombok generates one constructor taking all ten services in field declaration order, and Spring
 * supplies them as that single constructor's arguments.
 */
@Service
@AllArgsConstructor
public class LocalAuthEntityResolver implements AuthEntityResolver {

    private final ResourceActionService resourceActionService;

    private final StandardRoleTypeService standardRoleTypeService;

    private final ActionInclusionService actionInclusionService;

    private final ResourceTypeService resourceTypeService;

    private final DomainService domainService;

    private final PublicGrantService publicGrantService;

    private final SuperUserService superUserService;

    private final IdentityResourceActionService identityResourceActionService;

    private final CustomRoleService customRoleService;

    private final StandardRoleService standardRoleService;

    @Override
    public Set<ResourceAction> getAllActions() {
        // The values of the action map are copied into a fresh HashSet, so callers may modify the
        // result without touching the service's map; entries equal under equals collapse into one.
        return new HashSet<>(resourceActionService.getAll().values());
    }

    @Override
    public Set<ResourceAction> getIncludedActions(UUID standardRoleTypeId) {
        // An unknown id becomes null here, and the check below answers with an immutable empty set
        // instead of asking the inclusion service.
        StandardRoleType standardRoleType = standardRoleTypeService.getStandardRoleType(standardRoleTypeId).orElse(null);
        if (standardRoleType == null) return Collections.emptySet();
        return actionInclusionService.getIncluded(standardRoleType);
    }

    @Override
    public Optional<ResourceAction> getAction(UUID id) {
        return resourceActionService.getAction(id);
    }

    @Override
    public Optional<ResourceAction> getAction(String code, UUID resourceTypeId) {
        return resourceActionService.getAction(code, resourceTypeId);
    }

    @Override
    public Set<ResourceType> getAllResourceTypes() {
        return resourceTypeService.findResourceTypes(
                null, null, null, null
        );
    }

    @Override
    public Optional<ResourceType> getResourceType(UUID id) {
        return resourceTypeService.getResourceType(id);
    }

    @Override
    public Optional<ResourceType> getResourceType(String code, UUID domainId) {
        // The service takes the domain id before the code, the reverse of this method's parameter
        // order.
        return resourceTypeService.getResourceType(domainId, code);
    }

    @Override
    public Optional<Domain> getDomain(UUID id) {
        return domainService.getDomain(id);
    }

    @Override
    public Optional<Domain> getDomain(String code) {
        return domainService.getDomain(code);
    }

    @Override
    public Optional<PublicGrant> getPublicGrant(UUID id, long minVersion) {
        return publicGrantService.getPublicGrant(id);
    }

    @Override
    public Optional<SuperUser> getSuperUser(UUID id, long minVersion) {
        return superUserService.getSuperUser(id);
    }

    @Override
    public Optional<IdentityResourceAction> getIdentityResourceAction(UUID id, long minVersion) {
        return identityResourceActionService.getIdentityResourceAction(id);
    }

    @Override
    public Optional<CustomRole> getCustomRole(UUID id, long minVersion) {
        return customRoleService.getCustomRole(id);
    }

    @Override
    public Set<CustomRoleAction> getCustomRoleActions(CustomRole customRole, long minVersion) {
        // customRole must not be null, since its id is read before the service is called.
        return customRoleService.findCustomRoleActions(customRole.getId(), null, null);
    }

    @Override
    public Set<StandardRoleType> getAllStandardRoleTypes() {
        return new HashSet<>(standardRoleTypeService.getAll().values());
    }

    @Override
    public Optional<StandardRole> getStandardRole(UUID id, long minVersion) {
        return standardRoleService.getStandardRole(id);
    }

    @Override
    public Set<StandardRole> findStandardRoles(@Nullable UUID standardRoleTypeId, @Nullable UUID resourceId) {
        // Either filter may be null; both are forwarded unchanged in the first and third
        // positions, with the other two filters left null.
        return standardRoleService.findStandardRoles(
                standardRoleTypeId,
                null,
                resourceId,
                null
        );
    }

    @Override
    public Optional<StandardRoleType> getStandardRoleType(UUID id, long minVersion) {
        return standardRoleTypeService.getStandardRoleType(id);
    }

    @Override
    public Set<StandardRoleType> getIncludedByStandardRoleTypes(UUID standardRoleTypeId) {
        StandardRoleType includedByStandardRoleType = standardRoleTypeService.getStandardRoleType(standardRoleTypeId).orElse(null);
        if (includedByStandardRoleType == null) return Collections.emptySet();
        // The groups map is keyed by role type object, so the lookup depends on StandardRoleType
        // equality; a type with no entry gives null.
        Set<StandardRoleType> included = standardRoleTypeService.getRoleInclusionGroups().get(includedByStandardRoleType);
        // With no group, or an empty one, the result is an immutable one-element set holding just
        // the requested type.
        if (included == null || included.isEmpty()) return Collections.singleton(includedByStandardRoleType);
        // copy before adding the role itself so the shared group set stays unchanged
        included = new HashSet<>(included);
        // The requested type is added, so if type A maps to group {B, C} the caller gets {A, B,
        // C}; had the group been {A, B}, the set would stay {A, B}.
        included.add(includedByStandardRoleType);
        return included;
    }
}
