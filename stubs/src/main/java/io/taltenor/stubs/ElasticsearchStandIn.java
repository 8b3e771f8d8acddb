/*
 * Serves a fake Elasticsearch search API from an in-memory copy of a JSON data file. Top-level
 * keys starting with an underscore are skipped. createServer builds the HTTPS server, and handle
 * is the request handler to register on it. handle checks basic auth, then passes the body to
 * search, either directly or after render fills a stored template. search keeps the documents for
 * which matches (with bool, range, values and tokens) holds, then sorts and pages them. Failures
 * are thrown as Answer values that carry an Elasticsearch-shaped error body.
 */
package io.taltenor.stubs;

import static io.taltenor.stubs.StandIns.JSON;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.taltenor.stubs.StandIns.Answer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Elasticsearch, for local runs only: it is not Elasticsearch. HTTPS with a
 * certificate made at start (by the JDK's keytool, in a temporary folder) and basic auth. Documents
 * come from a JSON data file (an object whose keys are index names, each an array of
 * {@code {"_id", "_source"}}), search templates from one file per id ({@code <id>.mustache}) with
 * {@code {{name}}} placeholders and {@code {{#name}}…{{/name}}} / {@code {{^name}}…{{/name}}}
 * sections. It answers {@code POST /{indexes}/_search} and {@code POST /{indexes}/_search/template}
 * for the queries {@code bool} (must, filter, should, must_not), {@code match_all},
 * {@code match_phrase}, {@code match}, {@code term}, {@code terms}, {@code range} and
 * {@code exists}, with {@code size}, {@code from} and {@code sort}; aggregations are not computed.
 */
final class ElasticsearchStandIn {

    private static final Pattern SECTION = Pattern.compile("\\{\\{([#^])\\s*([\\w.-]+)\\s*}}(.*?)\\{\\{/\\s*\\2\\s*}}", Pattern.DOTALL);
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*([\\w.-]+)\\s*}}");

    private final Map<String, List<JsonNode>> indexes = new LinkedHashMap<>();
    private final Path templates;
    private final String expectedAuthorization;

    ElasticsearchStandIn(Path dataFile, Path templates, String uid, String pwd) throws IOException {
        JSON.readTree(dataFile.toFile()).fields().forEachRemaining(e -> {
            if (e.getKey().startsWith("_")) {
                return;
            }
            final List<JsonNode> docs = new ArrayList<>();
            e.getValue().forEach(docs::add);
            indexes.put(e.getKey(), docs);
        });
        this.templates = templates;
        this.expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString((uid + ":" + pwd).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An HTTPS server on the loopback address with a new self-signed certificate for localhost,
     * which is also written to {@code truststore} (password {@code changeit}).
     */
    HttpsServer createServer(int port, Path truststore) throws Exception {
        final Path dir = Files.createTempDirectory("es-stand-in");
        final Path keystore = dir.resolve("es.p12");
        final char[] password = UUID.randomUUID().toString().toCharArray();
        final Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "es", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, password);
        }
        Files.delete(keystore);
        Files.delete(dir);
        // The certificate alone, in a trust store for the reporting service (javax.net.ssl.trustStore)
        final KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("es", store.getCertificate("es"));
        try (OutputStream out = Files.newOutputStream(truststore)) {
            trust.store(out, "changeit".toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    void handle(HttpExchange ex) throws IOException {
        if (!expectedAuthorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
            throw error(401, "security_exception", "missing or wrong authentication credentials for REST request [" + ex.getRequestURI() + "]");
        }
        final String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
        final boolean search = "POST".equals(ex.getRequestMethod()) || "GET".equals(ex.getRequestMethod());
        if (search && seg.length == 2 && "_search".equals(seg[1])) {
            StandIns.send(ex, 200, search(seg[0], object(StandIns.bodyText(ex))));
        } else if (search && seg.length == 3 && "_search".equals(seg[1]) && "template".equals(seg[2])) {
            StandIns.send(ex, 200, search(seg[0], render(object(StandIns.bodyText(ex)))));
        } else {
            throw error(400, "illegal_argument_exception",
                    "no handler found for uri [" + ex.getRequestURI() + "] and method [" + ex.getRequestMethod() + "]");
        }
    }

    /** Fills the stored template named by {@code id} from {@code params}. */
    private JsonNode render(JsonNode request) {
        final String id = request.path("id").asText("");
        if (id.isEmpty()) {
            throw error(400, "action_request_validation_exception", "Validation Failed: 1: template id is missing;");
        }
        final Path file = templates.resolve(id + ".mustache");
        if (!id.matches("[\\w.-]+") || !Files.isRegularFile(file)) {
            throw error(404, "resource_not_found_exception", "unable to find script [" + id + "] in cluster state");
        }
        final JsonNode params = request.path("params");
        String text;
        try {
            text = Files.readString(file).replaceAll("(?s)\\{\\{!.*?}}", "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Each section is kept or dropped once: a non-empty array is not repeated per element as
        // mustache does.
        for (Matcher m = SECTION.matcher(text); m.find(); m = SECTION.matcher(text)) {
            final JsonNode value = params.path(m.group(2));
            final boolean truthy = !value.isMissingNode() && !value.isNull() && !(value.isBoolean() && !value.asBoolean())
                    && !(value.isTextual() && value.asText().isEmpty()) && !(value.isArray() && value.isEmpty());
            text = text.substring(0, m.start()) + (truthy == "#".equals(m.group(1)) ? m.group(3) : "") + text.substring(m.end());
        }
        final StringBuilder filled = new StringBuilder();
        final Matcher m = VARIABLE.matcher(text);
        while (m.find()) {
            // A dotted name such as a.b is looked up as one literal key of params, whereas
            // mustache walks into nested objects.
            final JsonNode value = params.path(m.group(1));
            final String raw = value.isMissingNode() || value.isNull() ? "" : value.isValueNode() ? value.asText() : value.toString();
            // like Elasticsearch's JSON escaping of mustache values: the text of a JSON string without its quotes
            final String escaped = JSON.getNodeFactory().textNode(raw).toString();
            m.appendReplacement(filled, Matcher.quoteReplacement(escaped.substring(1, escaped.length() - 1)));
        }
        m.appendTail(filled);
        return object(filled.toString());
    }

    private static JsonNode object(String text) {
        try {
            final JsonNode body = text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
            if (!body.isObject()) {
                throw error(400, "parsing_exception", "request body must be a JSON object");
            }
            return body;
        } catch (JsonProcessingException e) {
            throw error(400, "x_content_parse_exception", e.getOriginalMessage());
        }
    }

    private ObjectNode search(String indexPattern, JsonNode body) {
        final long start = System.nanoTime();
        final List<String> names = matchingIndexes(indexPattern);
        final int from = nonNegative(body, "from", 0);
        final int size = nonNegative(body, "size", 10);
        final JsonNode query = body.has("query") ? body.get("query") : null;
        final List<ObjectNode> hits = new ArrayList<>();
        for (String name : names) {
            for (JsonNode doc : indexes.get(name)) {
                if (query == null || matches(query, doc.path("_source"))) {
                    // Every hit scores 1.0 whatever the query, whereas Elasticsearch ranks hits by
                    // relevance. Unsorted results keep index order, then data-file order.
                    final ObjectNode hit = JSON.createObjectNode().put("_index", name).put("_id", doc.path("_id").asText()).put("_score", 1.0);
                    hit.set("_source", doc.path("_source"));
                    hits.add(hit);
                }
            }
        }
        sort(hits, body.get("sort"));
        final ObjectNode result = JSON.createObjectNode().put("took", (System.nanoTime() - start) / 1_000_000).put("timed_out", false);
        result.putObject("_shards").put("total", names.size()).put("successful", names.size()).put("skipped", 0).put("failed", 0);
        final ObjectNode hitsNode = result.putObject("hits");
        // The total is always exact with relation eq, whereas Elasticsearch by default counts
        // exactly only up to 10,000 hits and then reports gte.
        hitsNode.putObject("total").put("value", hits.size()).put("relation", "eq");
        // Sorted hits still carry _score 1.0 here, whereas Elasticsearch gives sorted hits a null
        // _score unless track_scores is set.
        if (hits.isEmpty() || body.has("sort")) {
            hitsNode.putNull("max_score");
        } else {
            hitsNode.put("max_score", 1.0);
        }
        // No result window limit applies here, whereas Elasticsearch by default rejects from plus
        // size above 10,000.
        hitsNode.putArray("hits").addAll(hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size())));
        return result;
    }

    /** Comma-separated names or {@code *} patterns; a plain name that is not there answers 404. */
    private List<String> matchingIndexes(String pattern) {
        final List<String> names = new ArrayList<>();
        for (String part : pattern.split(",")) {
            final String regex = ("\\Q" + part + "\\E").replace("*", "\\E.*\\Q");
            final List<String> found = indexes.keySet().stream().filter(n -> n.matches(regex) && !names.contains(n)).toList();
            if (found.isEmpty() && !part.contains("*")) {
                throw error(404, "index_not_found_exception", "no such index [" + part + "]");
            }
            names.addAll(found);
        }
        return names;
    }

    private static int nonNegative(JsonNode body, String name, int otherwise) {
        final JsonNode value = body.get(name);
        if (value == null) {
            return otherwise;
        }
        if (!value.canConvertToInt() && !(value.isTextual() && value.asText().matches("\\d+"))) {
            throw error(400, "parsing_exception", "[" + name + "] must be a number, found [" + value + "]");
        }
        final int n = value.asInt();
        if (n < 0) {
            throw error(400, "illegal_argument_exception", "[" + name + "] parameter cannot be negative, found [" + n + "]");
        }
        return n;
    }

    /** {@code [{"field": {"order": "desc"}}, {"field": "asc"}, "field"]}; missing values go last. */
    private static void sort(List<ObjectNode> hits, JsonNode sort) {
        if (sort == null) {
            return;
        }
        Comparator<ObjectNode> order = (a, b) -> 0;
        for (JsonNode key : sort.isArray() ? sort : JSON.createArrayNode().add(sort)) {
            final String field = key.isTextual() ? key.asText() : key.fieldNames().hasNext() ? key.fieldNames().next() : "";
            final JsonNode spec = key.isTextual() ? null : key.get(field);
            final String direction = spec == null ? "asc" : spec.isTextual() ? spec.asText() : spec.path("order").asText("asc");
            if (field.isEmpty() || !direction.matches("asc|desc")) {
                throw error(400, "parsing_exception", "malformed sort [" + key + "]");
            }
            // A field that no document has just leaves the order unchanged, whereas Elasticsearch
            // rejects an unmapped sort field unless unmapped_type is given. Values are compared by
            // compare, not by field mapping.
            final Comparator<ObjectNode> byField = (a, b) -> {
                final List<JsonNode> x = values(a.get("_source"), field);
                final List<JsonNode> y = values(b.get("_source"), field);
                return x.isEmpty() || y.isEmpty() ? Boolean.compare(x.isEmpty(), y.isEmpty())
                        : "desc".equals(direction) ? compare(y.get(0), x.get(0)) : compare(x.get(0), y.get(0));
            };
            order = order.thenComparing(byField);
        }
        hits.sort(order);
    }

    /** Whether a document's source satisfies a query clause; a malformed clause answers 400. */
    private static boolean matches(JsonNode clause, JsonNode source) {
        if (!clause.isObject() || clause.size() != 1) {
            throw error(400, "parsing_exception", "[_na] query malformed, must be an object with one query name: " + clause);
        }
        final String kind = clause.fieldNames().next();
        final JsonNode body = clause.get(kind);
        switch (kind) {
            case "match_all":
                return true;
            case "bool":
                return bool(body, source);
            case "exists":
                return !values(source, body.path("field").asText()).isEmpty();
            case "match_phrase":
            case "match":
            case "term":
            case "terms":
            case "range":
                break;
            default:
                throw error(400, "parsing_exception", "unknown query [" + kind + "]");
        }
        if (!body.isObject() || body.size() != 1) {
            throw error(400, "parsing_exception", "[" + kind + "] query must name exactly one field: " + body);
        }
        final String field = body.fieldNames().next();
        final JsonNode spec = body.get(field);
        final List<JsonNode> docValues = values(source, field);
        switch (kind) {
            case "range":
                return range(spec, docValues);
            case "terms":
                if (!spec.isArray()) {
                    throw error(400, "parsing_exception", "[terms] query does not support [" + field + "] without a list of values");
                }
                for (JsonNode wanted : spec) {
                    if (docValues.stream().anyMatch(v -> v.asText().equals(wanted.asText()))) {
                        return true;
                    }
                }
                return false;
            default:
                final String key = "term".equals(kind) ? "value" : "query";
                final JsonNode wanted = spec.isObject() ? spec.get(key) : spec;
                if (wanted == null || !wanted.isValueNode()) {
                    throw error(400, "parsing_exception", "[" + kind + "] query malformed, no [" + key + "] value for field [" + field + "]");
                }
                // term compares the whole stored value, case included, whereas Elasticsearch
                // matches a term against the analyzed, lower-cased tokens of a text field.
                if ("term".equals(kind) || field.endsWith(".keyword")) {
                    return docValues.stream().anyMatch(v -> v.asText().equals(wanted.asText()));
                }
                final List<String> words = tokens(wanted.asText());
                return docValues.stream().anyMatch(v -> {
                    final List<String> text = tokens(v.asText());
                    // match wants any word; match_phrase wants all of them in a row
                    return "match".equals(kind) ? words.stream().anyMatch(text::contains)
                            : !words.isEmpty() && java.util.Collections.indexOfSubList(text, words) >= 0;
                });
        }
    }

    private static boolean bool(JsonNode body, JsonNode source) {
        if (!body.isObject()) {
            throw error(400, "parsing_exception", "[bool] query malformed, expected an object");
        }
        boolean scored = false;
        boolean anyShould = false;
        boolean hasShould = false;
        for (Map.Entry<String, JsonNode> part : (Iterable<Map.Entry<String, JsonNode>>) body::fields) {
            final String occur = part.getKey();
            // minimum_should_match is read past and never applied, unlike in Elasticsearch.
            if ("minimum_should_match".equals(occur) || "boost".equals(occur)) {
                continue;
            }
            if (!occur.matches("must|filter|should|must_not")) {
                throw error(400, "parsing_exception", "[bool] query does not support [" + occur + "]");
            }
            final JsonNode clauses = part.getValue().isArray() ? part.getValue() : JSON.createArrayNode().add(part.getValue());
            for (JsonNode c : clauses) {
                final boolean hit = matches(c, source);
                switch (occur) {
                    case "should" -> {
                        hasShould = true;
                        anyShould |= hit;
                    }
                    case "must_not" -> {
                        if (hit) {
                            return false;
                        }
                    }
                    default -> {
                        scored = true;
                        if (!hit) {
                            return false;
                        }
                    }
                }
            }
        }
        // with no must or filter clause, at least one should clause has to match
        return scored || !hasShould || anyShould;
    }

    private static boolean range(JsonNode spec, List<JsonNode> docValues) {
        if (!spec.isObject() || spec.isEmpty()) {
            throw error(400, "parsing_exception", "[range] query malformed, expected bounds");
        }
        return docValues.stream().anyMatch(v -> {
            for (Map.Entry<String, JsonNode> bound : (Iterable<Map.Entry<String, JsonNode>>) spec::fields) {
                final String op = bound.getKey();
                // format and time_zone are ignored, so dates are compared as plain text by
                // compare. Date math such as now-1d is not understood as it is in Elasticsearch.
                if (op.equals("format") || op.equals("time_zone") || op.equals("boost") || bound.getValue().isNull()) {
                    continue;
                }
                final int c = compare(v, bound.getValue());
                final boolean ok = switch (op) {
                    case "gte" -> c >= 0;
                    case "gt" -> c > 0;
                    case "lte" -> c <= 0;
                    case "lt" -> c < 0;
                    default -> throw error(400, "parsing_exception", "[range] query does not support [" + op + "]");
                };
                if (!ok) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Numbers by value, anything else (ISO dates included) by text. */
    private static int compare(JsonNode a, JsonNode b) {
        try {
            return Double.compare(Double.parseDouble(a.asText()), Double.parseDouble(b.asText()));
        } catch (NumberFormatException e) {
            return a.asText().compareTo(b.asText());
        }
    }

    /** The values at a dotted field path ({@code .keyword} names the same field), arrays flattened. */
    private static List<JsonNode> values(JsonNode source, String field) {
        final String name = field.endsWith(".keyword") ? field.substring(0, field.length() - ".keyword".length()) : field;
        JsonNode node = source.get(name);
        if (node == null) {
            node = source;
            for (String step : name.split("\\.")) {
                node = node.path(step);
            }
        }
        final List<JsonNode> result = new ArrayList<>();
        for (JsonNode v : node.isArray() ? node : JSON.createArrayNode().add(node)) {
            if (!v.isMissingNode() && !v.isNull()) {
                result.add(v);
            }
        }
        return result;
    }

    /** Lower-case words, split as the standard analyzer roughly does. */
    private static List<String> tokens(String text) {
        final List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}_]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    private static Answer error(int status, String type, String reason) {
        final ArrayNode rootCause = JSON.createArrayNode();
        rootCause.addObject().put("type", type).put("reason", reason);
        final ObjectNode body = JSON.createObjectNode();
        body.putObject("error").<ObjectNode>set("root_cause", rootCause).put("type", type).put("reason", reason);
        body.put("status", status);
        return new Answer(status, body);
    }
}
