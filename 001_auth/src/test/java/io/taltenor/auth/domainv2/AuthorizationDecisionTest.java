/*
 * Checks Authorization.isAuthorized against AuthorizationSets that each hold one kind of grant: an
 * identity action grant, a public grant, super-user grants, a custom role or a standard role. It
 * also checks PathSet.minimize. Each test creates entities through the fixture's resolver and
 * hands their ids to an AuthorizationSetBuilder through set(). It then asks whether ME may act on
 * the group paths g1 and g2 or on the network paths n1 (under G1) and n2 (under G2). JUnit makes a
 * new instance for each test, so every test gets a fresh fixture and fresh paths, while the static
 * UUIDs are shared across the run.
 */
package io.taltenor.auth.domainv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.standardrole.StandardRole;

import java.time.Instant;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class AuthorizationDecisionTest {

    /**
     * ME is the identity in every check of this class, and OTHER is only ever used as a different
     * owner in the owner-dynamic contributor cases.
     */
    private static final UUID ME = UUID.randomUUID();
    private static final UUID OTHER = UUID.randomUUID();
    /**
     * N1 belongs to G1 and N2 belongs to G2 (see n1 and n2 below), so a grant on g1 should reach
     * n1 but never n2.
     */
    private static final UUID G1 = UUID.randomUUID();
    private static final UUID G2 = UUID.randomUUID();
    private static final UUID N1 = UUID.randomUUID();
    private static final UUID N2 = UUID.randomUUID();

    private final AuthFixture f = new AuthFixture();
    private final ResourceIdPath g1 = f.groupPath(G1);
    private final ResourceIdPath g2 = f.groupPath(G2);
    private final ResourceIdPath n1 = f.netPath(G1, N1);
    private final ResourceIdPath n2 = f.netPath(G2, N2);

    /**
     * The constructor has to declare the checked exception because the field initializer new
     * AuthFixture() runs inside it and can throw.
     */
    AuthorizationDecisionTest() throws ReflectiveOperationException {
    }

    /**
     * The resolver passed here is the one the built set uses to look up the granted ids, which
     * lets a test swap in a resolver that answers differently for the same grants.
     */
    private AuthorizationSet set(AuthEntityResolver resolver, Consumer<AuthorizationSetBuilder> grants) {
        AuthorizationSetBuilder builder = new AuthorizationSetBuilder(resolver);
        grants.accept(builder);
        return builder.build();
    }

    /**
     * The owner supplier may be null, meaning no owner is known; the short overload below always
     * passes null and the "network" type.
     */
    private static boolean can(AuthorizationSet set, String type, String action, ResourceIdPath path, Supplier<UUID> owner) {
        return Authorization.isAuthorized(ME, set, "io.taltenor.network", type, action, path, owner);
    }

    private static boolean can(AuthorizationSet set, String action, ResourceIdPath path) {
        return can(set, "network", action, path, null);
    }

    /**
     * Each action is added through includeActionInStandardRoleType, so the actions are tied to the
     * role's type id as well as to this role.
     */
    private StandardRole role(UUID typeId, ResourceIdPath path, ResourceAction... actions) {
        StandardRole role = f.resolver.createStandardRole(typeId, path);
        for (ResourceAction action : actions) {
            f.resolver.includeActionInStandardRoleType(action, role);
        }
        return role;
    }

    @Test
    void actionGrantCoversItsPathAndBelowButNotBesideNorOtherActions() {
        // A read grant on the network type placed at group g1.
        var grant = f.resolver.createIdentityResourceAction(ME, f.action("read", f.net), g1);
        AuthorizationSet set = set(f.resolver, b -> b.withActionGrant(grant.getId(), 0));
        // The grant covers g1 and n1 below it. It does not cover the sibling group g2 or its
        // network n2, another action (update), or the network-group type even at g1.
        assertTrue(can(set, "read", g1));
        assertTrue(can(set, "read", n1));
        assertFalse(can(set, "read", g2));
        assertFalse(can(set, "read", n2));
        assertFalse(can(set, "update", n1));
        assertFalse(can(set, "network-group", "read", g1, null));
    }

    @Test
    void minimizeKeepsOnlyTheGroupsWhateverOrderItMeetsThePathsIn() {
        // The hash order of the set decides whether minimize meets a group before, between or after
        // its two networks; twelve groups make each of these orders all but sure to come up.
        var grant = f.resolver.createIdentityResourceAction(ME, f.action("read", f.net), g1);
        // groups is the expected answer. paths holds all 36 paths: each of the 12 groups plus two
        // networks inside it.
        Set<ResourceIdPath> groups = new HashSet<>();
        Set<ResourceIdPath> paths = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            UUID group = UUID.randomUUID();
            groups.add(f.groupPath(group));
            paths.addAll(Set.of(f.groupPath(group), f.netPath(group, UUID.randomUUID()), f.netPath(group, UUID.randomUUID())));
        }
        // minimize must drop every network that sits under a group already in the set and keep
        // exactly the 12 group paths.
        assertEquals(groups, PathSet.create().with(grant, false, paths).build().minimize().getPaths());
    }

    @Test
    void publicSuperUserAndCustomRoleGrants() {
        // A public read grant on networks applies under any group, so both n1 and n2 pass while
        // update does not.
        var publicGrant = f.resolver.createPublicGrant(f.action("read", f.net), true);
        AuthorizationSet set = set(f.resolver, b -> b.withPublicGrant(publicGrant.getId(), 0));
        assertTrue(can(set, "read", n1) && can(set, "read", n2));
        assertFalse(can(set, "update", n1));

        // A super user with no domain given passes any action in the network domain and also in
        // the auth domain.
        var superUser = f.resolver.createSuperUser(ME);
        set = set(f.resolver, b -> b.withSuperUserGrant(superUser.getId(), 0));
        assertTrue(can(set, "delete", n2) && can(set, "network-group", "update", g1, null));
        assertTrue(Authorization.isAuthorized(ME, set, "io.taltenor.auth", "custom-role", "read", ResourceIdPath.empty(f.auth.getId()), null));

        // A super user tied to the auth domain passes auth checks, but a network read on n1 fails.
        var authSuperUser = f.resolver.createSuperUser(ME, f.auth);
        set = set(f.resolver, b -> b.withSuperUserGrant(authSuperUser.getId(), 0));
        assertTrue(Authorization.isAuthorized(ME, set, "io.taltenor.auth", "custom-role", "read", ResourceIdPath.empty(f.auth.getId()), null));
        assertFalse(can(set, "read", n1));

        // A custom role holding only the network read action passes read on n1 and fails update.
        CustomRole customRole = f.resolver.createCustomRole("network reader");
        f.resolver.createCustomRoleAction(customRole, f.action("read", f.net));
        set = set(f.resolver, b -> b.withCustomRoleGrant(customRole.getId(), 0));
        assertTrue(can(set, "read", n1));
        assertFalse(can(set, "update", n1));
    }

    @Test
    void standardRolesByStrategy() {
        ResourceAction read = f.action("read", f.net);
        ResourceAction update = f.action("update", f.net);

        // The admin role at g1 with read and update allows both actions on n1 and update on g1
        // itself. It allows nothing under g2, and delete was never added.
        StandardRole admin = role(f.admin.getId(), g1, read, update);
        AuthorizationSet set = set(f.resolver, b -> b.withStandardRoleGrant(admin.getId(), 0));
        assertTrue(can(set, "read", n1) && can(set, "update", n1) && can(set, "update", g1));
        assertFalse(can(set, "read", n2));
        assertFalse(can(set, "delete", n1));

        // Read-only at g2 allows read on n2 only: not update on n2, and nothing under g1.
        StandardRole readOnly = role(f.readOnly.getId(), g2, read);
        set = set(f.resolver, b -> b.withStandardRoleGrant(readOnly.getId(), 0));
        assertTrue(can(set, "read", n2));
        assertFalse(can(set, "update", n2) || can(set, "read", n1));

        // Contributor is owner-dynamic: below the role's level only the owner may act, but create
        // needs no owner, and at the role's own level the owner is not asked.
        StandardRole contributor = role(f.contributor.getId(), g1, update, f.action("create", f.net), f.action("update", f.group));
        // The cases in order: ME owns n1, so update is allowed; OTHER owns it, so update is
        // denied; no owner is given, so update is denied; create is allowed even for OTHER; at g1,
        // the role's own level, the owner is ignored; n2 lies outside g1.
        set = set(f.resolver, b -> b.withStandardRoleGrant(contributor.getId(), 0));
        assertTrue(can(set, "network", "update", n1, () -> ME));
        assertFalse(can(set, "network", "update", n1, () -> OTHER));
        assertFalse(can(set, "update", n1));
        assertTrue(can(set, "network", "create", n1, () -> OTHER));
        assertTrue(can(set, "network-group", "update", g1, () -> OTHER));
        assertFalse(can(set, "network", "update", n2, () -> ME));
    }

    @Test
    void authRoleOverAStandardRoleIncludesItsRolesUnlessTheRoleIsDeleted() {
        // target is an admin role at g1, and member is a read-only role at n1, below target's
        // level.
        StandardRole target = role(f.admin.getId(), g1, f.action("read", f.net), f.action("update", f.net));
        StandardRole member = role(f.readOnly.getId(), n1, f.action("read", f.net));
        // The auth role's path points at the target role itself, under the admin standard role
        // type, and it grants read on standard roles.
        StandardRole authRole = role(f.authAdminOfStandardRole.getId(),
                ResourceIdPath.to(f.standardRole, target.getId()).withParent(f.standardRoleType, f.admin.getId()).build(),
                f.action("read", f.standardRole));
        // memberPath addresses the member role as a resource, under its read-only type.
        ResourceIdPath memberPath = ResourceIdPath.to(f.standardRole, member.getId()).withParent(f.standardRoleType, f.readOnly.getId()).build();
        // This resolver hands back the target role rebuilt with two current instants and ME in its
        // last three constructor fields, which this test treats as the target being deleted. Every
        // other role passes through unchanged.
        AuthEntityResolver deletingTarget = new MockAuthEntityResolver() {
            @Override
            public Optional<StandardRole> getStandardRole(UUID id, long minVersion) {
                return super.getStandardRole(id, minVersion).map(r -> !r.getId().equals(target.getId()) ? r
                        : new StandardRole(r.getId(), r.getStandardRoleTypeId(), r.getCreatedBy(), r.getCreatedAt(), Instant.now(), Instant.now(), ME));
            }
        };
        // The flag is static builder state, so finally must reset it or later tests would build
        // sets with included authorizations turned on.
        AuthorizationSetBuilder.setComputeIncludedAuthorizations(true);
        try {
            AuthorizationSet set = set(f.resolver, b -> b.withStandardRoleGrant(authRole.getId(), 0));
            // With the flag on, reading the target role also lets ME read the member role, which
            // lies within the target's scope.
            assertTrue(Authorization.isAuthorized(ME, set, "io.taltenor.auth", "standard-role", "read", memberPath, null));

            set = set(deletingTarget, b -> b.withStandardRoleGrant(authRole.getId(), 0));
            // Once the target reads as deleted, the member role is no longer included. The auth
            // role's own path stays readable.
            assertFalse(Authorization.isAuthorized(ME, set, "io.taltenor.auth", "standard-role", "read", memberPath, null));
            assertTrue(Authorization.isAuthorized(ME, set, "io.taltenor.auth", "standard-role", "read", authRole.getPath(), null));
        } finally {
            AuthorizationSetBuilder.setComputeIncludedAuthorizations(false);
        }
    }
}
