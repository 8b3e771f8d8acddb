/*
 * Starts the whole reporting application on a random port, with the auth service URL and the Auth0
 * issuer both pointing at one FakeAuthServer. The test checks the domain bean served by GET
 * /domains, the single client-credentials token request, and that at least one exchange call
 * happened. It also checks that a ResourceIdPath string resolves through the served resource type,
 * and that a search without a token answers 403 and shows up in the diagnostics log.
 */
package io.taltenor.reporting;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.FakeAuthServer;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The service started with its own settings, the auth service and Auth0 answered by a local test
 * server: it signs in, exchanges its token, loads its domain and registers the path deserializer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ReportingApplicationStartTest {

    private static final UUID DOMAIN = UUID.randomUUID();
    private static final UUID GROUP_TYPE = UUID.randomUUID();
    private static final FakeAuthServer AUTH = server();

    @DynamicPropertySource
    static void settings(final DynamicPropertyRegistry registry) {
        // The fixed client secret only has to be present for startup; the fake server answers the
        // token request whatever it is.
        registry.add("io.taltenor.auth.serviceUrl", () -> AUTH.url);
        registry.add("io.taltenor.auth.provider.auth0.issuer", () -> AUTH.url);
        registry.add("io.taltenor.reporting.provider.auth0.clientsecret", () -> "secret");
    }

    @Autowired
    private Domain domain;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private TestRestTemplate rest;

    /**
     * The fake server lives for the whole class and is closed once, after every test has run.
     */
    @AfterAll
    static void stop() {
        AUTH.close();
    }

    @Test
    void startsSignedInWithItsDomainAndFilter(final CapturedOutput output) throws Exception {
        // count takes a "METHOD path" key. The token endpoint must be hit exactly once, while the
        // exchange endpoint must be hit at least once.
        assertThat(domain.getId()).isEqualTo(DOMAIN);
        assertThat(AUTH.count("POST /oauth/token")).isEqualTo(1);
        assertThat(AUTH.count("POST /exchange?audience=")).isPositive();

        final UUID group = UUID.randomUUID();
        // The "network-group" code is found among the resource types served by the fake server, so
        // the single element must carry GROUP_TYPE and the parsed group id.
        final ResourceIdPath path = objectMapper.readValue(
                "\"io.taltenor.network:network-group:" + group + "\"", ResourceIdPath.class);
        assertThat(path.getPath()).singleElement()
                .satisfies(e -> assertThat(e.getResourceTypeId()).isEqualTo(GROUP_TYPE))
                .satisfies(e -> assertThat(e.getResourceId()).isEqualTo(group));

        // No Authorization header is sent, so the search is refused with 403.
        // DiagnosticsServletFilter must still log its "answer ... status 403" line.
        final ResponseEntity<String> answer = rest.postForEntity(
                "/elastic/ncevents/" + group + "/_search", "{}", String.class);
        assertThat(answer.getStatusCode().value()).isEqualTo(403);
        assertThat(output).contains("answer POST /elastic/ncevents/" + group + "/_search status 403");
    }

    private static FakeAuthServer server() {
        try {
            final FakeAuthServer server = new FakeAuthServer();
            final Instant now = Instant.now();
            final UUID by = UUID.randomUUID();
            // Routes are keyed "METHOD path". The one domain carries the code io.taltenor.network,
            // the code that the path string at the start of the test uses.
            server.routes.put("GET /domains", c -> ResponseEntity.ok(List.of(
                    new Domain(DOMAIN, "Network", "io.taltenor.network", by, now, now))));
            final Map<String, Object> groupType = new HashMap<>(Map.of("id", GROUP_TYPE, "domainId", DOMAIN,
                    "name", "Network Group", "code", "network-group", "createdBy", by, "createdAt", now, "updatedAt", now));
            server.routes.put("GET /resource-types", c -> ResponseEntity.ok(List.of(groupType)));
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
