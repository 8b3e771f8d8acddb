/*
 * Wraps the auth service's REST endpoints: token exchange, lookups of actions, resources, roles
 * and policies, creation of resources and policies, and identity grants. Every request path first
 * gets a header consumer from the token provider for this client's own audience, builds its URI
 * from a template fixed in the constructor, and sends through the shared RestServiceClient with a
 * fresh Capture. The first attempt hushes 401 and 403; a non-null body or a 2xx captured status
 * ends the call, otherwise the identical request goes out once more with no capture. Lookups that
 * return a page flatten its content into a set.
 */
package io.taltenor.auth.client;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.domain.action.Action;
import io.taltenor.auth.domain.policy.Policy;
import io.taltenor.auth.domain.resource.Resource;
import io.taltenor.auth.domain.role.Role;
import io.taltenor.auth.service.controller.AuthorizationController;
import io.taltenor.auth.service.controller.AuthorizeResponse;
import io.taltenor.auth.service.controller.PolicyController;
import io.taltenor.auth.service.controller.ResourceController;
import io.taltenor.auth.service.controller.RoleController;
import io.taltenor.common.util.RestServiceClient;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

/**
 * Deprecated client for the auth service. Every call authenticates itself with a token for the
 * "io.taltenor.auth" audience and makes at most two attempts: the first with 401 and 403 hushed
 * into the capture, then one plain retry.
 */
@Deprecated
public class AuthClient {
    /**
     * Audience of the token this client presents to the auth service itself, not of tokens it asks
     * the service to issue. Parameters in exchangeToken and createResource shadow this name, so
     * the field is always referenced as AuthClient.audience.
     */
    private static final String audience = "io.taltenor.auth";

    private final RestServiceClient restServiceClient;
    private final InterServiceTokenProvider tokenProvider;
    /**
     * Templates are built once in the constructor; per-call code only expands them with path
     * variables, or with none for the collection endpoints.
     */
    private final UriTemplate exchangeToken;
    private final UriTemplate findRoles;
    private final UriTemplate findActions;
    private final UriTemplate findPolicies;
    private final UriTemplate getAction;
    private final UriTemplate grantRoleToIdentity;
    private final UriTemplate setupDefaultsForEntity;
    private final UriTemplate createResource;
    private final UriTemplate getResource;
    private final UriTemplate createPolicy;
    private final UriTemplate grantPolicyToIdentity;

    /**
     * The base URL is joined to each path by plain concatenation, so a serviceUrl that ends in a
     * slash yields paths such as base//roles.
     */
    public AuthClient(RestServiceClient restServiceClient,
                      InterServiceTokenProvider tokenProvider,
                      @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        this.restServiceClient = restServiceClient;
        this.tokenProvider = tokenProvider;
        exchangeToken = new UriTemplate(authServiceUrl + "/auth");
        findRoles = new UriTemplate(authServiceUrl + "/roles");
        findActions = new UriTemplate(authServiceUrl + "/actions");
        findPolicies = new UriTemplate(authServiceUrl + "/policies");
        getAction = new UriTemplate(authServiceUrl + "/actions/{idOrName}");
        grantRoleToIdentity = new UriTemplate(authServiceUrl + "/roles/{id}/identity-grants/{identityId}");
        setupDefaultsForEntity = new UriTemplate(authServiceUrl + "/roles/setupDefaultsForEntity");
        createResource = new UriTemplate(authServiceUrl + "/resources");
        getResource = new UriTemplate(authServiceUrl + "/resources/{idOrName}");
        createPolicy = new UriTemplate(authServiceUrl + "/policies");
        grantPolicyToIdentity = new UriTemplate(authServiceUrl + "/policies/{id}/identity-grants/{identityId}");
    }

    public String exchangeToken(UUID identityId, String audience) {
        return exchangeToken(identityId, audience, Collections.emptyMap());
    }

    /**
     * The audience parameter names the audience of the token being requested for identityId; the
     * token that authorizes this call is fetched separately for AuthClient.audience. The
     * two-argument overload passes an empty claims map.
     */
    public String exchangeToken(UUID identityId, String audience, Map<String, String> claims) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service
        // The same request object is reused for the retry, so both attempts send identical bodies.
        AuthorizationController.AuthorizeRequest request = new AuthorizationController.AuthorizeRequest(identityId, audience, claims);

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        AuthorizeResponse authorizeResponse = restServiceClient.post(RestServiceClient.Command.of(request), exchangeToken.expand(), authHeader,
                new ParameterizedTypeReference<AuthorizeResponse>(){},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // A null response is the signal for a hushed 401/403 on the first attempt; any non-null
        // response is taken as success and only its token is returned.
        if (authorizeResponse != null) {
            return authorizeResponse.getToken();
        }

        // Retry immediately if we suspected our token was bad
        return restServiceClient.post(RestServiceClient.Command.of(request), exchangeToken.expand(), authHeader,
                new ParameterizedTypeReference<AuthorizeResponse>() {}).getToken();
    }

    /**
     * Null filters are omitted from the query rather than sent empty, so calling with both null
     * lists without filtering, and nameLike "adm" alone gives /actions?nameLike=adm.
     */
    public Set<Action> findActions(@Nullable String nameLike, @Nullable String descriptionLike) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(findActions.expand());
        if(nameLike != null) {
            uriBuilder.queryParam("nameLike", nameLike);
        }
        if (descriptionLike != null) {
            uriBuilder.queryParam("descriptionLike", descriptionLike);
        }

        // The Capture is fresh per call and holds the first response, so state never leaks between
        // calls on this client.
        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        JsonPage<Action> results = restServiceClient.get(uriBuilder.build().toUri(), authHeader,
                new ParameterizedTypeReference<JsonPage<Action>>() {},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        if (results != null) {
            // Only the content list of the page is bound; copying it into a HashSet drops ordering
            // and collapses entries equal under Action's equals.
            return new HashSet<>(results.getContent());
        }

        // Retry immediately if we suspected our token was bad
        results = restServiceClient.get(uriBuilder.build().toUri(), authHeader,
                new ParameterizedTypeReference<JsonPage<Action>>() {});
        return new HashSet<>(results.getContent());
    }

    /**
     * Sends the UUID's string form into the same {idOrName} path segment that names use, so the
     * service distinguishes ids from names.
     */
    public Optional<Action> getAction(@NotNull UUID id) {
        return getAction(id.toString());
    }

    public Optional<Action> getAction(@NotNull String name) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        // ofNullable lets an empty body become Optional.empty, while the decision below rests on
        // the captured status rather than on the body.
        Optional<Action> result = Optional.ofNullable(restServiceClient.get(getAction.expand(name), authHeader,
                new ParameterizedTypeReference<Action>() {},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)));
        // Success is judged by status, not by result, so a 2xx with no body still returns empty
        // without a second request.
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
            return result;
        }
        // A captured 404 means no such action and returns empty without retrying; any other
        // non-2xx status, such as a hushed 401 or 403, falls through to the retry.
        if (capture.getResponse().getStatusCode() == HttpStatus.NOT_FOUND) {
            return Optional.empty();
        }

        // Retry immediately if we suspected our token was bad
        return Optional.ofNullable(restServiceClient.get(getAction.expand(name), authHeader,
                        new ParameterizedTypeReference<Action>() {}));
    }

    public Optional<Resource> getResource(@NotNull UUID id) {
        return getResource(id.toString());
    }

    /**
     * Same flow as getAction: 2xx returns the body, a captured 404 returns empty, anything else
     * triggers one uncaptured retry.
     */
    public Optional<Resource> getResource(@NotNull String name) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        Optional<Resource> result = Optional.ofNullable(restServiceClient.get(getResource.expand(name), authHeader,
                new ParameterizedTypeReference<Resource>() {},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)));
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
            return result;
        }
        if (capture.getResponse().getStatusCode() == HttpStatus.NOT_FOUND) {
            return Optional.empty();
        }

        // Retry immediately if we suspected our token was bad
        return Optional.ofNullable(restServiceClient.get(getResource.expand(name), authHeader,
                new ParameterizedTypeReference<Resource>() {}));
    }

    /**
     * Each non-null argument adds one query parameter; UUID filters are rendered through their
     * string form, for example policyId alone gives /roles?policyId=<uuid>.
     */
    public Set<Role> findRoles(@Nullable String nameLike,
                               @Nullable String descriptionLike,
                               @Nullable UUID policyId,
                               @Nullable UUID identityId) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(findRoles.expand());
        if(nameLike != null) {
            uriBuilder.queryParam("nameLike", nameLike);
        }
        if (descriptionLike != null) {
            uriBuilder.queryParam("descriptionLike", descriptionLike);
        }
        if (policyId != null) {
            uriBuilder.queryParam("policyId", policyId);
        }
        if (identityId != null) {
            uriBuilder.queryParam("identityId", identityId);
        }

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        JsonPage<Role> results = restServiceClient.get(uriBuilder.build().toUri(), authHeader,
                new ParameterizedTypeReference<JsonPage<Role>>() {},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        if (results != null) {
            return new HashSet<>(results.getContent());
        }

        // Retry immediately if we suspected our token was bad
        results = restServiceClient.get(uriBuilder.build().toUri(), authHeader,
                new ParameterizedTypeReference<JsonPage<Role>>() {});
        return new HashSet<>(results.getContent());
    }

    /**
     * resourceIdIn and actionIdIn are expanded via toArray, so a set of two ids becomes the
     * repeated parameter resourceIdIn=a&resourceIdIn=b, in the set's iteration order.
     */
    public Set<Policy> findPolicies(@Nullable Set<UUID> resourceIdIn,
                                    @Nullable Set<UUID> actionIdIn,
                                    @Nullable String descriptionLike,
                                    @Nullable UUID roleId,
                                    @Nullable UUID identityId) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(findPolicies.expand());
        if (resourceIdIn != null) {
            uriBuilder.queryParam("resourceIdIn", resourceIdIn.toArray());
        }
        if (actionIdIn != null) {
            uriBuilder.queryParam("actionIdIn", actionIdIn.toArray());
        }
        if(descriptionLike != null) {
            uriBuilder.queryParam("descriptionLike", descriptionLike);
        }
        if (roleId != null) {
            uriBuilder.queryParam("roleId", roleId);
        }
        if (identityId != null) {
            uriBuilder.queryParam("identityId", identityId);
        }

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        JsonPage<Policy> results = restServiceClient.get(uriBuilder.build().toUri(), authHeader,
                new ParameterizedTypeReference<JsonPage<Policy>>() {},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // As in the other page lookups, null here means the first attempt was hushed and a retry
        // is needed.
        if (results != null) {
            return new HashSet<>(results.getContent());
        }

        // Retry immediately if we suspected our token was bad
        results = restServiceClient.get(uriBuilder.build().toUri(), authHeader,
                new ParameterizedTypeReference<JsonPage<Policy>>() {});
        return new HashSet<>(results.getContent());
    }

    /**
     * PUT with no body; the role and identity ids fill {id} and {identityId} in that positional
     * order, so swapping the arguments grants a different pairing.
     */
    public void grantRoleToIdentity(@NotNull UUID roleId, @NotNull UUID identityId) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        restServiceClient.put(null, grantRoleToIdentity.expand(roleId, identityId), authHeader,
                new ParameterizedTypeReference<Void>() {},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // The response type is Void, so no body can signal success; the captured status is the
        // only check, and any non-2xx, not just 401 or 403, leads to the retry.
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
            return;
        }

        // Retry immediately if we suspected our token was bad
        restServiceClient.put(null, grantRoleToIdentity.expand(roleId, identityId), authHeader,
                new ParameterizedTypeReference<Void>() {});
    }

    /**
     * Posts one command carrying the entity id, label, base resource key, role names to clone and
     * the exclusion flag, and returns the roles the service reports back.
     */
    public Set<Role> setupDefaultsForEntity(UUID entityId,
                                            String entityLabel,
                                            String baseResourceKey,
                                            List<String> rolesToClone,
                                            boolean excludeNonEntityRolePolicies) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        RoleController.SetupDefaultsForEntityCommand request = new RoleController.SetupDefaultsForEntityCommand(entityId,
                entityLabel, baseResourceKey, rolesToClone, excludeNonEntityRolePolicies);

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        Set<Role> roles = restServiceClient.post(RestServiceClient.Command.of(request), setupDefaultsForEntity.expand(),
                authHeader,
                new ParameterizedTypeReference<Set<Role>>(){},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // A non-null set, including an empty one, ends the call; only a null from the hushed first
        // attempt reaches the retry.
        if (roles != null) {
            return roles;
        }

        // The retry re-posts the same command object, so the service sees the same creation
        // request a second time.
        return restServiceClient.post(RestServiceClient.Command.of(request), setupDefaultsForEntity.expand(),
                authHeader,
                new ParameterizedTypeReference<Set<Role>>(){});
    }

    /**
     * Public entry point that always sends a null audience in the create command.
     */
    public Resource createResource(@NotNull String name, @NotNull String description) {
        return createResource(name, description, null);
    }

    /**
     * The audience parameter shadows the field and goes into the command body, while the auth
     * header still uses AuthClient.audience.
     */
    private Resource createResource(@NotNull String name, @NotNull String description,
                                    @Nullable String audience) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        ResourceController.CreateResourceCommand request = new ResourceController.CreateResourceCommand(name,
                description, audience);

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        Resource resource = restServiceClient.post(RestServiceClient.Command.of(request), createResource.expand(),
                authHeader, new ParameterizedTypeReference<Resource>(){},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // A null body from the hushed first attempt is the only path to the re-post below.
        if (resource != null) {
            return resource;
        }

        return restServiceClient.post(RestServiceClient.Command.of(request), createResource.expand(),
                authHeader, new ParameterizedTypeReference<Resource>(){});
    }

    /**
     * The new policy pairs exactly one resource with one action, and the created Policy from the
     * response body is returned.
     */
    public Policy createPolicy(@NotNull UUID resourceId, @NotNull UUID actionId) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        PolicyController.CreatePolicyCommand request = new PolicyController.CreatePolicyCommand(resourceId, actionId);

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        Policy policy = restServiceClient.post(RestServiceClient.Command.of(request), createPolicy.expand(),
                authHeader, new ParameterizedTypeReference<Policy>(){},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // Any non-null body is returned directly; the second POST runs only after a null first
        // result.
        if (policy != null) {
            return policy;
        }

        return restServiceClient.post(RestServiceClient.Command.of(request), createPolicy.expand(),
                authHeader, new ParameterizedTypeReference<Policy>(){});
    }

    /**
     * Mirrors grantRoleToIdentity for policies: a bodiless PUT judged by captured status, then one
     * uncaptured retry on any non-2xx.
     */
    public void grantPolicyToIdentity(@NotNull UUID policyId, @NotNull UUID identityId) {
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AuthClient.audience); // authorize ourselves to the auth service

        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        restServiceClient.put(null, grantPolicyToIdentity.expand(policyId, identityId), authHeader,
                new ParameterizedTypeReference<Void>() {},
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
            return;
        }

        // Retry immediately if we suspected our token was bad
        restServiceClient.put(null, grantPolicyToIdentity.expand(policyId, identityId), authHeader,
                new ParameterizedTypeReference<Void>() {});
    }

    @Data
    private static class JsonPage<T> {
        private List<T> content;
    }
}
