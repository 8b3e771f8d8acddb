/*
 * Tests ResourceIdPath: building one from child to parent, its canonical string
 * "domain:type:id,type:id" and its JSON form. The converter resolves domain and type codes through
 * the fixture's resolver. Malformed strings and JSON must fail with IllegalArgumentException whose
 * message starts "Invalid path.". An empty path without a domain id must compare without failing
 * but cannot be printed.
 */
package io.taltenor.auth.domainv2.ancestry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.domainv2.AuthFixture;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ResourceIdPathTest {

    private final AuthFixture f = new AuthFixture();
    private final ResourceIdPathConverter converter = new ResourceIdPathConverter(f.resolver);
    private final UUID g = UUID.randomUUID();
    private final UUID n = UUID.randomUUID();

    ResourceIdPathTest() throws ReflectiveOperationException {
    }

    @Test
    void buildsAPathAndReadsItsStringAndJsonFormsBack() throws Exception {
        // The path is built from the child up, yet the elements come out root first: [g, n]. Its
        // domain id is the network domain's.
        ResourceIdPath path = ResourceIdPath.to(f.net, n).withParent(f.group, g).build();
        assertEquals(List.of(g, n), path.getPath().stream().map(ResourceIdPath.Element::getResourceId).toList());
        assertEquals(f.network.getId(), path.getDomainId());
        // A parent of the same type as its child is refused.
        assertThrows(IllegalArgumentException.class, () -> ResourceIdPath.to(f.net, n).withParent(f.net, g));

        String text = path.toCanonicalString(f.network);
        assertEquals("io.taltenor.network:network-group:" + g + ",network:" + n, text);
        assertEquals(path, converter.convert(text));
        // Percent-encoded separators are accepted in either letter case: %3a for ':' and %2C for
        // ','.
        assertEquals(path, converter.convert(text.replace(":", "%3a").replace(",", "%2C")));
        // A bare domain code parses to an empty path that still carries that domain's id.
        ResourceIdPath domainOnly = converter.convert("io.taltenor.network");
        assertTrue(domainOnly.isEmpty());
        assertEquals(f.network.getId(), domainOnly.getDomainId());

        ObjectMapper mapper = new ObjectMapper();
        // JSON reads back both the form the mapper writes and the canonical string given as a JSON
        // string.
        assertEquals(path, mapper.readValue(mapper.writeValueAsString(path), ResourceIdPath.class));
        assertEquals(path, mapper.readValue('"' + text + '"', ResourceIdPath.class));
    }

    @Test
    void refusesAMalformedPath() {
        // The bad inputs in order: an unknown domain, a type with no id, an unknown type code, an
        // id that is not a UUID, a wrong separator, a trailing comma, and a network placed before
        // its group.
        String d = "io.taltenor.network:";
        for (String bad : List.of("nowhere", d + "network-group", d + "galaxy:" + g, d + "network-group:not-a-uuid",
                d + "network-group:" + g + ";", d + "network-group:" + g + ",", d + "network:" + n + ",network-group:" + g)) {
            var e = assertThrows(IllegalArgumentException.class, () -> converter.convert(bad), bad);
            assertTrue(e.getMessage().startsWith("Invalid path."), e.getMessage());
        }
        // A JSON element whose type id matches no known type must also be refused with the same
        // message prefix.
        String json = "[{\"resourceTypeId\":\"" + UUID.randomUUID() + "\",\"resourceId\":\"" + g + "\"}]";
        var e = assertThrows(IllegalArgumentException.class, () -> new ObjectMapper().readValue(json, ResourceIdPath.class));
        assertTrue(e.getMessage().startsWith("Invalid path."), e.getMessage());
    }

    @Test
    void comparesAnEmptyPathWithoutADomainIdWithoutFailing() {
        // empty() carries no domain id. Prefix checks against a real path return false, an empty
        // path is an id prefix of another empty one, and printing it throws IllegalStateException.
        ResourceIdPath none = ResourceIdPath.empty();
        assertFalse(ResourceIdPath.isTypePrefix(none, f.groupPath(g)));
        assertFalse(ResourceIdPath.isIdPrefix(none, f.groupPath(g)));
        assertTrue(ResourceIdPath.isIdPrefix(none, ResourceIdPath.empty()));
        assertThrows(IllegalStateException.class, () -> none.toCanonicalString(f.network));
    }
}
