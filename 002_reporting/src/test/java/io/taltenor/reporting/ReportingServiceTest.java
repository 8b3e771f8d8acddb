/*
 * Runs the reporting service under the "test" profile through MockMvc. Tokens are signed with a
 * key made here, and the only verification key is that key's public half. AuthClientV2 forwards
 * its calls to a MockAuthEntityResolver that holds the grants, and a Mockito RestClient stands in
 * for Elasticsearch. Grants are set up once before all tests, and the Elasticsearch answer is
 * stubbed again before each test. Each test then checks the status, the error body or the request
 * that reached Elasticsearch.
 */
package io.taltenor.reporting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.domainv2.MockAuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The service with its own configuration under the "test" profile: NF tokens signed by a key made
 * here, grants held by a {@link MockAuthEntityResolver}, Elasticsearch answered by a mock client.
 */
@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureObservability(metrics = false)
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class ReportingServiceTest {

    /**
     * Generated once for the class. token() signs with its private key, and the verification
     * resolver returns its public key.
     */
    private static final RsaJsonWebKey KEY = key();
    /**
     * Shared by the token claims, the delegating AuthClientV2 and grants(). Its state is cleared
     * through the static MockAuthEntityResolver.clear() first.
     */
    private static final MockAuthEntityResolver AUTH = new MockAuthEntityResolver();
    private static final UUID GROUP = UUID.randomUUID();
    /**
     * Names used in the CSV rows. NET and OTHER are network ids, GROUP_USER and NET_USER hold read
     * grants, and NOBODY holds none. An empty cell gives null (no header sent), and "BAD" is not
     * here because it is sent as a malformed token.
     */
    private static final Map<String, UUID> IDS = Map.of("NET", UUID.randomUUID(), "OTHER", UUID.randomUUID(),
            "GROUP_USER", UUID.randomUUID(), "NET_USER", UUID.randomUUID(), "NOBODY", UUID.randomUUID());
    /**
     * A search answer with no hits; a successful call must return it unchanged as the body.
     */
    private static final String ES_ANSWER = "{\"hits\":{\"total\":{\"value\":0},\"hits\":[]}}";

    @TestConfiguration
    static class Beans {
        /**
         * The resolver ignores the token's header and always returns the one public key.
         */
        @Bean
        VerificationKeyResolver jwtVerificationResolver() {
            return (jws, nested) -> KEY.getPublicKey();
        }

        @Bean
        AuthClientV2 authClientV2() {
            // delegatesTo forwards each AuthClientV2 call to the method with the same signature on
            // AUTH.
            return mock(AuthClientV2.class, delegatesTo(AUTH));
        }
    }

    /**
     * Spring resets this mock after each test by default, which is why the stubbing is redone
     * before each test and sent() sees only the current test's request.
     */
    @MockitoBean
    private RestClient elastic;

    @Autowired
    private MockMvc mvc;

    /**
     * The grant model: a network domain, network-group as the root type, network beneath it, and a
     * read-elastic-search action on networks. GROUP_USER may read anywhere under GROUP, while
     * NET_USER may read only network NET within GROUP.
     */
    @BeforeAll
    static void grants() {
        MockAuthEntityResolver.clear();
        final Domain domain = AUTH.createDomain("io.taltenor.network");
        final ResourceType group = AUTH.createRootResourceType("network-group", domain);
        final ResourceType network = AUTH.createChildResourceType("network", group);
        final ResourceAction read = AUTH.createResourceAction("read-elastic-search", network);
        AUTH.createIdentityResourceAction(IDS.get("GROUP_USER"), read, ResourceIdPath.to(group, GROUP).build());
        AUTH.createIdentityResourceAction(IDS.get("NET_USER"), read,
                ResourceIdPath.to(network, IDS.get("NET")).withParent(group, GROUP).build());
    }

    /**
     * A fresh response and entity are stubbed before every test because the mock is reset after
     * each one.
     */
    @BeforeEach
    void elasticAnswers() throws Exception {
        final Response response = mock(Response.class);
        when(response.getEntity()).thenReturn(new StringEntity(ES_ANSWER, ContentType.APPLICATION_JSON));
        when(elastic.performRequest(any())).thenReturn(response);
    }

    /**
     * The grant is checked on the network group, or on the network named by the parameter or in
     * the query; the allowed query reaches Elasticsearch with the constraints added.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "GROUP_USER | ncevents      |       |     | 200 |",
            "GROUP_USER | ncentityevent | NET   |     | 200 | networkId",
            "NET_USER   | ncevents      |       | NET | 200 | network_id",
            "NET_USER   | ncevents      | NET   |     | 200 | network_id",
            "NET_USER   | ncevents      |       |     | 403 |",
            "NET_USER   | ncevents      | OTHER |     | 403 |",
            "NOBODY     | ncevents      |       |     | 403 |",
            "           | ncevents      |       |     | 403 |",
            "BAD        | ncevents      |       |     | 401 |"})
    void legacySearch(String who, String index, String param, String inQuery, int status, String field)
            throws Exception {
        // Columns: who calls, index, the networkId request parameter, a network already in the
        // query, the expected status, and the network field expected to be added. inQuery puts a
        // networkId match into the must list; for example, row three starts with [networkId NET].
        final String must = inQuery == null ? "" : match("networkId", IDS.get(inQuery));
        final MockHttpServletRequestBuilder request = post("/elastic/{index}/{group}/_search", index, GROUP)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"size\":3,\"query\":{\"bool\":{\"must\":[" + must + "]}}}");
        // The parameter names a network, so the grant is expected to be checked at that network
        // rather than at the whole group.
        if (param != null) {
            request.param("networkId", IDS.get(param).toString());
        }
        // "BAD" sends the unparsable token x.y.z and expects 401, while a null caller sends no
        // header and expects 403.
        if (who != null) {
            request.header("Authorization", "Bearer " + ("BAD".equals(who) ? "x.y.z" : token(IDS.get(who))));
        }
        final String body = mvc.perform(request).andExpect(status().is(status)).andReturn().getResponse().getContentAsString();
        // Any refused request must never reach Elasticsearch.
        if (status != 200) {
            verify(elastic, never()).performRequest(any());
            return;
        }
        assertThat(body).isEqualTo(ES_ANSWER);
        final Request sent = sent();
        // The endpoint is the index name with "-*" appended, followed by /_search.
        assertThat(sent.getEndpoint()).isEqualTo("/" + index + "-*/_search");
        // The expected must list is the original clauses, then organizationId set to GROUP, then
        // the field column's match using the parameter's network or, failing that, the query's
        // network. Row two gives [organizationId GROUP, networkId NET]. Both sides are compared as
        // JSON trees.
        final String net = field == null ? "" : "," + match(field, IDS.get(param != null ? param : inQuery));
        assertThat(json(EntityUtils.toString(sent.getEntity()))).isEqualTo(json(
                "{\"size\":3,\"query\":{\"bool\":{\"must\":[" + must + (must.isEmpty() ? "" : ",")
                        + match("organizationId", GROUP) + net + "]}}}"));
    }

    /**
     * The grant is checked on the network group; the index's handler maps the template's parameters
     * into {"id", "params"} for the template endpoint; requests it can't serve answer an error body.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "GROUP_USER | ncutilization | {\"template\":\"nw_utilization_resource_tmpl\",\"size\":\"5\"} | 200 |",
            "NOBODY     | ncutilization | {\"template\":\"nw_utilization_resource_tmpl\",\"size\":\"5\"} | 403 | lacks authorization",
            "           | ncutilization | {\"template\":\"nw_utilization_resource_tmpl\",\"size\":\"5\"} | 403 | lacks authorization",
            "GROUP_USER | ncutilization | {\"size\":\"5\"}                                               | 400 | template",
            "GROUP_USER | ncfoo         | {\"template\":\"nw_utilization_resource_tmpl\"}                | 500 | No Template Handler found for the index:  ncfoo",
            "GROUP_USER | ncevents      | {\"template\":\"nw_utilization_resource_tmpl\"}                | 500 | template not found"})
    void templateSearch(String who, String index, String request, int status, String error) throws Exception {
        // The template path ends with a slash. Rows cover: a valid request; no grant and no token
        // (403); a missing template (400); an unknown index (500); and an index without that
        // template (500).
        final MockHttpServletRequestBuilder post = post("/elastic/{index}/{group}/_templatesearch/", index, GROUP)
                .contentType(MediaType.APPLICATION_JSON).content(request);
        if (who != null) {
            post.header("Authorization", "Bearer " + token(IDS.get(who)));
        }
        final var result = mvc.perform(post).andExpect(status().is(status));
        if (status != 200) {
            // Error bodies put the code under status.code, and the first error must contain the
            // last CSV cell.
            result.andExpect(jsonPath("$.status.code").value(status))
                    .andExpect(jsonPath("$.errors[0]").value(org.hamcrest.Matchers.containsString(error)));
            return;
        }
        result.andExpect(r -> assertThat(r.getResponse().getContentAsString()).isEqualTo(ES_ANSWER));
        final Request sent = sent();
        // The template request goes to the index pattern's /_search/template endpoint. The
        // template name becomes "id", and each parameter is renamed with a _query_param suffix;
        // organizationId comes from the path's group, not from the request.
        assertThat(sent.getEndpoint()).isEqualTo("/ncutilization-*/_search/template");
        final JsonNode body = json(EntityUtils.toString(sent.getEntity()));
        assertThat(body.get("id").asText()).isEqualTo("nw_utilization_resource_tmpl");
        assertThat(body.get("params").get("organizationId_query_param").asText()).isEqualTo(GROUP.toString());
        assertThat(body.get("params").get("size_query_param").asText()).isEqualTo("5");
    }

    /**
     * A must clause sent as an object instead of an array answers 400. The body must have the code
     * and label, a trace id of 16 to 32 hex digits and the message, and the filter must log the
     * 400 answer.
     */
    @Test
    void errorBodyAndDiagnostics(CapturedOutput output) throws Exception {
        mvc.perform(post("/elastic/ncevents/{group}/_search", GROUP)
                        .header("Authorization", "Bearer " + token(IDS.get("GROUP_USER")))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"query\":{\"bool\":{\"must\":{}}}}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.status.code").value(400))
                .andExpect(jsonPath("$.status.label").value("Bad Request"))
                .andExpect(jsonPath("$.traceId").value(org.hamcrest.Matchers.matchesPattern("[0-9a-f]{16,32}")))
                .andExpect(jsonPath("$.errors[0]").value("array expected at 'query.bool.must'."));
        assertThat(output).contains("answer POST /elastic/ncevents/" + GROUP + "/_search status 400");
    }

    /**
     * verify without a count means exactly one request reached Elasticsearch, and it must be a
     * POST.
     */
    private Request sent() throws Exception {
        final ArgumentCaptor<Request> captor = ArgumentCaptor.forClass(Request.class);
        verify(elastic).performRequest(captor.capture());
        assertThat(captor.getValue().getMethod()).isEqualTo("POST");
        return captor.getValue();
    }

    private static String match(String field, UUID id) {
        return "{\"match_phrase\":{\"" + field + "\":{\"query\":\"" + id + "\"}}}";
    }

    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text);
    }

    /**
     * A five-minute token for the identity, carrying issuer, audience and subject, plus every
     * claim AUTH builds from that identity's grants. It is signed RS256 with KEY so the configured
     * resolver can verify it.
     */
    private static String token(UUID identity) throws Exception {
        final JwtClaims claims = new JwtClaims();
        claims.setIssuer("TalteNor");
        claims.setAudience("io.taltenor.management");
        claims.setSubject(identity.toString());
        claims.setExpirationTimeMinutesInTheFuture(5);
        AUTH.buildTokenClaims(new ObjectMapper(), identity).forEach(claims::setClaim);
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(KEY.getPrivateKey());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    /**
     * A 2048-bit key. The generator's checked exception is rethrown unchecked because the key is
     * made in a static initializer.
     */
    private static RsaJsonWebKey key() {
        try {
            return RsaJwkGenerator.generateJwk(2048);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
