/*
 * Checks how AuthorizationContext reads a claim set and answers isAuthorized. An AuthFixture's
 * mock resolver is given grants of each kind for one identity, then turns those grants into token
 * claims. These are added to a JwtClaims with subject, issuer, audience, times and one extra
 * claim. initStatic is called first with the mapper and the fixture's resolver. The test then
 * checks the context's plain claims and what each grant allows on group and network paths.
 */
package io.taltenor.auth.clientv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.domainv2.AuthFixture;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.customrole.CustomRole;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

class AuthorizationContextTest {

    private static final UUID ME = UUID.randomUUID();

    @Test
    void readsTheFiveGrantClaimsAndTheOthersAndDecidesThroughTheResolver() throws Exception {
        AuthFixture f = new AuthFixture();
        ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().build();
        AuthorizationContext.initStatic(null, mapper, Optional.of(f.resolver));
        UUID g1 = UUID.randomUUID();
        UUID g2 = UUID.randomUUID();
        ResourceIdPath n1 = f.netPath(g1, UUID.randomUUID());
        ResourceIdPath n2 = f.netPath(g2, UUID.randomUUID());

        // Public read on the group type, with no identity attached.
        f.resolver.createPublicGrant(f.action("read", f.group), false);
        // ME becomes superuser of the auth domain.
        f.resolver.createSuperUser(ME, f.auth);
        // Direct update on networks under group g1 only.
        f.resolver.createIdentityResourceAction(ME, f.action("update", f.net), f.groupPath(g1));
        // A read grant for some other identity, which must not help ME.
        f.resolver.createIdentityResourceAction(UUID.randomUUID(), f.action("read", f.net));
        // A custom role whose delete action carries no path, granted to ME.
        CustomRole customRole = f.resolver.createCustomRole("deleter");
        f.resolver.createCustomRoleAction(customRole, f.action("delete", f.net));
        f.resolver.grantCustomRole(ME, customRole);
        // An Admin role on group g2 that includes create on networks, granted to ME.
        var adminOfG2 = f.resolver.createStandardRole(f.admin.getId(), f.groupPath(g2));
        f.resolver.includeActionInStandardRoleType(f.action("create", f.net), adminOfG2);
        f.resolver.grantStandardRole(ME, adminOfG2);

        JwtClaims claims = new JwtClaims();
        claims.setSubject(ME.toString());
        claims.setIssuer("TalteNor");
        claims.setAudience("io.taltenor.management");
        claims.setClaim("organizationId", "org-7");
        claims.setIssuedAt(NumericDate.fromSeconds(1_800_000_000L));
        claims.setExpirationTime(NumericDate.fromSeconds(1_800_000_300L));
        // The resolver turns ME's grants into claims, which are copied onto the token.
        f.resolver.buildTokenClaims(mapper, ME).forEach(claims::setClaim);
        AuthorizationContext context = AuthorizationContext.createContext(claims);

        assertEquals(ME, context.getIdentityId());
        assertEquals("TalteNor", context.getIssuer());
        assertEquals("io.taltenor.management", context.getAudience());
        assertEquals("org-7", context.getAdditionalClaimForOrganizationId());
        assertEquals(new Date(1_800_000_000_000L), context.getIssuedAt());
        assertEquals(new Date(1_800_000_300_000L), context.getExpiresAt());
        // grants-public is read as a grant claim and is not offered as an additional claim.
        assertNull(context.getAdditionalClaim("grants-public"));

        // Public read on the group type makes any group readable.
        assertTrue(context.isAuthorized("io.taltenor.network", "network-group", "read", f.groupPath(g2)));
        // Superuser of the auth domain covers an action on an auth type at any path.
        assertTrue(context.isAuthorized("io.taltenor.auth", "custom-role", "read", ResourceIdPath.to(f.customRole, UUID.randomUUID()).build()));
        // The update grant is scoped to g1, so it reaches a network under g1 but not one under g2.
        assertTrue(context.isAuthorized(f.action("update", f.net), n1));
        assertFalse(context.isAuthorized(f.action("update", f.net), n2));
        // The read grant belongs to another identity.
        assertFalse(context.isAuthorized(f.action("read", f.net), n1));
        // The custom role's pathless delete holds for a network under any group.
        assertTrue(context.isAuthorized(f.action("delete", f.net), n2));
        // create comes only through the Admin role on g2, so it fails for the network under g1.
        assertTrue(context.isAuthorized(f.action("create", f.net), n2));
        assertFalse(context.isAuthorized(f.action("create", f.net), n1));

        // A subject that is not a UUID makes createContext throw.
        claims.setSubject("not-a-uuid");
        assertThrows(IllegalStateException.class, () -> AuthorizationContext.createContext(claims));
    }
}
