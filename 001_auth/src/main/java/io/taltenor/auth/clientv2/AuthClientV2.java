/*
 * Acts as a client for the remote auth service. Lookups of domains, resource types, actions,
 * roles, grants and super users are answered from local caches, while creates, deletes and
 * searches go straight over HTTP. Ten CachedRestRepository instances are each fed by a refresh
 * function that downloads a whole collection and keys it by id, using updatedAt epoch seconds as
 * the version; six of them also get a supplier that polls /versions/{name}. Every remote call
 * takes a header from tokenProvider for the auth audience and makes a first attempt that hushes
 * 401 and 403, then repeats the request without that handler when the captured status is not 2xx.
 * Creating or deleting roles, custom role actions and identity resource actions then calls
 * markDirty on the matching repository. Refreshes of grants, custom role actions and standard
 * roles fill in empty paths through checkPath, which reads the action, role type and resource type
 * caches, so those caches must hold the referenced entries.
 */
package io.taltenor.auth.clientv2;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.customrole.CustomRoleAction;
import io.taltenor.auth.domainv2.customrole.CustomRoleGrant;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.identityresourceaction.IdentityResourceAction;
import io.taltenor.auth.domainv2.publicgrant.PublicGrant;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardrole.StandardRoleGrant;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.auth.domainv2.superuser.SuperUser;
import io.taltenor.auth.service.controller.AuthorizationController;
import io.taltenor.auth.service.controller.AuthorizeResponse;
import io.taltenor.common.util.RestServiceClient;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

/**
 * Implements AuthEntityResolver on top of the cached repositories below. It adds write and search
 * methods that talk to the service directly and never read a cache.
 */
public class AuthClientV2 implements AuthEntityResolver {

    /**
     * Audience passed to tokenProvider.withRetry for every call this class makes, so each request
     * carries a header minted for the auth service itself.
     */
    private static final String AUTH_AUD = "io.taltenor.auth";

    /**
     * These key names are used both as query parameter names in find and as field names in the
     * Command bodies sent by create, so the two must agree with what the service expects.
     */
    private static final String IDENTITY_ID = "identityId";

    private static final String RESOURCE_ACTION_ID = "resourceActionId";

    private static final String STANDARD_ROLE_ID = "standardRoleId";

    private static final String CUSTOM_ROLE_ID = "customRoleId";

    private final RestServiceClient restServiceClient;
    private final InterServiceTokenProvider tokenProvider;

    /**
     * Each repository is built in the constructor from a refresh function. Some also get a
     * version-check supplier. Code that needs a newer copy asks for it through the minVersion
     * overloads of get.
     */
    private final CachedRestRepository<Domain> domainRestRepo;
    private final CachedRestRepository<ResourceType> resourceTypeRestRepo;
    private final CachedRestRepository<ResourceAction> resourceActionRestRepo;
    private final CachedRestRepository<StandardRoleType> standardRoleTypeRestRepo;
    private final CachedRestRepository<SuperUser> superUserRestRepo;
    private final CachedRestRepository<PublicGrant> publicGrantRestRepo;
    private final CachedRestRepository<IdentityResourceAction> identityResourceActionRestRepo;
    private final CachedRestRepository<CustomRole> customRoleRestRepo;
    /**
     * Unlike the other repositories, this one also indexes entries by custom role id, which
     * getCustomRoleActions relies on to avoid scanning all actions.
     */
    private final IndexedCachedRestRepository<CustomRoleAction> customRoleActionRestRepo;
    private final CachedRestRepository<StandardRole> standardRoleRestRepo;

    /**
     * Guava caches for the two included-by lookups. They are filled on demand by find calls and
     * are separate from the ten repositories, so markDirty does not touch them; entries only age
     * out through expireAfterWrite.
     */
    private final Cache<UUID, Set<ResourceAction>> includedActionsByStandardRoleTypeId;
    private final Cache<UUID, Set<StandardRoleType>> includedStandardRoleTypesByStandardRoleTypeId;

    /**
     * Templates are built once from the configured base URL. The ById variants take one path
     * variable, filled in by expand with the id at call time.
     */
    private final UriTemplate exchangeToken;

    private final UriTemplate standardRoles;
    private final UriTemplate standardRoleById;
    private final UriTemplate customRoles;
    private final UriTemplate customRoleById;
    private final UriTemplate customRoleActions;
    private final UriTemplate standardRoleTypes;
    private final UriTemplate identityResourceActions;
    private final UriTemplate identityResourceActionById;
    private final UriTemplate resourceActions;
    private final UriTemplate grantStandardRole;
    private final UriTemplate standardRoleGrantById;
    private final UriTemplate grantCustomRole;
    private final UriTemplate customRoleGrantById;

    /**
     * Expanded with a table name such as "SuperUser" to ask the service for that table's current
     * version number.
     */
    private final UriTemplate checkVersion;

    /**
     * The service base URL comes from the io.taltenor.auth.serviceUrl property. Every template and
     * refresh URI below is built by plain string concatenation onto it, so a trailing slash in the
     * property would yield a double slash.
     */
    public AuthClientV2(
            final RestServiceClient restServiceClient,
            final InterServiceTokenProvider tokenProvider,
            @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        this.restServiceClient = restServiceClient;
        this.tokenProvider = tokenProvider;
        // Domains, resource types, resource actions and standard role types get null in place of a
        // version-check supplier, unlike the six repositories built after them.
        this.domainRestRepo = new CachedRestRepository<>(
                "Domain Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/domains")).expand(),
                        Domain::getId, Domain::getUpdatedAt, new ParameterizedTypeReference<Set<Domain>>() {}), null);
        // Resource types use their own refresh function because the wire form carries only a
        // parent id and must be assembled into ResourceType objects first.
        this.resourceTypeRestRepo = new CachedRestRepository<>("Resource Type Cache",
                refreshResourceTypes((new UriTemplate(authServiceUrl + "/resource-types")).expand()), null);
        this.resourceActionRestRepo = new CachedRestRepository<>("Resource Action Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/resource-actions")).expand(),
                        ResourceAction::getId, ResourceAction::getUpdatedAt, new ParameterizedTypeReference<Set<ResourceAction>> () {}), null);
        this.standardRoleTypeRestRepo = new CachedRestRepository<>("Standard Role Type Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/standard-role-types")).expand(),
                        StandardRoleType::getId, StandardRoleType::getUpdatedAt, new ParameterizedTypeReference<Set<StandardRoleType>>() {}), null);

        // The query string filters out deleted rows on the server side, and "SuperUser" is the
        // name checked at /versions/{name} for this table.
        this.superUserRestRepo = new CachedRestRepository<>("Super User Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/super-users?isDeleted=false")).expand(),
                        SuperUser::getId, SuperUser::getUpdatedAt, new ParameterizedTypeReference<Set<SuperUser>>() {}), versionCheckFunction("SuperUser"));
        // The extra lambda runs on each downloaded grant during refresh. It looks up the grant's
        // action to find its resource type and hands both to checkPath. An action missing from
        // resourceActionRestRepo throws IllegalStateException and so fails the whole refresh.
        this.publicGrantRestRepo = new CachedRestRepository<>("Public PrivilegeSource Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/public-grants?isDeleted=false")).expand(),
                        PublicGrant::getId, PublicGrant::getUpdatedAt, new ParameterizedTypeReference<Set<PublicGrant>>() {},
                        g -> checkPath(g.getPath(), getAction(g.getResourceActionId()).orElseThrow(IllegalStateException::new).getResourceTypeId())),
                versionCheckFunction("PublicGrant"));
        // Identity resource actions get the same path repair as public grants, keyed through their
        // resource action's resource type.
        this.identityResourceActionRestRepo = new CachedRestRepository<>("Identity Resource Action Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/identity-resource-actions?isDeleted=false")).expand(),
                        IdentityResourceAction::getId, IdentityResourceAction::getUpdatedAt, new ParameterizedTypeReference<Set<IdentityResourceAction>>() {},
                        g -> checkPath(g.getPath(), getAction(g.getResourceActionId()).orElseThrow(IllegalStateException::new).getResourceTypeId())),
                versionCheckFunction("IdentityResourceAction"));
        // Custom roles carry no path, so the four-argument refreshFunction with its no-op fix is
        // used.
        this.customRoleRestRepo = new CachedRestRepository<>("Custom Role Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/custom-roles?isDeleted=false")).expand(), CustomRole::getId, CustomRole::getUpdatedAt,
                        new ParameterizedTypeReference<Set<CustomRole>>() {}), versionCheckFunction("CustomRole"));
        // The last argument is the index key. getByIndex later returns all actions sharing a
        // custom role id, read from the cached set without a service search.
        this.customRoleActionRestRepo = new IndexedCachedRestRepository<>("Custom Role Action Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/custom-role-actions?isDeleted=false")).expand(),
                        CustomRoleAction::getId, CustomRoleAction::getUpdatedAt,
                        new ParameterizedTypeReference<Set<CustomRoleAction>>() {},
                        a -> checkPath(a.getPath(), getAction(a.getResourceActionId()).orElseThrow(IllegalStateException::new).getResourceTypeId())),
                versionCheckFunction("CustomRoleAction"),
                CustomRoleAction::getCustomRoleId);
        // Standard roles find their resource type through the standard role type rather than
        // through an action. Their URL has no isDeleted filter, unlike the other versioned
        // repositories.
        this.standardRoleRestRepo = new CachedRestRepository<>("Standard Role Cache",
                refreshFunction(
                        (new UriTemplate(authServiceUrl + "/standard-roles")).expand(), StandardRole::getId, StandardRole::getUpdatedAt,
                        new ParameterizedTypeReference<Set<StandardRole>>() {},
                        g -> checkPath(g.getPath(), getStandardRoleType(g.getStandardRoleTypeId()).orElseThrow(IllegalStateException::new).getResourceTypeId())),
                versionCheckFunction("StandardRole"));

        // Entries live for 3600 seconds from the time they are loaded, whether or not they are
        // read in between.
        this.includedActionsByStandardRoleTypeId = CacheBuilder.newBuilder()
                .expireAfterWrite(3600, TimeUnit.SECONDS)
                .build();

        this.includedStandardRoleTypesByStandardRoleTypeId = CacheBuilder.newBuilder()
                .expireAfterWrite(3600, TimeUnit.SECONDS)
                .build();

        // Target of getMasqueradeToken's POST.
        this.exchangeToken = new UriTemplate(authServiceUrl + "/masquerade");
        this.standardRoles = new UriTemplate(authServiceUrl + "/standard-roles");
        this.standardRoleById = new UriTemplate(authServiceUrl + "/standard-roles/{id}");
        this.customRoles = new UriTemplate(authServiceUrl + "/custom-roles");
        this.customRoleById = new UriTemplate(authServiceUrl + "/custom-roles/{id}");
        this.customRoleActions = new UriTemplate(authServiceUrl + "/custom-role-actions");
        this.standardRoleTypes = new UriTemplate(authServiceUrl + "/standard-role-types");
        this.identityResourceActions = new UriTemplate(authServiceUrl + "/identity-resource-actions");
        this.identityResourceActionById = new UriTemplate(authServiceUrl + "/identity-resource-actions/{id}");
        this.resourceActions = new UriTemplate(authServiceUrl + "/resource-actions");
        this.grantStandardRole = new UriTemplate(authServiceUrl + "/standard-role-grants");
        this.standardRoleGrantById = new UriTemplate(authServiceUrl + "/standard-role-grants/{id}");
        this.grantCustomRole = new UriTemplate(authServiceUrl + "/custom-role-grants");
        this.customRoleGrantById = new UriTemplate(authServiceUrl + "/custom-role-grants/{id}");

        this.checkVersion = new UriTemplate(authServiceUrl + "/versions/{name}");
    }

    /**
     * Repairs a path in place during a refresh. A non-empty path, or an empty one that already
     * names a domain, is left alone. An empty path without a domain must be an EmptyPath and
     * receives the domain of the given resource type. For example, an empty grant path on an
     * action whose resource type belongs to domain D ends up with domainId D.
     */
    private void checkPath(final ResourceIdPath path, final UUID resourceTypeId) {
        if (!path.isEmpty()) {
            //path is good as is.
            return;
        }
        //an empty path either already has a domainId or needs the one of its resource type.
        if (path.getDomainId() != null) {
            return;
        }
        // Any other empty path type cannot take a domain here, so it fails the refresh.
        if (!(path instanceof ResourceIdPath.EmptyPath epath)) {
            throw new IllegalStateException("Wrong type!?!");
        }
        // The resource type must already be in resourceTypeRestRepo; otherwise
        // IllegalStateException propagates out of the refresh.
        final var dId = getResourceType(resourceTypeId).orElseThrow(IllegalStateException::new).getDomainId();
        epath.setDomainId(dId);
    }

    /**
     * Same as the three-argument form with an empty claims map.
     */
    public String getMasqueradeToken(UUID identityId, String audience) {
        return getMasqueradeToken(identityId, audience, Map.of());
    }

    /**
     * Asks the service for a token that lets the given identity act toward the given audience,
     * with the extra claims added to the request.
     */
    public String getMasqueradeToken(final UUID identityId, final String audience, final Map<String, String> claims) {
        // The header is fetched once and reused by the second attempt as well.
        final var authHeader = tokenProvider.withRetry(AUTH_AUD);
        final var request = new AuthorizationController.MasqueradeRequest(identityId, audience, claims);
        final var capture = new RestServiceClient.Capture();
        final var authorizeResponse =
                restServiceClient.post(
                        RestServiceClient.Command.of(request), exchangeToken.expand(), authHeader,
                        new ParameterizedTypeReference<AuthorizeResponse>() {},
                        capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // Unlike create, delete and find, the decision to retry here rests on a null body rather
        // than on the captured status code.
        if (authorizeResponse != null) {
            return authorizeResponse.getToken();
        }
        //retry:
        return restServiceClient.post(RestServiceClient.Command.of(request), exchangeToken.expand(), authHeader,
                new ParameterizedTypeReference<AuthorizeResponse>() {}).getToken();
    }

    @Override
    public Optional<Domain> getDomain(final String code) {
        return domainRestRepo.getAll()
                .map(CachedRestRepository.Versioned::getValue)
                .filter(d -> code.equals(d.getCode()))
                .findFirst();
    }

    @Override
    public Optional<Domain> getDomain(final UUID id) {
        // Served from the cache with no version requirement; the overload below passes minVersion
        // through to the repository.
        return domainRestRepo.get(id);
    }

    public Optional<Domain> getDomain(final UUID id, final long minVersion) {
        return domainRestRepo.get(id, minVersion);
    }

    @Override
    public Optional<ResourceType> getResourceType(final String code, final UUID domainId) {
        return resourceTypeRestRepo.getAll()
                .map(CachedRestRepository.Versioned::getValue)
                .filter(rt -> domainId.equals(rt.getDomainId()))
                .filter(rt -> code.equals(rt.getCode()))
                .findFirst();
    }

    @Override
    public Optional<ResourceType> getResourceType(final UUID id) {
        return resourceTypeRestRepo.get(id);
    }

    public Optional<ResourceType> getResourceType(final UUID id, final long minVersion) {
        return resourceTypeRestRepo.get(id, minVersion);
    }

    @Override
    public Set<ResourceType> getAllResourceTypes() {
        return resourceTypeRestRepo.getAll().map(CachedRestRepository.Versioned::getValue).collect(Collectors.toSet());
    }

    @Override
    public Optional<ResourceAction> getAction(final String code, final UUID resourceTypeId) {
        return resourceActionRestRepo.getAll()
                .map(CachedRestRepository.Versioned::getValue)
                .filter(ra -> resourceTypeId.equals(ra.getResourceTypeId()))
                .filter(ra -> code.equals(ra.getCode()))
                .findFirst();
    }

    @Override
    public Optional<ResourceAction> getAction(final UUID id) {
        return resourceActionRestRepo.get(id);
    }

    public Optional<ResourceAction> getAction(final UUID id, final long minVersion) {
        return resourceActionRestRepo.get(id, minVersion);
    }

    @Override
    public Set<ResourceAction> getAllActions() {
        return resourceActionRestRepo.getAll().map(CachedRestRepository.Versioned::getValue).collect(Collectors.toSet());
    }

    @Override
    public Set<ResourceAction> getIncludedActions(final UUID standardRoleTypeId) {
        try {
            return includedActionsByStandardRoleTypeId.get(standardRoleTypeId, () ->
                    find(new ParameterizedTypeReference<Set<ResourceAction>>() {},
                            resourceActions, "standardRoleTypeId", standardRoleTypeId.toString()));
        } catch (ExecutionException e) {
            throw new IllegalStateException("Failed to getIncludedActions for standardRoleTypeId: " + standardRoleTypeId, e);
        }
    }

    public Optional<SuperUser> getSuperUser(UUID id) {
        return superUserRestRepo.get(id);
    }

    @Override
    public Optional<SuperUser> getSuperUser(final UUID id, final long minVersion) {
        return superUserRestRepo.get(id, minVersion);
    }

    public Optional<PublicGrant> getPublicGrant(UUID id) {
        return publicGrantRestRepo.get(id);
    }

    @Override
    public Optional<PublicGrant> getPublicGrant(final UUID id, final long minVersion) {
        return publicGrantRestRepo.get(id, minVersion);
    }

    public Optional<IdentityResourceAction> getIdentityResourceAction(final UUID id) {
        return identityResourceActionRestRepo.get(id);
    }

    @Override
    public Optional<IdentityResourceAction> getIdentityResourceAction(final UUID id, final long minVersion) {
        return identityResourceActionRestRepo.get(id, minVersion);
    }

    /**
     * Builds key/value pairs only for non-null arguments, so passing both as null sends no query
     * parameters at all. For example, only an identity id X gives ?identityId=X.
     */
    public Set<IdentityResourceAction> findIdentityResourceActions(final UUID resourceActionId, final UUID identityId) {
        final List<String> requestParams = new ArrayList<>();
        if (resourceActionId != null) {
            requestParams.add(RESOURCE_ACTION_ID);
            requestParams.add(resourceActionId.toString());
        }
        if (identityId != null) {
            requestParams.add(IDENTITY_ID);
            requestParams.add(identityId.toString());
        }
        return find(new ParameterizedTypeReference<Set<IdentityResourceAction>>() {}, identityResourceActions, requestParams.toArray(new String[0]));
    }

    /**
     * Create a new grant of an action to an identity.
     *
     * @param identityId         the identity that shall have the privilege.
     * @param actionId           the action on the resource that the identity shall have privilege to perform.
     * @return the created identity resource action.
     */
    public IdentityResourceAction createIdentityResourceAction(final UUID identityId, final UUID actionId) {
        // A null path reaches the three-argument overload, which sends an empty list as the path
        // field.
        final var identityResourceAction = createIdentityResourceAction(identityId, actionId, null);
        identityResourceActionRestRepo.markDirty();
        return identityResourceAction;
    }

    public void deleteIdentityResourceAction(final UUID identityResourceActionId) {
        // No body is sent; the id in the URL alone names the row to delete.
        delete(null, IdentityResourceAction.class, identityResourceActionById.expand(identityResourceActionId));
        this.identityResourceActionRestRepo.markDirty();
    }

    /**
     * Sends the path as the list from getPath, or an empty list when no path is given.
     * createCustomRoleAction and createStandardRole instead pass the ResourceIdPath object itself.
     */
    public IdentityResourceAction createIdentityResourceAction(final UUID identityId, final UUID actionId, final ResourceIdPath resourceIdPath) {
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set(IDENTITY_ID, identityId)
                .set(RESOURCE_ACTION_ID, actionId)
                .set("path", resourceIdPath == null ? Collections.emptyList() : resourceIdPath.getPath());
        final var identityResourceAction = create(command, IdentityResourceAction.class, identityResourceActions.expand());
        this.identityResourceActionRestRepo.markDirty();
        return identityResourceAction;
    }

    public Optional<CustomRole> getCustomRole(final UUID id) {
        return customRoleRestRepo.get(id);
    }

    @Override
    public Optional<CustomRole> getCustomRole(final UUID id, final long minVersion) {
        return customRoleRestRepo.get(id, minVersion);
    }

    /**
     * Each non-null argument becomes one query pair, in the order identityId, resourceActionId,
     * isDeleted; with isDeleted FALSE the query ends in isDeleted=false.
     */
    public Set<CustomRole> findCustomRoles(UUID identityId, UUID resourceActionId, Boolean isDeleted) {
        List<String> requestParams = new ArrayList<>();
        if (identityId != null) {
            requestParams.add(IDENTITY_ID);
            requestParams.add(identityId.toString());
        }
        if (resourceActionId != null) {
            requestParams.add(RESOURCE_ACTION_ID);
            requestParams.add(resourceActionId.toString());
        }
        if (isDeleted != null) {
            requestParams.add("isDeleted");
            requestParams.add(isDeleted.toString());
        }
        return find(new ParameterizedTypeReference<Set<CustomRole>>() {}, customRoles, requestParams.toArray(new String[0]));
    }

    public CustomRole createCustomRole(final String name) {
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set("name", name);
        final var customRole = create(command, CustomRole.class, customRoles.expand());
        customRoleRestRepo.markDirty();
        return customRole;
    }

    public void deleteCustomRole(final UUID customRoleId) {
        delete(null, CustomRole.class, customRoleById.expand(customRoleId));
        customRoleRestRepo.markDirty();
    }

    @Override
    public Set<CustomRoleAction> getCustomRoleActions(CustomRole ofCustomRole, final long minVersion) {
        return customRoleActionRestRepo.getByIndex(ofCustomRole.getId(), minVersion)
                .stream().map(CachedRestRepository.Versioned::getValue)
                .filter(a -> a.getDeletedAt() == null)
                .collect(Collectors.toSet());
    }

    /**
     * A null path is sent as is under "path"; there is no substitution of an empty list here.
     */
    public CustomRoleAction createCustomRoleAction(final UUID customRoleId, final UUID resourceActionId, final ResourceIdPath path) {
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set(CUSTOM_ROLE_ID, customRoleId)
                .set(RESOURCE_ACTION_ID, resourceActionId)
                .set("path", path);
        final var customRoleAction = create(command, CustomRoleAction.class, customRoleActions.expand());
        customRoleActionRestRepo.markDirty();
        return customRoleAction;
    }

    /**
     * No repository caches grants, so unlike role creation nothing is marked dirty afterwards.
     */
    public CustomRoleGrant grantIdentityCustomRole(final UUID identityId, final UUID customRoleId) {
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set(CUSTOM_ROLE_ID, customRoleId)
                .set(IDENTITY_ID, identityId);
        return create(command, CustomRoleGrant.class, grantCustomRole.expand());
    }

    public void revokeIdentityCustomRole(final UUID grantId) {
        delete(null, CustomRoleGrant.class, customRoleGrantById.expand( grantId));
    }

    /**
     * Reuses the grant template for a GET, with the same optional pair building as the other find
     * helpers.
     */
    public Set<CustomRoleGrant> findCustomRoleGrants(final UUID customRoleId, final UUID identityId) {
        List<String> findParams = new ArrayList<>();
        if (customRoleId != null) {
            findParams.add(CUSTOM_ROLE_ID);
            findParams.add(customRoleId.toString());
        }
        if (identityId != null) {
            findParams.add(IDENTITY_ID);
            findParams.add(identityId.toString());
        }
        return find(new ParameterizedTypeReference<Set<CustomRoleGrant>>() {}, grantCustomRole, findParams.toArray(new String[0]));
    }

    /**
     * Relies on ResourceIdPath.equals to compare the whole path, and a null resourceIdPath throws
     * NullPointerException in the filter.
     */
    public Optional<StandardRole> getStandardRole(final ResourceIdPath resourceIdPath, final UUID standardRoleTypeId) {
        return standardRoleRestRepo.getAll()
                .map(CachedRestRepository.Versioned::getValue)
                .filter(sr -> standardRoleTypeId.equals(sr.getStandardRoleTypeId()))
                .filter(sr -> resourceIdPath.equals(sr.getPath()))
                .findFirst();
    }

    public Optional<StandardRole> getStandardRole(final UUID id) {
        return standardRoleRestRepo.get(id);
    }

    @Override
    public Optional<StandardRole> getStandardRole(final UUID id, final long minVersion) {
        return standardRoleRestRepo.get(id, minVersion);
    }

    @Override
    public Set<StandardRole> findStandardRoles(final UUID standardRoleTypeId, final UUID resourceId) {
        Predicate<StandardRole> filter = any -> true;

        if (standardRoleTypeId != null) {
            filter = filter.and(sr -> standardRoleTypeId.equals(sr.getStandardRoleTypeId()));
        }

        if (resourceId != null) {
            // Compares only the resource id of the last path element, so roles on different parent
            // chains that end at the same resource all match.
            filter = filter.and(sr -> resourceId.equals(sr.getPath().getLastPathElement().getResourceId()));
        }

        return standardRoleRestRepo.getAll()
                .map(CachedRestRepository.Versioned::getValue)
                .filter(filter)
                .collect(Collectors.toSet());
    }

    /**
     * A missing domain or resource type throws IllegalStateException, but when no role type
     * matches, the result is an empty Optional instead.
     */
    public Optional<StandardRoleType> getStandardRoleType(final String strategyName, final String domainCode, final String resourceTypeCode) {
        final var domain = getDomain(domainCode).orElseThrow(IllegalStateException::new);
        final var resourceType = getResourceType(resourceTypeCode, domain.getId()).orElseThrow(IllegalStateException::new);
        return standardRoleTypeRestRepo.getAll()
                .map(CachedRestRepository.Versioned::getValue)
                .filter(srt -> resourceType.getId().equals(srt.getResourceTypeId()))
                .filter(srt -> strategyName.equals(srt.getAuthorizationStrategyName()))
                .findFirst();

    }

    @Override
    public Set<StandardRoleType> getAllStandardRoleTypes() {
        return standardRoleTypeRestRepo.getAll().map(CachedRestRepository.Versioned::getValue).collect(Collectors.toSet());
    }

    public Optional<StandardRoleType> getStandardRoleType(final UUID id) {
        return standardRoleTypeRestRepo.get(id);
    }

    @Override
    public Optional<StandardRoleType> getStandardRoleType(final UUID id, final long minVersion) {
        return standardRoleTypeRestRepo.get(id, minVersion);
    }

    @Override
    public Set<StandardRoleType> getIncludedByStandardRoleTypes(final UUID standardRoleTypeId) {
        try {
            return includedStandardRoleTypesByStandardRoleTypeId.get(standardRoleTypeId, () ->
                    find(new ParameterizedTypeReference<Set<StandardRoleType>>() {},
                            standardRoleTypes, "includedByStandardRoleTypeId", standardRoleTypeId.toString()));
        } catch (ExecutionException e) {
            throw new IllegalStateException("Failed to getIncludedByStandardRoleTypes for standardRoleTypeId: " + standardRoleTypeId, e);
        }
    }

    /**
     * The ResourceIdPath object is placed in the command as is under "path".
     */
    public StandardRole createStandardRole(final UUID standardRoleTypeId, final ResourceIdPath resourceIdPath) {
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set("standardRoleTypeId", standardRoleTypeId)
                .set("path",  resourceIdPath);

        final var standardRole = create(command, StandardRole.class, standardRoles.expand());
        standardRoleRestRepo.markDirty();
        return standardRole;
    }

    public void deleteStandardRole(final UUID standardRoleId) {
        delete(null, StandardRole.class, standardRoleById.expand(standardRoleId));
        standardRoleRestRepo.markDirty();
    }

    public StandardRoleGrant grantIdentityStandardRole(final UUID identityId, final UUID standardRoleId) {
        RestServiceClient.Command command = RestServiceClient.Command.of()
                .set(STANDARD_ROLE_ID, standardRoleId)
                .set(IDENTITY_ID, identityId);
        return create(command, StandardRoleGrant.class, grantStandardRole.expand());
    }

    public void revokeIdentityStandardRole(final UUID grantId) {
        delete(null, StandardRoleGrant.class, standardRoleGrantById.expand(grantId));
    }

    public Set<StandardRoleGrant> findStandardRoleGrants(final UUID standardRoleId, final UUID identityId) {
        final List<String> findParams = new ArrayList<>();
        if (standardRoleId != null) {
            findParams.add(STANDARD_ROLE_ID);
            findParams.add(standardRoleId.toString());
        }
        if (identityId != null) {
            findParams.add(IDENTITY_ID);
            findParams.add(identityId.toString());
        }
        return find(new ParameterizedTypeReference<Set<StandardRoleGrant>>() {}, grantStandardRole, findParams.toArray(new String[0]));
    }

    /**
     * Marks all ten repositories; the two Guava included-by caches are not touched and keep their
     * entries until their 3600-second expiry.
     */
    public void markDirty() {
        domainRestRepo.markDirty();
        resourceTypeRestRepo.markDirty();
        resourceActionRestRepo.markDirty();
        standardRoleTypeRestRepo.markDirty();
        superUserRestRepo.markDirty();
        publicGrantRestRepo.markDirty();
        identityResourceActionRestRepo.markDirty();
        customRoleRestRepo.markDirty();
        customRoleActionRestRepo.markDirty();
        standardRoleRestRepo.markDirty();
    }

    /**
     * POSTs the command and decodes the body as the given class. The status captured from the
     * first attempt decides whether its result is returned or the request is sent again without
     * the hush handler. The same header is used both times, so a retry does not fetch a new token
     * here.
     */
    private <T> T create(RestServiceClient.Command command, Class<T> type, URI uri) {
        final var authHeader = tokenProvider.withRetry(AUTH_AUD);
        final var capture = new RestServiceClient.Capture();
        final T result = restServiceClient.post(
                command, uri, authHeader, ParameterizedTypeReference.forType(type),
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // A hushed 401 or 403 leaves a non-2xx status in the capture, and that is what triggers
        // the second attempt below.
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
            return result;
        }
        //retry:
        return restServiceClient.post(command, uri, authHeader, ParameterizedTypeReference.forType(type));
    }

    /**
     * Same two-attempt pattern as create, but any response body is discarded and the method
     * returns nothing.
     */
    private <T> void delete(RestServiceClient.Command command, Class<T> type, URI uri) {
        final var authHeader = tokenProvider.withRetry(AUTH_AUD);
        final var capture = new RestServiceClient.Capture();
        restServiceClient.delete(
                command, uri, authHeader, ParameterizedTypeReference.forType(type),
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) return;
        //retry:
        restServiceClient.delete(command, uri, authHeader, ParameterizedTypeReference.forType(type));
    }

    /**
     * Turns requestParams into query parameters read as alternating key and value. For example,
     * ("identityId", "a", "isDeleted", "true") on the custom-roles template gives
     * /custom-roles?identityId=a&isDeleted=true. An odd count or a null key throws
     * IllegalStateException before any request is made.
     */
    private <T> Set<T> find(final ParameterizedTypeReference<Set<T>> type, UriTemplate uri, final String... requestParams) {
        final var authHeader = tokenProvider.withRetry(AUTH_AUD);
        final var capture = new RestServiceClient.Capture();
        final UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(uri.expand());
        // The loop below reads two entries per pass, so an odd length would read past the end of
        // the array.
        if (requestParams.length % 2 != 0) {
            throw new IllegalStateException("Invalid method call.  requestParams parameter must have an even number of entries; k1, v1, k2, v2, ...");
        }
        // The index is advanced inside the body, once for the key and once for the value.
        for (int i = 0; i < requestParams.length; ) {
            if (requestParams[i] == null) {
                throw new IllegalStateException("Invalid requestParams.  key " + i + " is null.");
            }
            String key = requestParams[i++];
            String value = requestParams[i++];
            if (value == null) {
                // A null value adds the key alone, with no value and no equals sign.
                uriBuilder.queryParam(key);
            } else {
                uriBuilder.queryParam(key, value);
            }
        }
        final var result = restServiceClient.get(uriBuilder.build().toUri(), authHeader, type,
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // The URI is built again for the retry from the same builder, so both attempts hit an
        // identical address.
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) return result;
        //retry:
        return restServiceClient.get(uriBuilder.build().toUri(), authHeader, type);
    }

    /**
     * Convenience overload whose fix step does nothing, for entities whose paths need no repair.
     */
    private <T> Function<Long, Map<UUID, CachedRestRepository.Versioned<T>>> refreshFunction(
            final URI uri,
            final Function<? super T, UUID> getId,
            final Function<? super T, Instant> getUpdatedAt,
            final ParameterizedTypeReference<Set<T>> type) {
        return refreshFunction(uri, getId, getUpdatedAt, type, t -> {});
    }

    /**
     * Supplies the version number of one service-side table by GET /versions/{tableName}. Unlike
     * the other calls, there is no second attempt, so whatever restServiceClient returns for a
     * hushed 401 or 403 goes straight to the repository.
     */
    private Supplier<Long> versionCheckFunction(final String tableName) {
        return () -> {
            final var capture = new RestServiceClient.Capture();
            return restServiceClient.get(
                    checkVersion.expand(tableName), tokenProvider.withRetry(AUTH_AUD), new ParameterizedTypeReference<Long>() {},
                    capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        };
    }

    /**
     * Builds the loader a repository calls on refresh. It downloads the whole collection at uri,
     * runs fix on each element, and keys the results by getId. Each value is wrapped as Versioned
     * with updatedAt in epoch seconds, so an entity updated 100 seconds after the epoch gets
     * version 100.
     */
    private <T> Function<Long, Map<UUID, CachedRestRepository.Versioned<T>>> refreshFunction(
            final URI uri,
            final Function<? super T, UUID> getId,
            final Function<? super T, Instant> getUpdatedAt,
            final ParameterizedTypeReference<Set<T>> type, final Consumer<T> fix) {

        return minVersion -> {
            final var authHeader = tokenProvider.withRetry(AUTH_AUD);
            final var capture = new RestServiceClient.Capture();
            var result = restServiceClient.get(uri, authHeader, type,
                    response -> capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN).test(response));
            if (!capture.getResponse().getStatusCode().is2xxSuccessful()) {
                //retry:
                result = restServiceClient.get(uri, authHeader, type, capture.noHush());
            }
            // Collectors.toMap without a merge function throws IllegalStateException if two
            // downloaded entities share an id. Because peek runs fix before collection, paths are
            // repaired in place before the entities are cached.
            return result.stream()
                    .peek(fix)
                    .collect(Collectors.toMap(getId, v -> new CachedRestRepository.Versioned<>(getUpdatedAt.apply(v).getEpochSecond(), v)));
        };
    }

    /**
     * Flat wire form of a resource type as sent by the service: each one names its parent by
     * parentId instead of holding a parent object. refreshResourceTypes turns these into linked
     * ResourceType objects.
     */
    public record EphemeralResourceType(
            UUID id,
            UUID domainId,
            String name, String code,
            UUID parentId,
            UUID createdBy,
            Instant createdAt,
            Instant updatedAt) {

    }

    /**
     * Refresh loader for resource types. It downloads the flat list, groups new ResourceType
     * objects by parent id, and lets ResourceType.assemble link children to parents. The assembled
     * result is then versioned by updatedAt epoch seconds just like the generic refreshFunction.
     */
    private Function<Long, Map<UUID, CachedRestRepository.Versioned<ResourceType>>> refreshResourceTypes(final URI uri) {

        return minVersion -> {
            final var authHeader = tokenProvider.withRetry(AUTH_AUD);
            final var capture = new RestServiceClient.Capture();
            var results = restServiceClient.get(uri, authHeader,
                    new ParameterizedTypeReference<Set<EphemeralResourceType>>() {},
                    capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
            if (!capture.getResponse().getStatusCode().is2xxSuccessful()) {
                //retry:
                results = restServiceClient.get(uri, authHeader,
                        new ParameterizedTypeReference<Set<EphemeralResourceType>>() {}, capture.noHush());
            }
            // Map<ParentId, List<ResourceType>>

            final var resourceTypesByParentId = results.stream().collect(Collectors.toMap(
                    // key mapping.  key: ResourceType.parentId
                    EphemeralResourceType::parentId,
                    // value mapping.  value: [ResourceType]
                    ert -> Collections.singletonList(new ResourceType(
                            ert.id, ert.domainId, ert.name, ert.code, null, new HashSet<>(), ert.createdBy, ert.createdAt, ert.updatedAt)),
                    // merge function.  combine lists for entries whose keys collide.
                    (a, b) -> {
                        // Merging allocates a new list because the singleton lists built above
                        // cannot be added to. For example, types A and B with the same parent P
                        // start as [A] and [B] and end up in one list [A, B] under key P.
                        final var newList = new ArrayList<ResourceType>(a.size() + b.size());
                        newList.addAll(a);
                        newList.addAll(b);
                        return newList;
                    }));

            // No downloaded types means an empty map is returned without calling assemble.
            if (resourceTypesByParentId.isEmpty()) {
                return Collections.emptyMap();
            }

            //assemble child resource types into their parents.
            final var newResourceTypesById = ResourceType.assemble(resourceTypesByParentId);

            // Keys come from the map assemble returns, and each version is taken from the
            // assembled object's own updatedAt.
            return newResourceTypesById.entrySet().stream().collect(Collectors.toMap(
                    // key mapping.  key: ResourceType.id
                    Map.Entry::getKey,
                    // value mapping.  value: ResourceType
                    entry -> new CachedRestRepository.Versioned<>(entry.getValue().getUpdatedAt().getEpochSecond(), entry.getValue())));
        };
    }
}
