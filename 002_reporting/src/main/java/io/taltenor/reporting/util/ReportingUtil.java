/*
 * Reads and rewrites Elasticsearch query JSON with Jackson. insertConstraints parses a query,
 * walks to query.bool.must, appends match_phrase clauses for the organization id and, when one is
 * given, the network id, then re-serializes the tree. getNetworkIdFromQuery reads an id back by
 * trying the networkIdPathMappings entries in order through getNetworkId. toJson wraps a parameter
 * map and a script id into a search-template body. The mapping list is filled once in the static
 * block and afterwards only read; it is the only shared state.
 */
package io.taltenor.reporting.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.StreamSupport;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;
import org.springframework.lang.Nullable;

@Slf4j
public final class ReportingUtil {

    public static final String QUERY = "query";
    public static final String NETWORKID = "networkId";
    public static final String NETWORK_ID = "network_id";
    public static final String NETWORK_ID_KEYWORD = "network_id.keyword";
    /**
     * JSON Pointer paths in the form JsonNode.at expects, each naming the clause array under
     * query.bool.
     */
    public static final String QUERY_MUST_PATH = "/query/bool/must";
    public static final String QUERY_FILTER_PATH = "/query/bool/filter";
    public static final String MATCH_PHRASE = "match_phrase";
    public static final String TERM = "term";

    // Field / path / clause combinations probed, in order, when looking for the network id in a query.
    private static final List<NetworkIdPathMapping> networkIdPathMappings = new ArrayList<>();
    static {
        // Order matters: the first mapping that yields an id wins, so networkId under
        // must/match_phrase is tried before network_id, and the filter path and the term clause
        // come last.
        networkIdPathMappings.add(new NetworkIdPathMapping(NETWORKID, QUERY_MUST_PATH, MATCH_PHRASE));
        networkIdPathMappings.add(new NetworkIdPathMapping(NETWORK_ID, QUERY_MUST_PATH, MATCH_PHRASE));
        networkIdPathMappings.add(new NetworkIdPathMapping(NETWORK_ID_KEYWORD, QUERY_MUST_PATH, MATCH_PHRASE));
        networkIdPathMappings.add(new NetworkIdPathMapping(NETWORK_ID, QUERY_FILTER_PATH, MATCH_PHRASE));
        networkIdPathMappings.add(new NetworkIdPathMapping(NETWORK_ID_KEYWORD, QUERY_MUST_PATH, TERM));
    }

    /**
     * Each level, query, bool and must, is required, and must has to be an array; a missing level
     * throws IllegalArgumentException, while malformed JSON surfaces as IOException from readTree.
     * Clauses are appended without checking for existing ones, so calling this twice adds each id
     * twice.
     */
    public static String insertConstraints(String queryString, UUID networkGroupId, @Nullable UUID networkId, String index) throws IOException {
        final ObjectMapper objectMapper = new ObjectMapper();
        JsonNode queryTree = objectMapper.readTree(queryString);
        JsonNode queryNode = null;
        if (queryTree.has("query")) {
            queryNode = queryTree.get("query");
        } else {
            throw new IllegalArgumentException("query string does not contain a 'query' node.");
        }
        JsonNode boolNode = null;
        if (queryNode.has("bool")) {
            boolNode = queryNode.get("bool");
        } else {
            throw new IllegalArgumentException("query string does not contain a 'query.bool' node.");
        }
        JsonNode mustNode = null;
        if (boolNode.has("must")) {
            mustNode = boolNode.get("must");
        } else {
            throw new IllegalArgumentException("query string does not contain a 'query.bool.must' node.");
        }
        ArrayNode mustArray = null;
        if (mustNode.isArray()) {
            mustArray = (ArrayNode) mustNode;
        } else {
            throw new IllegalArgumentException("array expected at 'query.bool.must'.");
        }
        // networkGroupId must be non-null because insertMatchPhraseTerm calls toString on it.
        insertMatchPhraseTerm(mustArray, "organizationId", networkGroupId);
        if (networkId != null) {
            // For index "ncentityevent" the added clause is
            // {"match_phrase":{"networkId":{"query":"<id>"}}}; any other index, null included,
            // gets network_id.
            final String fieldName = "ncentityevent".equals(index) ? "networkId" : "network_id";
            insertMatchPhraseTerm(mustArray, fieldName, networkId);
        }
        // The whole tree is written back, so other top-level keys such as size or aggs survive
        // unchanged.
        return objectMapper.writeValueAsString(queryTree);
    }

    /**
     * Builds the long form {"match_phrase":{fieldName:{"query":id}}}, the shape getNetworkId reads
     * back through its "query" key.
     */
    private static void insertMatchPhraseTerm(ArrayNode mustArray, String fieldName, UUID id) {
        final JsonNodeFactory factory = JsonNodeFactory.instance;
        final ObjectNode query = factory.objectNode();
        query.put("query", id.toString());
        final ObjectNode field = factory.objectNode();
        field.set(fieldName, query);
        final ObjectNode matchPhrase = factory.objectNode();
        matchPhrase.set("match_phrase", field);
        mustArray.add(matchPhrase);
    }

    /**
     * Bad JSON, a found value that is not a UUID, or any other exception is logged and rethrown as
     * IllegalStateException; Optional.empty() comes only when no mapping finds a value.
     */
    public static Optional<UUID> getNetworkIdFromQuery(String query) {
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            final JsonNode rootNode = objectMapper.readTree(query);
            for (NetworkIdPathMapping networkIdPathMapping : networkIdPathMappings)
            {
                Optional<String> optionalNetworkId = getNetworkId(rootNode, networkIdPathMapping);
                if (optionalNetworkId.isPresent()) {
                    return Optional.of(UUID.fromString(optionalNetworkId.get()));
                }
            }
        }
        catch (Exception e) {
            log.warn("Exception while attempting to get networkId from Elasic Query: {}\n", e.getMessage(), e);
            throw new IllegalStateException("Unable to process legacy elastic search.  See caused by.", e);
        }
        log.info("Unable to find the networkId from the Elastic search query");
        return Optional.empty();
    }

    @SuppressWarnings("java:S1905")
    private static Optional<String> getNetworkId(final JsonNode rootNode, final NetworkIdPathMapping networkIdPathMapping)
    {
        // rootNode.at returns a missing node for an absent path, which iterates as empty, so such
        // a query yields no match; if several clauses carry the field, findAny may return any one
        // of them.
        final Optional<JsonNode> node = StreamSupport.stream(rootNode.at(networkIdPathMapping.getPath()).spliterator(), false)
                .filter(mustNode -> mustNode.has(networkIdPathMapping.getClause()))
                .map(mustNode -> mustNode.get(networkIdPathMapping.getClause()))
                .filter(clause -> clause.has(networkIdPathMapping.getField()))
                .map(clause -> clause.get(networkIdPathMapping.getField()))
                .findAny();
        // Accepts the short form {"field":"id"} and the long forms {"field":{"query":"id"}} (match_phrase)
        // and {"field":{"value":"id"}} (term).
        if (node.isPresent() && (node.get().isTextual())) {
            // Example: {"match_phrase":{"network_id":"abc"}} yields "abc".
            return Optional.ofNullable(node.get().asText());
        }
        if (node.isPresent() && node.get().isObject() && !node.get().isEmpty()) {
            // Example: {"term":{"network_id.keyword":{"value":"x"}}} has no query key, so value is
            // read and "x" is returned. An object holding neither key makes get return null, and
            // the resulting exception becomes IllegalStateException in getNetworkIdFromQuery.
            return Optional.ofNullable(node.get().get(node.get().has("query") ? "query" : "value").asText());
        }
        // An empty object or any other node type, such as a number, gives empty.
        return Optional.empty();
    }

    /**
     * Example: scriptId "s1" and a map holding size_query_param=10 give {"id": "s1","params":
     * {"size_query_param":10}}, a search-template request body.
     */
    public static String toJson(Map<String, Object> map, String scriptId) {
        String rawJsonRequest = "";
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            rawJsonRequest = "{\"id\": \""+ scriptId +"\",\"params\": "+ objectMapper.writeValueAsString(map) + "}";
        } catch (Exception e) {
            log.warn("Exception while generating raw JSON Request: {}\n", e);
            throw new IllegalStateException("Unable to ceate JSON request for elastic search.  See caused by.", e);
        }
        return rawJsonRequest;
    }

    private ReportingUtil() {
        // Throws even when reached through reflection, so the class is used only through its
        // static members.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    @Value
    private static class NetworkIdPathMapping {
        private String field;
        private String path;
        private String clause;
    }
}
