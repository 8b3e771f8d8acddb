/*
 * Builds shared authorization test data. It clears the mock resolver's static store, empties a
 * static set inside AuthorizationSetBuilder through reflection, and calls the three strategy
 * factory methods. It then creates both domains with their types, CRUD actions and role types.
 * Helpers fetch actions by code and build group and network paths over the created types.
 */
package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

/**
 * Test data in a freshly cleared MockAuthEntityResolver: the network domain (network-group >
 * network, CRUD actions, Admin, Read-Only and Contributor role types on network-group) and the
 * auth domain that standard role grants need (custom-role, standard-role-type > standard-role >
 * standard-role-grant and its four auth role types).
 */
public final class AuthFixture {

    public final MockAuthEntityResolver resolver = new MockAuthEntityResolver();
    public final Domain network;
    public final Domain auth;
    public final ResourceType group;
    public final ResourceType net;
    public final ResourceType customRole;
    public final ResourceType standardRoleType;
    public final ResourceType standardRole;
    public final StandardRoleType admin;
    public final StandardRoleType readOnly;
    public final StandardRoleType contributor;
    public final StandardRoleType authAdminOfStandardRole;

    public AuthFixture() throws ReflectiveOperationException {
        MockAuthEntityResolver.clear();
        // The builder keeps the auth role types of the first resolver it saw; make it look again.
        Field authTypeIds = AuthorizationSetBuilder.class.getDeclaredField("AUTH_STANDARD_ROLE_TYPE_IDS");
        authTypeIds.setAccessible(true);
        ((Set<?>) authTypeIds.get(null)).clear();
        // The strategy objects returned are discarded; the calls are made for their effect, before
        // any role type names a strategy.
        AuthorizationStrategy.AutoConfig strategies = new AuthorizationStrategy.AutoConfig();
        strategies.adminAuthorizationStrategy();
        strategies.readOnlyAuthorizationStrategy();
        strategies.contributorAuthorizationStrategy();

        network = resolver.createDomain("io.taltenor.network");
        group = resolver.createRootResourceType("network-group", network);
        net = resolver.createChildResourceType("network", group);
        // Every type passed gets CRUD actions; action() later finds them by codes such as read,
        // update, delete and create.
        resolver.createCrudActions(group, net);
        admin = resolver.createStandardRoleType(group, AuthorizationStrategy.ADMIN);
        readOnly = resolver.createStandardRoleType(group, AuthorizationStrategy.READ_ONLY);
        contributor = resolver.createStandardRoleType(group, AuthorizationStrategy.CONTRIBUTOR);

        auth = resolver.createDomain("io.taltenor.auth");
        customRole = resolver.createRootResourceType("custom-role", auth);
        standardRoleType = resolver.createRootResourceType("standard-role-type", auth);
        standardRole = resolver.createChildResourceType("standard-role", standardRoleType);
        // The standard-role-grant type is created inline only to receive actions; no field keeps
        // it.
        resolver.createCrudActions(customRole, standardRoleType, standardRole,
                resolver.createChildResourceType("standard-role-grant", standardRole));
        // Only the Admin role type on standard-role is kept in a field; the other three auth role
        // types are created but not stored.
        authAdminOfStandardRole = resolver.createStandardRoleType(standardRole, AuthorizationStrategy.ADMIN);
        resolver.createStandardRoleType(standardRole, AuthorizationStrategy.READ_ONLY);
        resolver.createStandardRoleType(customRole, AuthorizationStrategy.ADMIN);
        resolver.createStandardRoleType(customRole, AuthorizationStrategy.READ_ONLY);
    }

    /**
     * Throws NoSuchElementException when the type has no action with that code.
     */
    public ResourceAction action(String code, ResourceType type) {
        return resolver.getAction(code, type.getId()).orElseThrow();
    }

    public ResourceIdPath groupPath(UUID groupId) {
        return ResourceIdPath.to(group, groupId).build();
    }

    public ResourceIdPath netPath(UUID groupId, UUID netId) {
        // A network path lists the network with the group as its parent.
        return ResourceIdPath.to(net, netId).withParent(group, groupId).build();
    }
}
