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
import java.util.function.Function;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;

/**
 * Auth0 and the auth service for the tests, on an ephemeral localhost port. Auth0 signs client-credentials tokens
 * (RS256, its JWKS at /.well-known/jwks.json); /exchange turns such a token into a token for the audience asked.
 * Other routes ("METHOD /path") are set by each test. Every call is recorded.
 */
public final class FakeAuthServer implements AutoCloseable {

    public static final String AUDIENCE = "io.taltenor.services";
    public static final String SECRET = "secret";

    public record Call(String method, String uri, String auth, String body) { }

    public final ObjectMapper json = new ObjectMapper().findAndRegisterModules();
    public final UUID serviceIdentity = UUID.randomUUID();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Function<Call, ResponseEntity<?>>> routes = new ConcurrentHashMap<>();
    public final String url;
    /** Claims of the next Auth0 tokens, changed by tests. */
    public final Map<String, Object> auth0Claims = new ConcurrentHashMap<>();
    public volatile RsaJsonWebKey signingKey;
    public volatile long auth0Lifetime = 7200;
    private final RsaJsonWebKey key;
    private final HttpServer server;

    public FakeAuthServer() throws Exception {
        key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("k1");
        key.setUse("sig");
        signingKey = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://localhost:" + server.getAddress().getPort();
        auth0Claims.put("iss", url);
        auth0Claims.put("aud", AUDIENCE);
        auth0Claims.put("https://taltenor.io/service-identity/id", serviceIdentity.toString());
        routes.put("GET /.well-known/jwks.json", c -> ResponseEntity.ok(new JsonWebKeySet(key).toJson()));
        routes.put("POST /oauth/token", c -> c.body().contains("\"client_secret\":\"" + SECRET + "\"")
                ? ResponseEntity.ok(Map.of("access_token", sign(auth0Claims, auth0Lifetime), "expires_in", auth0Lifetime))
                : ResponseEntity.status(401).build());
        routes.put("POST /exchange", c -> c.auth() == null ? ResponseEntity.status(401).build()
                : ResponseEntity.ok(Map.of("token", sign(Map.of("iss", "TalteNor", "sub", serviceIdentity.toString(),
                        "aud", c.uri().substring(c.uri().indexOf('=') + 1), "jti", UUID.randomUUID().toString()), 3600))));
        server.createContext("/", this::handle);
        server.start();
    }

    /** A token provider of the service signed in at this server, with its refresh scheduled on the given scheduler. */
    public InterServiceTokenProvider tokenProvider(final TaskScheduler scheduler, final RestServiceClient client) {
        return new InterServiceTokenProvider(scheduler, () -> "svc", () -> SECRET, client,
                new Auth0JwtValidator(url, AUDIENCE, false), url);
    }

    public static RestServiceClient client() {
        return new RestServiceClient(new RestTemplateBuilder());
    }

    public long count(final String prefix) {
        return calls.stream().filter(c -> (c.method() + " " + c.uri()).startsWith(prefix)).count();
    }

    public String sign(final Map<String, Object> claims, final long lifetimeSeconds) {
        try {
            final JwtClaims jwtClaims = new JwtClaims();
            claims.forEach(jwtClaims::setClaim);
            jwtClaims.setExpirationTimeMinutesInTheFuture(lifetimeSeconds / 60f);
            final JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(jwtClaims.toJson());
            jws.setKey(signingKey.getPrivateKey());
            jws.setKeyIdHeaderValue(signingKey.getKeyId());
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        calls.add(call);
        final Function<Call, ResponseEntity<?>> route = routes.get(call.method() + " " + path);
        final ResponseEntity<?> answer = route == null ? ResponseEntity.status(404).build() : route.apply(call);
        final Object body = answer.getBody();
        final byte[] bytes = body == null ? new byte[0]
                : (body instanceof String s ? s : json.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.getStatusCode().value(), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
