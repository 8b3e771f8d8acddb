/*
 * Answers Auth0's token and key-set endpoints and the auth service's exchange, masquerade, version
 * and collection endpoints from records loaded out of a JSON data file and held in memory. Tokens
 * are signed with RSA key pairs made at construction.
 */
package io.taltenor.stubs;

import static io.taltenor.stubs.StandIns.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import io.taltenor.stubs.StandIns.Answer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Stand-in for the auth service and for Auth0 (sign-in), for local runs only: it is neither of them.
 * Records come from a JSON data file (an object whose keys are the collection paths, such as
 * {@code standard-roles}, each an array of records, plus {@code action-inclusions} and
 * {@code clients}) and live in memory; nothing is written back.
 * <ul>
 * <li>Auth0 part: {@code POST /oauth/token} (client credentials from {@code clients}) and
 * {@code GET /.well-known/jwks.json}.</li>
 * <li>Auth service part: {@code POST /exchange?audience=}, {@code GET /auth/jwks},
 * {@code POST /masquerade}, {@code GET /versions/{name}}, and {@code GET}, {@code POST},
 * {@code DELETE} on the collections. All but the key sets need a Bearer token signed here.</li>
 * </ul>
 */
final class AuthStandIn {

    private static final String IDENTITY_CLAIM = "https://taltenor.io/service-identity/id";
    private static final String NF_ISSUER = "TalteNor";

    /** The collections a client may create records in, with the fields each record takes. */
    private static final Map<String, List<String>> CREATE_FIELDS = Map.of(
            "standard-roles", List.of("standardRoleTypeId", "path"),
            "standard-role-grants", List.of("standardRoleId", "identityId"),
            "identity-resource-actions", List.of("identityId", "resourceActionId", "path"),
            "custom-roles", List.of("name"),
            "custom-role-actions", List.of("customRoleId", "resourceActionId", "path"),
            "custom-role-grants", List.of("customRoleId", "identityId"));

    /** The collection each reference field points into. */
    private static final Map<String, String> REFERENCES = Map.of(
            "standardRoleTypeId", "standard-role-types",
            "standardRoleId", "standard-roles",
            "customRoleId", "custom-roles",
            "resourceActionId", "resource-actions");

    private final Map<String, List<ObjectNode>> data = new LinkedHashMap<>();
    private final String issuer;
    private final RsaJsonWebKey auth0Key;
    private final RsaJsonWebKey nfKey;

    AuthStandIn(Path dataFile, String issuer) throws IOException, JoseException {
        JSON.readTree(dataFile.toFile()).fields().forEachRemaining(e -> {
            if (e.getKey().startsWith("_")) {
                return;
            }
            final List<ObjectNode> records = new ArrayList<>();
            e.getValue().forEach(r -> records.add((ObjectNode) r));
            data.put(e.getKey(), records);
        });
        this.issuer = issuer;
        // Both key pairs are generated anew at each construction, so a token from an earlier run
        // fails verification and key sets cached by clients go stale; Auth0 keeps a tenant's
        // signing key across requests until it is rotated.
        this.auth0Key = key("auth0-stand-in");
        this.nfKey = key("auth-service-stand-in");
    }

    private static RsaJsonWebKey key(String keyId) throws JoseException {
        final RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId(keyId);
        key.setUse("sig");
        key.setAlgorithm(AlgorithmIdentifiers.RSA_USING_SHA256);
        return key;
    }

    // ---------------------------------------------------------------- Auth0 part

    void handleAuth0(HttpExchange ex) throws Exception {
        final String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && "/.well-known/jwks.json".equals(path)) {
            StandIns.send(ex, 200, jwks(auth0Key));
        } else if ("POST".equals(ex.getRequestMethod()) && "/oauth/token".equals(path)) {
            StandIns.send(ex, 200, clientCredentialsToken(ex));
        } else {
            throw new Answer(404, Map.of("error", "not_found"));
        }
    }

    private Map<String, Object> clientCredentialsToken(HttpExchange ex) throws IOException, JoseException {
        final String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        final Map<String, String> form = type.startsWith("application/x-www-form-urlencoded")
                ? StandIns.params(StandIns.bodyText(ex))
                : JSON.convertValue(StandIns.bodyJson(ex), JSON.getTypeFactory().constructMapType(Map.class, String.class, String.class));
        // Only the client-credentials grant is served; Auth0's token endpoint also takes other
        // grants, such as authorization_code and refresh_token.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            throw new Answer(400, Map.of("error", "unsupported_grant_type"));
        }
        final ObjectNode client = all("clients").stream()
                .filter(c -> c.path("clientId").asText().equals(form.get("client_id")))
                .filter(c -> c.path("clientSecret").asText().equals(form.get("client_secret")))
                .findFirst()
                .orElseThrow(() -> new Answer(401, Map.of("error", "access_denied", "error_description", "Unauthorized")));
        final String audience = form.get("audience");
        if (audience == null || audience.isEmpty()) {
            throw new Answer(400, Map.of("error", "invalid_request", "error_description", "audience is required"));
        }
        final JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setAudience(audience);
        claims.setSubject(client.path("clientId").asText() + "@clients");
        claims.setClaim(IDENTITY_CLAIM, client.path("serviceIdentityId").asText());
        claims.setClaim("gty", "client-credentials");
        // Every Auth0 token here lives a fixed 24 hours, whatever the audience; Auth0 takes the
        // token lifetime from the API's settings.
        final long lifetime = 24 * 3600;
        return Map.of("access_token", sign(claims, auth0Key, lifetime), "token_type", "Bearer", "expires_in", lifetime);
    }

    // ---------------------------------------------------------------- auth service part

    void handleAuthService(HttpExchange ex) throws Exception {
        final String method = ex.getRequestMethod();
        final String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
        if ("GET".equals(method) && "/auth/jwks".equals(ex.getRequestURI().getPath())) {
            StandIns.send(ex, 200, jwks(nfKey));
        } else if ("POST".equals(method) && seg.length == 1 && "exchange".equals(seg[0])) {
            StandIns.send(ex, 200, exchange(ex));
        } else if ("POST".equals(method) && seg.length == 1 && "masquerade".equals(seg[0])) {
            verifyNfToken(ex);
            StandIns.send(ex, 200, masquerade(StandIns.bodyJson(ex)));
        } else if ("GET".equals(method) && seg.length == 2 && "versions".equals(seg[0])) {
            verifyNfToken(ex);
            StandIns.send(ex, 200, version(seg[1]));
        } else if (data.containsKey(seg[0]) && !"clients".equals(seg[0]) && !"action-inclusions".equals(seg[0])) {
            final String caller = verifyNfToken(ex);
            if ("GET".equals(method) && seg.length == 1) {
                StandIns.send(ex, 200, find(seg[0], StandIns.params(ex.getRequestURI().getRawQuery())));
            } else if ("GET".equals(method) && seg.length == 2) {
                StandIns.send(ex, 200, byId(seg[0], seg[1]));
            } else if ("POST".equals(method) && seg.length == 1 && CREATE_FIELDS.containsKey(seg[0])) {
                StandIns.send(ex, 201, create(seg[0], StandIns.bodyJson(ex), caller));
            } else if ("DELETE".equals(method) && seg.length == 2 && CREATE_FIELDS.containsKey(seg[0])) {
                StandIns.send(ex, 200, delete(seg[0], seg[1], caller));
            } else {
                throw new Answer(405, Map.of("error", method + " is not allowed on " + ex.getRequestURI().getPath()));
            }
        } else {
            throw new Answer(404, Map.of("error", "no such path: " + ex.getRequestURI().getPath()));
        }
    }

    /** Trades an Auth0 token signed here for an NF token of its service identity. */
    private Map<String, String> exchange(HttpExchange ex) throws JoseException {
        final String audience = StandIns.params(ex.getRequestURI().getRawQuery()).get("audience");
        if (audience == null || audience.isEmpty()) {
            throw new Answer(400, Map.of("error", "audience is required"));
        }
        final JwtClaims auth0Claims = verify(bearer(ex), auth0Key, issuer);
        final Object identity = auth0Claims.getClaimValue(IDENTITY_CLAIM);
        if (identity == null) {
            throw new Answer(401, Map.of("error", "the token names no service identity"));
        }
        return Map.of("token", nfToken(UUID.fromString(identity.toString()), audience, Map.of()));
    }

    private Map<String, String> masquerade(JsonNode request) throws JoseException {
        final String audience = request.path("audience").asText(null);
        if (!request.path("identityId").isTextual() || audience == null) {
            throw new Answer(400, Map.of("error", "identityId and audience are required"));
        }
        final Map<String, String> extra = new LinkedHashMap<>();
        request.path("claims").fields().forEachRemaining(e -> extra.put(e.getKey(), e.getValue().asText()));
        return Map.of("token", nfToken(uuid(request.path("identityId").asText()), audience, extra));
    }

    /**
     * An NF token whose five grant claims list the identity's live grants, each as
     * {@code {"id", "lastModified"}} with the record's {@code updatedAt} in epoch seconds.
     */
    private synchronized String nfToken(UUID identityId, String audience, Map<String, String> extra) throws JoseException {
        final String id = identityId.toString();
        final JwtClaims claims = new JwtClaims();
        claims.setIssuer(NF_ISSUER);
        claims.setAudience(audience);
        claims.setSubject(id);
        extra.forEach(claims::setClaim);
        claims.setClaim("grants-public", grantRefs(live("public-grants").filter(g -> !g.path("anonymous").asBoolean())));
        claims.setClaim("grants-super", grantRefs(live("super-users").filter(g -> id.equals(g.path("identityId").asText()))));
        claims.setClaim("grants-action", grantRefs(live("identity-resource-actions").filter(g -> id.equals(g.path("identityId").asText()))));
        claims.setClaim("grants-custom", grantRefs(rolesGrantedTo(id, "custom-role-grants", "customRoleId", "custom-roles")));
        claims.setClaim("grants-standard", grantRefs(rolesGrantedTo(id, "standard-role-grants", "standardRoleId", "standard-roles")));
        return sign(claims, nfKey, 3600);
    }

    private java.util.stream.Stream<ObjectNode> rolesGrantedTo(String identityId, String grants, String roleField, String roles) {
        final Set<String> roleIds = live(grants)
                .filter(g -> identityId.equals(g.path("identityId").asText()))
                .map(g -> g.path(roleField).asText())
                .collect(Collectors.toSet());
        return live(roles).filter(r -> roleIds.contains(r.path("id").asText()));
    }

    private static String grantRefs(java.util.stream.Stream<ObjectNode> grants) {
        final ArrayNode refs = JSON.createArrayNode();
        grants.forEach(g -> refs.addObject()
                .put("id", g.path("id").asText())
                .put("lastModified", Instant.parse(g.path("updatedAt").asText()).getEpochSecond()));
        return refs.toString();
    }

    /** The version of a collection (named as its record type, e.g. StandardRole): its latest updatedAt in epoch seconds. */
    private synchronized long version(String name) {
        final String collection = data.keySet().stream()
                .filter(c -> name.equals(typeName(c)))
                .findFirst()
                .orElseThrow(() -> new Answer(404, Map.of("error", "no such collection: " + name)));
        return all(collection).stream()
                .mapToLong(r -> Instant.parse(r.path("updatedAt").asText()).getEpochSecond())
                .max()
                .orElse(0);
    }

    /** standard-role-grants gives StandardRoleGrant. */
    private static String typeName(String collection) {
        final StringBuilder name = new StringBuilder();
        for (String word : collection.replaceAll("s$", "").split("-")) {
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * Records of a collection that pass every filter: {@code isDeleted}, the computed filters
     * ({@code standardRoleTypeId} on resource actions, {@code includedByStandardRoleTypeId} on
     * standard role types, {@code identityId} and {@code resourceActionId} on custom roles), and
     * otherwise equality on the named field.
     */
    private synchronized List<ObjectNode> find(String collection, Map<String, String> filters) {
        Predicate<ObjectNode> filter = r -> true;
        for (Map.Entry<String, String> f : filters.entrySet()) {
            final String value = f.getValue();
            switch (collection + "?" + f.getKey()) {
                case "resource-actions?standardRoleTypeId" -> {
                    final Set<ObjectNode> included = includedActions(uuid(value).toString());
                    filter = filter.and(included::contains);
                }
                case "standard-role-types?includedByStandardRoleTypeId" -> {
                    final Set<ObjectNode> actions = includedActions(uuid(value).toString());
                    filter = filter.and(t -> {
                        final Set<ObjectNode> own = includedActions(t.path("id").asText());
                        return !own.isEmpty() && actions.containsAll(own);
                    });
                }
                case "custom-roles?identityId" -> {
                    final Set<String> ids = live("custom-role-grants").filter(g -> value.equals(g.path("identityId").asText()))
                            .map(g -> g.path("customRoleId").asText()).collect(Collectors.toSet());
                    filter = filter.and(r -> ids.contains(r.path("id").asText()));
                }
                case "custom-roles?resourceActionId" -> {
                    final Set<String> ids = live("custom-role-actions").filter(a -> value.equals(a.path("resourceActionId").asText()))
                            .map(a -> a.path("customRoleId").asText()).collect(Collectors.toSet());
                    filter = filter.and(r -> ids.contains(r.path("id").asText()));
                }
                default -> {
                    if ("isDeleted".equals(f.getKey())) {
                        final boolean deleted = Boolean.parseBoolean(value);
                        filter = filter.and(r -> deleted == r.hasNonNull("deletedAt"));
                    } else if (all(collection).stream().anyMatch(r -> r.has(f.getKey()))
                            || CREATE_FIELDS.getOrDefault(collection, List.of()).contains(f.getKey())) {
                        filter = filter.and(r -> value.equals(r.path(f.getKey()).asText()));
                    } else {
                        throw new Answer(400, Map.of("error", "unknown filter " + f.getKey() + " on " + collection));
                    }
                }
            }
        }
        return all(collection).stream().filter(filter).toList();
    }

    /**
     * The actions a standard role type includes: actions on its resource type, above it or below
     * it, whose inclusion rule for the type's strategy allows that depth difference.
     */
    private Set<ObjectNode> includedActions(String standardRoleTypeId) {
        final ObjectNode roleType = byId("standard-role-types", standardRoleTypeId);
        final String roleResourceType = roleType.path("resourceTypeId").asText();
        final String strategy = roleType.path("authorizationStrategyName").asText();
        final Set<ObjectNode> result = new HashSet<>();
        live("action-inclusions").filter(ai -> strategy.equals(ai.path("authorizationStrategyName").asText())).forEach(ai -> {
            final ObjectNode action = byId("resource-actions", ai.path("resourceActionId").asText());
            final String actionResourceType = action.path("resourceTypeId").asText();
            final boolean related = isAncestorOrSelf(actionResourceType, roleResourceType)
                    || isAncestorOrSelf(roleResourceType, actionResourceType);
            final int delta = depth(actionResourceType) - depth(roleResourceType);
            if (related && (delta > 0 ? ai.path("includeWhenBelow").asBoolean()
                    : delta == 0 ? ai.path("includeWhenAt").asBoolean() : ai.path("includeWhenAbove").asBoolean())) {
                result.add(action);
            }
        });
        return result;
    }

    private int depth(String resourceTypeId) {
        final JsonNode parent = byId("resource-types", resourceTypeId).path("parentId");
        return parent.isTextual() ? 1 + depth(parent.asText()) : 0;
    }

    private boolean isAncestorOrSelf(String ancestorId, String resourceTypeId) {
        for (JsonNode t = byId("resource-types", resourceTypeId); ; t = byId("resource-types", t.path("parentId").asText())) {
            if (ancestorId.equals(t.path("id").asText())) {
                return true;
            }
            if (!t.path("parentId").isTextual()) {
                return false;
            }
        }
    }

    private synchronized ObjectNode create(String collection, JsonNode body, String caller) {
        try {
            return createChecked(collection, body, caller);
        } catch (Answer a) {
            // an unknown reference is a bad request here, not a missing page
            throw a.status == 404 ? new Answer(400, a.body) : a;
        }
    }

    private ObjectNode createChecked(String collection, JsonNode body, String caller) {
        final Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        final ObjectNode record = JSON.createObjectNode().put("id", UUID.randomUUID().toString());
        for (String field : CREATE_FIELDS.get(collection)) {
            final JsonNode value = body.get(field);
            if (value == null || value.isNull()) {
                throw new Answer(400, Map.of("error", field + " is required"));
            }
            if (REFERENCES.containsKey(field) && byId(REFERENCES.get(field), value.asText()).hasNonNull("deletedAt")) {
                throw new Answer(400, Map.of("error", field + " " + value.asText() + " is deleted"));
            }
            if ("identityId".equals(field)) {
                uuid(value.asText());
            }
            record.set(field, value);
        }
        if (record.has("path")) {
            checkPath(collection, record);
        }
        record.put("createdBy", caller).put("createdAt", now.toString()).put("updatedAt", now.toString())
                .putNull("deletedAt").putNull("deletedBy");
        all(collection).add(record);
        return record;
    }

    /**
     * A path is a list of {@code {resourceTypeId, resourceId}} from the root down, each type the
     * child of the one before. A standard role's path ends at its type's resource type; an action's
     * path ends at the action's resource type or above it.
     */
    private void checkPath(String collection, ObjectNode record) {
        final JsonNode path = record.get("path");
        if (!path.isArray()) {
            throw new Answer(400, Map.of("error", "path must be a list of {resourceTypeId, resourceId}"));
        }
        String parent = null;
        for (JsonNode element : path) {
            uuid(element.path("resourceId").asText());
            final ObjectNode type = byId("resource-types", element.path("resourceTypeId").asText());
            if (parent != null && !parent.equals(type.path("parentId").asText())) {
                throw new Answer(400, Map.of("error", "path: " + type.path("code").asText() + " is not a child of the type before it"));
            }
            parent = type.path("id").asText();
        }
        if ("standard-roles".equals(collection)) {
            final String roleResourceType = byId("standard-role-types", record.path("standardRoleTypeId").asText()).path("resourceTypeId").asText();
            if (!roleResourceType.equals(parent)) {
                throw new Answer(400, Map.of("error", "a standard role's path must end at its type's resource type"));
            }
        } else if (parent != null && !isAncestorOrSelf(parent, byId("resource-actions", record.path("resourceActionId").asText()).path("resourceTypeId").asText())) {
            throw new Answer(400, Map.of("error", "the path must end at the action's resource type or above it"));
        }
    }

    /** Marks a record deleted; its updatedAt moves, so the collection's version does too. */
    private synchronized ObjectNode delete(String collection, String id, String caller) {
        final ObjectNode record = byId(collection, id);
        if (record.hasNonNull("deletedAt")) {
            throw new Answer(404, Map.of("error", collection + " " + id + " is already deleted"));
        }
        final Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        record.put("deletedAt", now.toString()).put("deletedBy", caller).put("updatedAt", now.toString());
        return record;
    }

    private synchronized ObjectNode byId(String collection, String id) {
        return all(collection).stream()
                .filter(r -> id.equals(r.path("id").asText()))
                .findFirst()
                .orElseThrow(() -> new Answer(404, Map.of("error", "no " + collection + " with id " + id)));
    }

    private List<ObjectNode> all(String collection) {
        return data.computeIfAbsent(collection, c -> new ArrayList<>());
    }

    private java.util.stream.Stream<ObjectNode> live(String collection) {
        return all(collection).stream().filter(r -> !r.hasNonNull("deletedAt"));
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            throw new Answer(400, Map.of("error", "not a UUID: " + text));
        }
    }

    // ---------------------------------------------------------------- tokens

    private static Map<String, Object> jwks(RsaJsonWebKey key) throws IOException {
        return Map.of("keys", List.of(JSON.readTree(key.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))));
    }

    private static String sign(JwtClaims claims, RsaJsonWebKey key, long lifetimeSeconds) throws JoseException {
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(lifetimeSeconds / 60f);
        claims.setGeneratedJwtId();
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    private static String bearer(HttpExchange ex) {
        final String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            throw new Answer(401, Map.of("error", "a Bearer token is required"));
        }
        return header.substring("Bearer ".length());
    }

    /** The subject of the request's NF token; a token not signed here, or expired, answers 401. */
    private String verifyNfToken(HttpExchange ex) {
        return Objects.toString(verify(bearer(ex), nfKey, NF_ISSUER).getClaimValue("sub"));
    }

    private static JwtClaims verify(String token, RsaJsonWebKey key, String issuer) {
        try {
            return new JwtConsumerBuilder()
                    .setRequireExpirationTime()
                    .setAllowedClockSkewInSeconds(60)
                    .setExpectedIssuer(issuer)
                    .setSkipDefaultAudienceValidation()
                    .setVerificationKey(key.getPublicKey())
                    .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
                    .build()
                    .processToClaims(token);
        } catch (InvalidJwtException e) {
            throw new Answer(401, Map.of("error", "invalid token: " + e.getMessage()));
        }
    }
}
