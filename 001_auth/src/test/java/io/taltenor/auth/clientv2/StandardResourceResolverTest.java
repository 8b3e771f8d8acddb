/*
 * Tests StandardResourceResolver over a MockAuthEntityResolver. Annotated test classes stand for
 * resource types, and a map of instances keyed by id takes the place of storage. setTypeResolution
 * tells the resolver how to load each class from that map. The resolver maps a class to its
 * resource type, builds ancestry paths by following declared parent-id fields, and reads owners.
 * It also looks up actions, picks domains per class or per package, and caches parents until the
 * cache is flushed.
 */
package io.taltenor.auth.clientv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.MockAuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Value;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StandardResourceResolverTest {

    @Value
    @AuthResourceType
    static class NetworkGroup {
        UUID id;
        /**
         * getOwnerIdentityId reads this field for a group. Network has no such field, and its
         * owner comes back null.
         */
        UUID ownerIdentityId;
    }

    @Value
    @AuthResourceType(parent = NetworkGroup.class, parentId = "networkGroupId")
    static class Network {
        UUID id;
        UUID networkGroupId;
    }

    /** Declares no parent, though its type has one. */
    @Value
    @AuthResourceType(code = "network")
    static class Orphan {
        UUID id;
    }

    @Value
    @AuthResourceType(code = "port")
    static class Port {
        UUID id;
    }

    private final MockAuthEntityResolver entities = new MockAuthEntityResolver();
    /**
     * The type resolutions read this map on each call, so removing an entry makes that resource
     * unloadable unless its path is cached.
     */
    private final Map<UUID, Object> resources = new HashMap<>();
    private final UUID owner = UUID.randomUUID();
    private final NetworkGroup group = new NetworkGroup(UUID.randomUUID(), owner);
    private final Network network = new Network(UUID.randomUUID(), group.getId());
    private ResourceType groupType;
    private ResourceType networkType;
    private ResourceAction read;
    private Domain domain;
    private StandardResourceResolver resolver;

    @BeforeEach
    void setUp() {
        // The mock resolver keeps static state, so it is cleared before each test.
        MockAuthEntityResolver.clear();
        domain = entities.createDomain("io.taltenor.network");
        groupType = entities.createRootResourceType("network-group", domain);
        networkType = entities.createChildResourceType("network", groupType);
        read = entities.createResourceAction("read-elastic-search", networkType);
        resources.put(group.getId(), group);
        resources.put(network.getId(), network);
        resolver = new StandardResourceResolver(entities, domain)
                .setTypeResolution(NetworkGroup.class, id -> (NetworkGroup) resources.get(id))
                .setTypeResolution(Network.class, id -> (Network) resources.get(id));
    }

    @Test
    void resolvesTypePathOwnerAndActionOfAnnotatedClasses() {
        assertEquals(networkType, resolver.getResourceType(Network.class));
        assertEquals(ResourceIdPath.to(networkType, network.getId()).withParent(groupType, group.getId()).build(),
                resolver.getResourceIdPath(networkType, network.getId()));
        assertEquals(owner, resolver.getOwnerIdentityId(groupType, group.getId()));
        assertNull(resolver.getOwnerIdentityId(networkType, network.getId()));
        assertEquals(read, resolver.getResourceAction("read-elastic-search", networkType));
    }

    @Test
    void givesAClassDomainOnlyToThatClassNotToOneWhoseNameItPrefixes() {
        Domain other = entities.createDomain("io.taltenor.other");
        // A domain set for Network must not reach NetworkGroup, whose class name begins with
        // Network's.
        StandardResourceResolver byClass = new StandardResourceResolver(entities, domain).setDomain(Network.class, other);
        assertEquals(domain, byClass.resolveDomain(NetworkGroup.class));
        assertEquals(other, byClass.resolveDomain(Network.class));
        Domain byPackage = entities.createDomain("io.taltenor.package");
        // A package-level domain applies to Port, which has no class-level entry.
        assertEquals(byPackage, byClass.setDomain(Port.class.getPackage(), byPackage).resolveDomain(Port.class));
    }

    @Test
    void cachesParentsUntilFlushedAndRefusesWhatItCannotResolve() {
        // The first call caches the network's path. After the network leaves the map, the path
        // still has its two entries.
        resolver.getResourceIdPath(networkType, network.getId());
        resources.remove(network.getId());
        assertEquals(2, resolver.getResourceIdPath(networkType, network.getId()).getSize());
        // Once the cache is flushed the network cannot be loaded, and the resolver throws.
        resolver.flushPathCache();
        assertThrows(IllegalStateException.class, () -> resolver.getResourceIdPath(networkType, network.getId()));

        // Each unresolvable request throws IllegalStateException rather than returning null: an
        // unknown type, a class whose annotation lacks its type's parent, and an unknown action
        // code.
        assertThrows(IllegalStateException.class, () -> resolver.getResourceType(Port.class));
        assertThrows(IllegalStateException.class, () -> resolver.setTypeResolution(Orphan.class, id -> null));
        assertThrows(IllegalStateException.class, () -> resolver.getResourceAction("write", networkType));
    }
}
