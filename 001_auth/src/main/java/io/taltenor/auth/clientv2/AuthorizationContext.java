package io.taltenor.auth.clientv2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.Authorization;
import io.taltenor.auth.domainv2.AuthorizationSet;
import io.taltenor.auth.domainv2.AuthorizationSetBuilder;
import io.taltenor.auth.domainv2.GrantReference;
import io.taltenor.auth.domainv2.TalteNorTokenClaim;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.lang.Nullable;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Per-request view of the caller's NF token. It holds the subject as the identity id and the five
 * grant claims as maps of grant id to last-modified value, and keeps every other claim as-is.
 * getContext caches one instance per request.
 */
@Slf4j
public class AuthorizationContext {

    /**
     * A Spring {@link Bean Bean's} init method that initializes the static dependencies of this class.
     */
    @Bean
    public static Object initStatic(
            JwtConsumer jwtConsumer,
            ObjectMapper objectMapper,
            Optional<AuthEntityResolver> authEntityResolver) {

        // Spring calls this static bean method to fill the static fields every instance relies on,
        // and until it runs they are null. Without an AuthEntityResolver bean the resolver stays
        // null, yet building the authorization set and the ResourceAction overload of isAuthorized
        // both use it. The return value is null; the method's effect is the static assignment.
        AuthorizationContext.jwtConsumer = jwtConsumer;
        AuthorizationContext.objectMapper = objectMapper;
        AuthorizationContext.authEntityResolver = authEntityResolver.orElse(null);

        return null;
    }

    private static JwtConsumer jwtConsumer;
    private static ObjectMapper objectMapper;
    private static AuthEntityResolver authEntityResolver;

    @Nullable
    @Getter
    private final UUID identityId;


    /**
     * Never null, because the constructor replaces a missing map with an empty one.
     */
    @NotNull
    private final Map<UUID, Long> superUserGrants;
    @NotNull
    private final Map<UUID, Long> publicGrants;
    @NotNull
    private final Map<UUID, Long> actionGrants;
    @NotNull
    private final Map<UUID, Long> customRoleGrants;
    @NotNull
    private final Map<UUID, Long> standardRoleGrants;
    @Getter
    @NotNull
    private final Map<String, Object> additionalClaims;
    /**
     * Built on first use by getAuthorizationSet, then reused for the life of this context.
     */
    private AuthorizationSet authorizationSet;

    private AuthorizationContext(
            @Nullable UUID identityId,
            @Nullable Map<UUID, Long> superUserGrants,
            @Nullable Map<UUID, Long> publicGrants,
            @Nullable Map<UUID, Long> actionGrants,
            @Nullable Map<UUID, Long> customRoleGrants,
            @Nullable Map<UUID, Long> standardRoleGrants) {
        this.identityId = identityId;
        this.superUserGrants = superUserGrants == null ? Collections.emptyMap() : superUserGrants;
        this.publicGrants = publicGrants == null ? Collections.emptyMap() : publicGrants;
        this.actionGrants = actionGrants == null ? Collections.emptyMap() : actionGrants;
        this.customRoleGrants = customRoleGrants == null ? Collections.emptyMap() : customRoleGrants;
        this.standardRoleGrants = standardRoleGrants == null ? Collections.emptyMap() : standardRoleGrants;
        this.additionalClaims = new HashMap<>();
    }

    /**
     * Determines if the acting client is authorized to perform a desired action on the resource
     * based with ANY ownership.
     *
     * @param action   the resource action being performed
     * @param resource the path of ids representing the resource being acted on
     * @return {@code true} if the action is authorized, otherwise {@code false}.
     * @see #isAuthorized(ResourceAction, ResourceIdPath, Supplier)
     */
    public boolean isAuthorized(ResourceAction action, ResourceIdPath resource) {
        // A null owner supplier means ownership is not part of the check.
        return isAuthorized(action, resource, null);
    }

    /**
     * Determines if the acting client is authorized to perform a desired action on a resource with a certain ownership.
     * The resource is identified with an array of UUIDs being the path from the root-most identifiable resource to the
     * resource in question.  For example, if the action is being performed on an Endpoint the path would represent
     * {@code [organization, network, service, endpoint]}.  The organization, network, and service UUIDs would identify
     * the parent resources of which the end point is a child.
     *
     * @param action                   the resource action being performed
     * @param resource                 the path of ids representing the resource being acted on
     * @param resourceOwnerIdentityId  the identity id of resource's owner or null if the owner identity
     *                                 is not needed as an assertion of authorization
     * @return {@code true} if the action is authorized, otherwise {@code false}.
     * @see #isAuthorized(ResourceAction, ResourceIdPath)
     */
    public boolean isAuthorized(ResourceAction action, ResourceIdPath resource, @Nullable Supplier<UUID> resourceOwnerIdentityId) {

        // Both lookups throw IllegalStateException when the action's type or the type's domain is
        // unknown to the resolver, instead of reporting unauthorized.
        final ResourceType resourceType = authEntityResolver.getResourceType(action.getResourceTypeId())
                .orElseThrow(() -> new IllegalStateException("No such ResourceType with id " + action.getResourceTypeId()));
        final Domain domain = authEntityResolver.getDomain(resourceType.getDomainId())
                .orElseThrow(() -> new IllegalStateException("No such Domain with id " + resourceType.getDomainId()));

        return isAuthorized(domain.getCode(), resourceType.getCode(), action.getCode(), resource, resourceOwnerIdentityId);
    }

    /**
     * Determines if the authenticated client is authorized to perform a desired action on a resource with ANY ownership.
     * The resource is identified with an array of UUIDs being the path from the root-most identifiable resource to the
     * resource in question.  For example, if the action is being performed on an Endpoint the path would represent
     * {@code [organization, network, service, endpoint]}.  The organization, network, and service UUIDs would identify
     * the parent resources of which the end point is a child.
     *
     * @param domain         the domain code being acted on
     * @param resourceType   the resource type code being acted on
     * @param action         the resource action code being performed
     * @param resource       the path of ids representing the resource being acted on
     * @return {@code true} if the action is authorized, otherwise {@code false}.
     */
    public boolean isAuthorized(@NotNull String domain, @NotNull String resourceType, @NotNull String action, @NotNull ResourceIdPath resource) {
        return isAuthorized(domain, resourceType, action, resource, null);
    }

    /**
     * Determines if the authenticated client is authorized to perform a desired action on a resource with a certain ownership.
     * The resource is identified with an array of UUIDs being the path from the root-most identifiable resource to the
     * resource in question.  For example, if the action is being performed on an Endpoint the path would represent
     * {@code [organization, network, service, endpoint]}.  The organization, network, and service UUIDs would identify
     * the parent resources of which the endpoint is a child.
     *
     * @param domain        the domain code being acted on
     * @param resourceType  the resource type code being acted on
     * @param action        the action code being performed
     * @param resource      the path of ids representing the resource being acted on, never null or empty
     * @param resourceOwnerIdentityId  the identity id of resource's owner, or null if the owner identity
     *                                 is not needed as an assertion of authorization
     * @return {@code true} if the action is authorized, otherwise {@code false}
     */
    public boolean isAuthorized(@NotNull String domain, @NotNull String resourceType, @NotNull String action, @NotNull ResourceIdPath resource, @Nullable Supplier<UUID> resourceOwnerIdentityId) {
        // The owner id is passed on as a supplier, not as an evaluated value.
        return Authorization.isAuthorized(identityId, getAuthorizationSet(), domain, resourceType, action, resource, resourceOwnerIdentityId);
    }

    public AuthorizationSet getAuthorizationSet() {
        if (authorizationSet == null) {
            authorizationSet = buildAuthorizationSet();
        }
        return authorizationSet;
    }

    private AuthorizationSet buildAuthorizationSet() {

        // Each builder call is wrapped so that a grant failing with NullPointerException or
        // IllegalStateException is logged and skipped. The token's remaining grants still count.
        final UnaryOperator<BiConsumer<UUID, Long>> tryCatchLog = biAction -> (grantId, lastModified) -> {
            try {
                biAction.accept(grantId, lastModified);
            } catch (NullPointerException | IllegalStateException e) {
                log.warn("Client (identity id {}) token includes a grant (id {}) which is does not exist or references an action, type, or domain that does not exist.  Was something deleted?  Ignoring token claim.", identityId, grantId, e);
            }
        };

        final AuthorizationSetBuilder builder = new AuthorizationSetBuilder(authEntityResolver);
        publicGrants.forEach(tryCatchLog.apply(builder::withPublicGrant));
        superUserGrants.forEach(tryCatchLog.apply(builder::withSuperUserGrant));
        actionGrants.forEach(tryCatchLog.apply(builder::withActionGrant));
        customRoleGrants.forEach(tryCatchLog.apply(builder::withCustomRoleGrant));
        standardRoleGrants.forEach(tryCatchLog.apply(builder::withStandardRoleGrant));

        return builder.build();
    }

    /**
     * The key is random per class load, so the request attribute name cannot clash with attributes
     * set elsewhere.
     */
    private static final String AUTH_CONTEXT_ATTRIBUTE_KEY = UUID.randomUUID().toString();

    /**
     * Get's the {@link AuthorizationContext} for the current request if it exits.
     * <p>
     * Note: This method can only be called from a Spring managed thread.
     *
     * @return the AuthorizationContext for this request, or attempts to create and store one
     * @throws IllegalStateException if
     *                               <ol>
     *                               <li>this method it called from a thread Spring didn't create</li>
     *                               <li>this method it called from a thread which is not meant to handle web requests</li>
     *                               <li>the "Authorization" header is present but does not match the standard "Bearer ${NF token}" requirement</li>
     *                               </ol>
     */
    public static AuthorizationContext getContext() {

        // A thread without request attributes throws here instead of returning null.
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            throw new IllegalStateException("Missing RequestAttributes.  This does not apear to be a Spring managed thread.");
        }

        // A stored null cannot be told apart from no entry. Requests without an Authorization
        // header therefore re-read the header on every call.
        AuthorizationContext authorizationContext = (AuthorizationContext) attributes.getAttribute(AUTH_CONTEXT_ATTRIBUTE_KEY, RequestAttributes.SCOPE_REQUEST);

        if (authorizationContext == null) {
            // Request attributes that are not servlet-backed carry no HTTP request to read the
            // header from.
            if (!(attributes instanceof ServletRequestAttributes)) {
                throw new IllegalStateException("This does not apear to be a web request handling thread.  Expected ServletRequestAttributes, but actual type is: " + attributes.getClass());
            }

            final ServletRequestAttributes servletAttributes = (ServletRequestAttributes) attributes;
            HttpServletRequest request = servletAttributes.getRequest();

            authorizationContext = createContext(request);
            attributes.setAttribute(AUTH_CONTEXT_ATTRIBUTE_KEY, authorizationContext, RequestAttributes.SCOPE_REQUEST);
        }

        return authorizationContext;
    }

    private static AuthorizationContext createContext(HttpServletRequest request) {

        final String authHeaderValue = request.getHeader(HttpHeaders.AUTHORIZATION);

        // A missing header is not an error here: the caller gets null, and no context is built.
        if (authHeaderValue == null) {
            log.debug("No Authorization header on request.  Therefore the Authorization Context is null.");
            return null;
        }

        // The scheme match is case-sensitive and needs exactly "Bearer " followed by the token.
        // Anything else throws, unlike a missing header.
        if (!authHeaderValue.startsWith("Bearer ")) {
            throw new IllegalStateException("Invalid Authorization header.  Expected 'Bearer [:hex:]+', found: " + authHeaderValue);
        }

        final String token = authHeaderValue.substring("Bearer ".length());

        return createContext(token);
    }

    /**
     * Creates an authorization context from a given JWT token.
     *
     * @param token a JWT token
     * @return the authorization context parsed from the token
     */
    public static AuthorizationContext createContext(String token) {
        try {
            // Parsing and validation are left to the configured JwtConsumer. Any
            // InvalidJwtException becomes InvalidTokenException.
            final JwtClaims jwtClaims = jwtConsumer.processToClaims(token);
            return createContext(jwtClaims);
        }
        catch (InvalidJwtException e) {
            log.warn("Failed to parse and/or validate token value.", e);
            throw new InvalidTokenControllerAdvice.InvalidTokenException("Invalid Authorization token.", e);
        }
    }

    public static AuthorizationContext createContext(JwtClaims jwtClaims) {

        // A token without a subject yields a context with a null identity id, while a subject that
        // is not a UUID throws.
        UUID identityId = null;
        try {
            final String subject = jwtClaims.getSubject();
            if (subject != null) {
                identityId = UUID.fromString(subject);
            }
        }
        catch (MalformedClaimException | IllegalArgumentException e) {
            log.warn("NF Token's subject is not a valid uuid.", e);
            throw new IllegalStateException("Invalid NF Token content.  See caused by.", e);
        }

        // Each grant claim starts as an empty map. A missing or null claim still leaves an entry,
        // so the constructor gets an empty map rather than null.
        final Map<TalteNorTokenClaim, Map<UUID, Long>> grants = Arrays.stream(new TalteNorTokenClaim[]{
                TalteNorTokenClaim.PublicGrants,
                TalteNorTokenClaim.SuperUserGrants,
                TalteNorTokenClaim.ActionGrants,
                TalteNorTokenClaim.CustomRoleGrants,
                TalteNorTokenClaim.StandardRoleGrants})
            .collect(Collectors.toMap(Function.identity(), n -> new HashMap<>()));

        for (Map.Entry<TalteNorTokenClaim, Map<UUID, Long>> grantsEntry : grants.entrySet()) {

            final String claimName = grantsEntry.getKey().getName();

            // A missing grant claim is logged but tolerated, and its map stays empty.
            if (!jwtClaims.hasClaim(claimName)) {
                log.warn("NF token is missing an expected claim: {}", claimName);
            }

            Set<GrantReference<?>> grantRefSet = getClaimAs(jwtClaims.getClaimValue(claimName), new TypeReference<Set<GrantReference<?>>>() {
            });

            if (grantRefSet == null) {
                continue;
            }

            // Collectors.toMap throws IllegalStateException when one claim lists the same grant id
            // twice, and NullPointerException when a last-modified value is null. Neither is
            // caught here.
            final Map<UUID, Long> grantsMap = grantRefSet.stream()
                .collect(Collectors.toMap(GrantReference::getId, GrantReference::getLastModified));

            grantsEntry.setValue(grantsMap);
        }

        // getClaimNames returns all claim names except the given ones. Every claim other than the
        // subject and the five grant claims, such as aud, iss, iat and exp, lands in
        // additionalClaims.
        final Map<String, Object> additionalClaims = jwtClaims.getClaimNames(Set.of(
            "sub",
            TalteNorTokenClaim.PublicGrants.getName(),
            TalteNorTokenClaim.SuperUserGrants.getName(),
            TalteNorTokenClaim.ActionGrants.getName(),
            TalteNorTokenClaim.CustomRoleGrants.getName(),
            TalteNorTokenClaim.StandardRoleGrants.getName()))
            .stream()
            .map(s -> Map.entry(s, jwtClaims.getClaimValue(s)))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // The constructor takes super-user grants first, not in the order of the claim array
        // above.
        final AuthorizationContext authorizationContext = new AuthorizationContext(
            identityId,
            grants.get(TalteNorTokenClaim.SuperUserGrants),
            grants.get(TalteNorTokenClaim.PublicGrants),
            grants.get(TalteNorTokenClaim.ActionGrants),
            grants.get(TalteNorTokenClaim.CustomRoleGrants),
            grants.get(TalteNorTokenClaim.StandardRoleGrants));
        // The constructor creates additionalClaims as a mutable HashMap, so it can be filled after
        // construction.
        authorizationContext.getAdditionalClaims().putAll(additionalClaims);

        return authorizationContext;
    }

    public String getAudience() {
        return getAdditionalClaimAs("aud", new TypeReference<String>() {});
    }

    public String getIssuer() {
        return getAdditionalClaimAs("iss", new TypeReference<String>() {});
    }

    // iat and exp hold epoch seconds (JWT NumericDate), not milliseconds
    public Date getIssuedAt() {
        final Long seconds = getAdditionalClaimAs("iat", new TypeReference<Long>() {});
        return seconds == null ? null : new Date(seconds * 1000);
    }

    public Date getExpiresAt() {
        final Long seconds = getAdditionalClaimAs("exp", new TypeReference<Long>() {});
        return seconds == null ? null : new Date(seconds * 1000);
    }

    public Object getAdditionalClaim(String key) {
        return getAdditionalClaims().get(key);
    }

    public <T> T getAdditionalClaimAs(String key, TypeReference<T> type) {
        return getClaimAs(getAdditionalClaims().get(key), type);
    }

    public String getAdditionalClaimForOrganizationId() {
        return getClaimAs(getAdditionalClaim("organizationId"), new TypeReference<String>() {});
    }

    public String getAdditionalClaimForOrganizationLabel() {
        return getClaimAs(getAdditionalClaim("organizationLabel"), new TypeReference<String>() {});
    }

    public String getAdditionalClaimForExternalIssuer() {
        return getClaimAs(getAdditionalClaim("externalIssuer"), new TypeReference<String>() {});
    }

    public String getAdditionalClaimForExternalUserId() {
        return getClaimAs(getAdditionalClaim("externalUserId"), new TypeReference<String>() {});
    }

    public String getAdditionalClaimForName() {
        return getClaimAs(getAdditionalClaim("name"), new TypeReference<String>() {});
    }

    /**
     * The claim's toString form gets two tries. It is first read as JSON text, so "42" parses as a
     * number. If that fails, it is quoted as a JSON string and read again: abc is not valid JSON,
     * becomes "abc", and reads as the String abc. A null claim returns null, and a value that fits
     * neither way throws IllegalStateException.
     */
    private static <T> T getClaimAs(Object claim, TypeReference<T> type) {
        if (claim == null) {
            return null;
        }

        final String claimValue = claim.toString();
        try {
            return objectMapper.readValue(claimValue, type);
        } catch (IOException e) {
            log.debug("Failed to parse NF Token claim {} as JSON object to {}, will attempting parsing as simple type", claimValue, type);
        }

        try {
            return objectMapper.readValue(objectMapper.writeValueAsString(claimValue), type);
        } catch (IOException e) {
            log.debug("Could not parse NF Token claim value {} to {}",  claimValue, type, e);
            throw new IllegalStateException("Invalid NF Token claim value format. Could not parse value.", e);
        }
    }

}
