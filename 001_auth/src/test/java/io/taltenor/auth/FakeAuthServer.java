/*
 * Runs a JDK HttpServer on a loopback ephemeral port that plays both the token issuer and the auth
 * service for tests. The constructor seeds routes for the key set, client-credentials token and
 * exchange endpoints in a shared map; handle records each request, picks a route, serialises its
 * ResponseEntity and replies. Tests can add or replace routes, change auth0Claims or swap
 * signingKey between calls, then read calls or count; close stops the server.
 */
package io.taltenor.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.taltenor.auth.client.midleware.Auth0JwtValidator;
import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;

/**
 * Auth0 and the auth service for the tests, on an ephemeral localhost port. Auth0 signs client-credentials tokens
 * (RS256, JWKS at /.well-known/jwks.json); /exchange turns one into a token for the audience asked. Other routes
 * ("METHOD /path", or "METHOD /path/*" for any last segment) are set by the tests. Every call is recorded.
 */
public final class FakeAuthServer implements AutoCloseable {

    public static final String AUDIENCE = "io.taltenor.services";
    public static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules();

    /**
     * uri keeps the query string, auth is the raw Authorization header or null, and body is the
     * request text.
     */
    public record Call(String method, String uri, String auth, String body) {
        public Map<?, ?> json() throws IOException {
            return JSON.readValue(body, Map.class);
        }
    }

    public interface Route {
        ResponseEntity<?> apply(Call call) throws IOException;
    }

    /**
     * Random per server; used as the service-identity claim of issued tokens and as the subject of
     * exchanged ones.
     */
    public final UUID serviceIdentity = UUID.randomUUID();
    /**
     * Thread-safe collections, since the server thread writes them while the test thread reads or
     * changes them.
     */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Claims of the next Auth0 tokens. */
    public final Map<String, Object> auth0Claims = new ConcurrentHashMap<>();
    public final String url;
    /**
     * sign reads this field on each call, while the key-set route keeps publishing the key
     * captured in the constructor.
     */
    public RsaJsonWebKey signingKey = RsaJwkGenerator.generateJwk(2048);
    /**
     * Port 0 lets the system pick a free port; backlog 0 takes the system default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public FakeAuthServer() throws Exception {
        final RsaJsonWebKey key = signingKey;
        // The key id goes into each signed token's header and into the published key set, letting
        // a validator match the two.
        key.setKeyId("k1");
        key.setUse("sig");
        url = "http://localhost:" + server.getAddress().getPort();
        auth0Claims.putAll(Map.of("iss", url, "aud", AUDIENCE, "https://taltenor.io/service-identity/id", serviceIdentity.toString()));
        routes.put("GET /.well-known/jwks.json", c -> ResponseEntity.ok(new JsonWebKeySet(key).toJson()));
        // Only the client secret "secret" is accepted; anything else gets 401 with no body.
        routes.put("POST /oauth/token", c -> "secret".equals(c.json().get("client_secret"))
                ? ResponseEntity.ok(Map.of("access_token", sign(auth0Claims, 7200), "expires_in", 7200))
                : ResponseEntity.status(401).build());
        // Checks only that an Authorization header is present. The audience is all text after the
        // first '=' in the URI, so "/exchange?audience=x" yields "x".
        routes.put("POST /exchange", c -> c.auth() == null ? ResponseEntity.status(401).build()
                : ResponseEntity.ok(Map.of("token", sign(Map.of("iss", "TalteNor", "sub", serviceIdentity.toString(),
                        "aud", c.uri().substring(c.uri().indexOf('=') + 1), "jti", UUID.randomUUID().toString()), 3600))));
        // One context on "/" sends every path to handle, which does its own routing.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The token provider of a service signing in here with the given secret. */
    public InterServiceTokenProvider tokenProvider(final TaskScheduler scheduler, final String secret) {
        return new InterServiceTokenProvider(scheduler, () -> "svc", () -> secret, client(),
                new Auth0JwtValidator(url, AUDIENCE, false), url);
    }

    public static RestServiceClient client() {
        return new RestServiceClient(new RestTemplateBuilder());
    }

    /**
     * Matches against method plus full URI, query included, so "POST /exchange" counts every
     * exchange.
     */
    public long count(final String prefix) {
        return calls.stream().filter(c -> (c.method() + " " + c.uri()).startsWith(prefix)).count();
    }

    public String sign(final Map<String, Object> claims, final long lifetimeSeconds) {
        try {
            final JwtClaims jwtClaims = new JwtClaims();
            claims.forEach(jwtClaims::setClaim);
            // The lifetime in seconds becomes fractional minutes: 3600 gives 60.0, 90 gives 1.5.
            jwtClaims.setExpirationTimeMinutesInTheFuture(lifetimeSeconds / 60f);
            final JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(jwtClaims.toJson());
            jws.setKey(signingKey.getPrivateKey());
            jws.setKeyIdHeaderValue(signingKey.getKeyId());
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            return jws.getCompactSerialization();
        } catch (Exception e) {
            // Any signing failure is rethrown unchecked, so callers such as the route lambdas need
            // no catch.
            throw new IllegalStateException(e);
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        calls.add(call);
        final Route route = routes.getOrDefault(call.method() + " " + path,
                routes.get(call.method() + " " + path.substring(0, path.lastIndexOf('/') + 1) + "*"));
        final ResponseEntity<?> answer = route == null ? ResponseEntity.status(404).build() : route.apply(call);
        final byte[] body = answer.getBody() == null ? new byte[0] : (answer.getBody() instanceof String s ? s
                : JSON.writeValueAsString(answer.getBody())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpServer that no body follows.
        exchange.sendResponseHeaders(answer.getStatusCode().value(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
