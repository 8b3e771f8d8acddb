/*
 * Runs AuthClientV2 against a FakeAuthServer. Its routes serve fixed reference data and keep an
 * in-memory store for each writable collection. The constructor wires all routes before building
 * the client. So each test starts with one domain, a network-group type with a child network type,
 * one action on network and an Admin role type on the group. Tests check lookups and their
 * caching, version-driven reloads, create/find/delete round trips, and the single retry of a
 * refused call with a fresh inter-service token, counting the calls the fake records.
 */
package io.taltenor.auth.clientv2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

import io.taltenor.auth.FakeAuthServer;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPathConverter;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardrole.StandardRole;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.web.client.HttpClientErrorException;

class AuthClientV2Test {

    private final UUID domainId = UUID.randomUUID();
    private final UUID groupTypeId = UUID.randomUUID();
    private final UUID actionId = UUID.randomUUID();
    private final UUID adminTypeId = UUID.randomUUID();
    private final UUID identity = UUID.randomUUID();
    /** Records of the collections that the client writes, by name. */
    private final Map<String, List<Map<?, ?>>> store = new ConcurrentHashMap<>();
    private final FakeAuthServer fake = new FakeAuthServer();
    private final AuthClientV2 client;

    AuthClientV2Test() throws Exception {
        // The network type's id stays local; tests reach that type only through the client's
        // lookups.
        final UUID networkTypeId = UUID.randomUUID();
        serve("domains", rec(domainId, "code", "io.taltenor.network", "name", "Network"));
        serve("resource-types", rec(groupTypeId, "domainId", domainId, "code", "network-group", "name", "Group"),
                rec(networkTypeId, "domainId", domainId, "code", "network", "name", "Network", "parentId", groupTypeId));
        serve("resource-actions", rec(actionId, "resourceTypeId", networkTypeId, "code", "read-elastic-search", "name", "Read"));
        serve("standard-role-types", rec(adminTypeId, "resourceTypeId", groupTypeId, "authorizationStrategyName", "Admin"));
        // Each writable collection gets three routes. GET returns the store list. POST adds a
        // record with a new id plus the posted fields. DELETE removes the record whose id ends the
        // URI, answering 204, or 404 when none matched.
        for (String name : List.of("identity-resource-actions", "custom-roles", "custom-role-actions", "custom-role-grants",
                "standard-roles", "standard-role-grants")) {
            store.put(name, new CopyOnWriteArrayList<>());
            fake.routes.put("GET /" + name, c -> ResponseEntity.ok(store.get(name)));
            fake.routes.put("POST /" + name, c -> {
                // rec sets the id and audit fields first, so putAll lets any posted field with the
                // same name replace them.
                final Map<Object, Object> created = rec(UUID.randomUUID());
                created.putAll(c.json());
                store.get(name).add(created);
                return ResponseEntity.ok(created);
            });
            fake.routes.put("DELETE /" + name + "/*", c -> store.get(name).removeIf(r -> c.uri().endsWith(r.get("id").toString()))
                    ? ResponseEntity.noContent().build() : ResponseEntity.notFound().build());
        }
        // Because the scheduler is a plain mock, the token provider never refreshes on its own
        // during these tests.
        client = new AuthClientV2(FakeAuthServer.client(), fake.tokenProvider(mock(TaskScheduler.class), "secret"), fake.url);
        // The converter is built only for the effect of its construction; the instance is not
        // kept.
        new ResourceIdPathConverter(client);
    }

    @AfterEach
    void stop() {
        fake.close();
    }

    /**
     * Read-only collections answer GET with the records given here.
     */
    private void serve(final String name, final Map<?, ?>... records) {
        fake.routes.put("GET /" + name, c -> ResponseEntity.ok(List.of(records)));
    }

    /**
     * Builds a mutable record with the id, createdBy equal to the id, and createdAt and updatedAt
     * at epoch second 100. It then adds fields given as name, value pairs; a later pair overrides
     * an earlier one. An odd number of fields throws ArrayIndexOutOfBoundsException at fields[i +
     * 1].
     */
    private static Map<Object, Object> rec(final UUID id, final Object... fields) {
        final Map<Object, Object> rec = new HashMap<>(Map.of("id", id, "createdBy", id,
                "createdAt", Instant.ofEpochSecond(100), "updatedAt", Instant.ofEpochSecond(100)));
        for (int i = 0; i < fields.length; i += 2) {
            rec.put(fields[i], fields[i + 1]);
        }
        return rec;
    }

    @Test
    void readsReferenceDataWithChildTypesInTheirParents() {
        // The domain is found by code, then the type by its code within that domain's id.
        final ResourceType network = client.getResourceType("network", client.getDomain("io.taltenor.network").orElseThrow().getId())
                .orElseThrow();
        assertEquals(groupTypeId, network.getParent().getId());
        // The group fetched by id lists the network type as its only child, so the served parent
        // links become child lists.
        assertThat(client.getResourceType(groupTypeId).orElseThrow().getChildren()).containsExactly(network);
        assertEquals(actionId, client.getAction("read-elastic-search", network.getId()).orElseThrow().getId());
        assertEquals(adminTypeId, client.getStandardRoleType("Admin", "io.taltenor.network", "network-group").orElseThrow().getId());

        assertThat(client.getIncludedActions(adminTypeId)).extracting("id").containsExactly(actionId);
        // The repeated call is served from the client's cache, as the count of one request below
        // shows.
        client.getIncludedActions(adminTypeId);
        assertEquals(1, fake.count("GET /resource-actions?standardRoleTypeId=" + adminTypeId));
        // The served role-type list holds only Admin, so the includedBy query yields Admin itself.
        assertThat(client.getIncludedByStandardRoleTypes(adminTypeId)).extracting("id").containsExactly(adminTypeId);
        assertEquals(1, fake.count("GET /standard-role-types?includedByStandardRoleTypeId=" + adminTypeId));
    }

    @Test
    void reloadsACacheOnlyWhenItsVersionMoves() {
        final AtomicLong version = new AtomicLong(1);
        // The versions route reads the AtomicLong on each call, so the test can move the version.
        fake.routes.put("GET /versions/StandardRole", c -> ResponseEntity.ok(version.get()));
        store.get("standard-roles").add(rec(UUID.randomUUID(), "standardRoleTypeId", adminTypeId));
        final StandardRole first = client.findStandardRoles(adminTypeId, null).iterator().next();
        assertEquals(domainId, first.getPath().getDomainId(), "an empty path takes the domain of its resource type");

        // A second role is added and the version later jumps to 200, yet reads still see one role.
        // The version endpoint was asked only once, so plain reads do not recheck it.
        store.get("standard-roles").add(rec(UUID.randomUUID(), "standardRoleTypeId", adminTypeId));
        assertEquals(1, client.findStandardRoles(adminTypeId, null).size());
        version.set(200);
        assertEquals(1, client.findStandardRoles(adminTypeId, null).size());
        assertEquals(1, fake.count("GET /versions/StandardRole"));
        // After markDirty the next read checks the version again. The version has moved, so the
        // roles reload and both appear.
        client.markDirty();
        assertEquals(2, client.findStandardRoles(adminTypeId, null).size());
    }

    @Test
    void writesFindsAndDeletesGrantsAndRoles() {
        // Every versions route answers with the current epoch second, so a later version read can
        // differ from an earlier one.
        fake.routes.put("GET /versions/*", c -> ResponseEntity.ok(Instant.now().getEpochSecond()));
        final ResourceIdPath path = ResourceIdPath.to(client.getResourceType(groupTypeId).orElseThrow(), UUID.randomUUID()).build();
        // Both filters null asks for all roles, and none exist yet.
        assertThat(client.findStandardRoles(null, null)).isEmpty();
        final StandardRole role = client.createStandardRole(adminTypeId, path);
        assertEquals(role.getId(), client.getStandardRole(path, adminTypeId).orElseThrow().getId());
        final UUID roleGrant = client.grantIdentityStandardRole(identity, role.getId()).getId();
        assertThat(client.findStandardRoleGrants(role.getId(), identity)).extracting("id").containsExactly(roleGrant);
        client.revokeIdentityStandardRole(roleGrant);
        client.deleteStandardRole(role.getId());
        // Revoking the grant and deleting the role leave no grants, and the path lookup finds
        // nothing.
        assertThat(client.findStandardRoleGrants(null, null)).isEmpty();
        assertTrue(client.getStandardRole(path, adminTypeId).isEmpty());

        final UUID ira = client.createIdentityResourceAction(identity, actionId, path).getId();
        assertEquals(path, client.getIdentityResourceAction(ira).orElseThrow().getPath());
        assertThat(client.findIdentityResourceActions(actionId, identity)).extracting("id").containsExactly(ira);
        client.deleteIdentityResourceAction(ira);

        final UUID customRole = client.createCustomRole("auditor").getId();
        client.createCustomRoleAction(customRole, actionId, path);
        // The custom role's actions come back carrying the path they were created with.
        assertThat(client.getCustomRoleActions(client.getCustomRole(customRole).orElseThrow(), 0)).extracting("path")
                .containsExactly(path);
        final UUID customGrant = client.grantIdentityCustomRole(identity, customRole).getId();
        assertThat(client.findCustomRoleGrants(customRole, identity)).extracting("id").containsExactly(customGrant);
        assertThat(client.findCustomRoles(identity, null, false)).extracting("id").containsExactly(customRole);
        client.revokeIdentityCustomRole(customGrant);
        client.deleteCustomRole(customRole);
        // The custom-role-actions collection is left out of the final check that every other store
        // is empty.
        store.remove("custom-role-actions");
        assertThat(store.values()).allMatch(List::isEmpty);
        // Each find sends its filters as query parameters in a fixed order, and the counts pin the
        // exact URIs.
        assertEquals(1, fake.count("GET /custom-roles?identityId=" + identity + "&isDeleted=false"));
        assertEquals(1, fake.count("GET /identity-resource-actions?resourceActionId=" + actionId + "&identityId=" + identity));
    }

    @Test
    void takesAMasqueradeTokenAndRetriesARefusedCallOnceWithAFreshToken() throws Exception {
        // The counter starts at 1, so the first call is refused and every later call is accepted.
        final AtomicInteger refusals = new AtomicInteger(1);
        // Once accepted, the fake echoes the request body as the token, so the test can read back
        // what the client posted.
        fake.routes.put("POST /masquerade", c -> refusals.getAndDecrement() > 0 ? ResponseEntity.status(401).build()
                : ResponseEntity.ok(Map.of("token", c.body())));
        final String token = client.getMasqueradeToken(identity, "io.taltenor.management", Map.of("k", "v"));
        assertEquals(Map.of("identityId", identity.toString(), "audience", "io.taltenor.management", "claims", Map.of("k", "v")),
                FakeAuthServer.JSON.readValue(token, Map.class));
        final List<FakeAuthServer.Call> calls = fake.calls.stream().filter(c -> c.uri().equals("/masquerade")).toList();
        // The retry carried a different bearer than the refused call; two exchanges for the auth
        // audience back this up.
        assertNotEquals(calls.get(0).auth(), calls.get(1).auth());
        assertEquals(2, fake.count("POST /exchange?audience=io.taltenor.auth"));

        refusals.set(1);
        // A 403 on a read is also retried once with a fresh token, after which the domain is
        // found.
        fake.routes.put("GET /domains", c -> refusals.getAndDecrement() > 0 ? ResponseEntity.status(403).build()
                : ResponseEntity.ok(List.of(rec(domainId, "code", "io.taltenor.network", "name", "Network"))));
        assertTrue(client.getDomain("io.taltenor.network").isPresent());
        // A route that always refuses shows there is only one retry: two calls, then Unauthorized
        // reaches the caller.
        fake.routes.put("POST /custom-roles", c -> ResponseEntity.status(401).build());
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> client.createCustomRole("x"));
        assertEquals(2, fake.count("POST /custom-roles"));
    }
}
