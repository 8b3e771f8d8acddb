package io.taltenor.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-ins for the hosts the reporting service and the auth library call, for local runs only: they
 * are not the auth service, Auth0 or Elasticsearch. This starts, in one process, the auth service
 * and Auth0 stand-in ({@link AuthStandIn}) and the Elasticsearch stand-in
 * ({@link ElasticsearchStandIn}). Settings are system properties (defaults in brackets):
 * {@code stubs.auth.port} [18080], {@code stubs.auth0.port} [18081], {@code stubs.auth0.issuer}
 * [http://localhost:&lt;auth0 port&gt;], {@code stubs.auth.data} [stubs/auth-data.json],
 * {@code stubs.es.port} [19200], {@code stubs.es.uid} [elastic], {@code stubs.es.pwd} [changeme],
 * {@code stubs.es.data} [stubs/es-data.json], {@code stubs.es.templates} [stubs/templates],
 * {@code stubs.es.truststore} [stubs/target/es-truststore.p12].
 */
public final class StandIns {

    static final ObjectMapper JSON = new ObjectMapper();

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        final int authPort = Integer.getInteger("stubs.auth.port", 18080);
        final int auth0Port = Integer.getInteger("stubs.auth0.port", 18081);
        final String issuer = System.getProperty("stubs.auth0.issuer", "http://localhost:" + auth0Port);
        final Path authData = Path.of(System.getProperty("stubs.auth.data", "stubs/auth-data.json"));
        final int esPort = Integer.getInteger("stubs.es.port", 19200);
        final String esUid = System.getProperty("stubs.es.uid", "elastic");
        final String esPwd = System.getProperty("stubs.es.pwd", "changeme");
        final Path esData = Path.of(System.getProperty("stubs.es.data", "stubs/es-data.json"));
        final Path templates = Path.of(System.getProperty("stubs.es.templates", "stubs/templates"));
        final Path truststore = Path.of(System.getProperty("stubs.es.truststore", "stubs/target/es-truststore.p12"));

        final AuthStandIn auth = new AuthStandIn(authData, issuer);
        start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), authPort), 0), auth::handleAuthService);
        start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), auth0Port), 0), auth::handleAuth0);
        final ElasticsearchStandIn es = new ElasticsearchStandIn(esData, templates, esUid, esPwd);
        start(es.createServer(esPort, truststore), es::handle);
        System.out.printf("stand-ins up: auth service http://localhost:%d, Auth0 %s, Elasticsearch https://localhost:%d%n",
                authPort, issuer, esPort);
    }

    /** A request handler that may answer with a status and a JSON body by throwing {@link Answer}. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Ends a request early with a status and a JSON body. */
    static final class Answer extends RuntimeException {
        final int status;
        final transient Object body;

        Answer(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static void start(HttpServer server, Handler handler) {
        server.createContext("/", exchange -> {
            try (exchange) {
                try {
                    handler.handle(exchange);
                } catch (Answer a) {
                    send(exchange, a.status, a.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, Map.of("error", String.valueOf(e)));
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        final byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        System.out.printf("%s %s %s -> %d%n", exchange.getLocalAddress().getPort(), exchange.getRequestMethod(),
                exchange.getRequestURI(), status);
    }

    static String bodyText(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The request body as JSON; an empty body is an empty object, unreadable JSON answers 400. */
    static JsonNode bodyJson(HttpExchange exchange) throws IOException {
        final String text = bodyText(exchange);
        try {
            return text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
        } catch (JsonProcessingException e) {
            throw new Answer(400, Map.of("error", "unreadable JSON body: " + e.getOriginalMessage()));
        }
    }

    /** Query or form parameters, decoded; the last of repeated names wins. */
    static Map<String, String> params(String query) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            final int i = pair.indexOf('=');
            final String name = i < 0 ? pair : pair.substring(0, i);
            final String value = i < 0 ? "" : pair.substring(i + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
