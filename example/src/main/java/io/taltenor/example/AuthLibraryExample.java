package io.taltenor.example;

import io.taltenor.auth.client.midleware.Auth0JwtValidator;
import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.domainv2.AuthorizationStrategy;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPathConverter;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardrole.StandardRoleGrant;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.common.util.RestServiceClient;

import java.util.Optional;
import java.util.UUID;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The auth library's example, run against the auth service (locally: the stand-in that
 * {@code bash stubs/start.sh} starts). As a service signed in through Auth0 with client credentials,
 * it creates a Read-Only standard role on a network group, grants it to an identity, takes a
 * masquerade token for that identity, checks through {@link AuthorizationContext} that the identity
 * may read-elastic-search on that group and not on another one, then revokes and deletes what it
 * made. It prints each step; it exits with 1 when a check comes out otherwise.
 * <p>
 * Arguments: none, or {@code token <identityId>} to print only a masquerade token for that identity
 * (for calls to the reporting service). Settings are system properties: {@code auth.serviceUrl}
 * [http://localhost:18080], {@code auth0.issuer} [http://localhost:18081], {@code auth0.audience}
 * [io.taltenor.services], {@code auth0.clientId} [auth-example], {@code auth0.clientSecret}
 * [auth-example-secret], {@code identityId} [1b000000-0000-4000-8000-00000000000b],
 * {@code networkGroupId} [7b000000-0000-4000-8000-000000000002], {@code otherNetworkGroupId}
 * [7a000000-0000-4000-8000-000000000001].
 */
public final class AuthLibraryExample {

    private static final String NETWORK_DOMAIN = "io.taltenor.network";
    private static final String MANAGEMENT_AUDIENCE = "io.taltenor.management";

    private AuthLibraryExample() {
    }

    public static void main(final String[] args) {
        final String authServiceUrl = System.getProperty("auth.serviceUrl", "http://localhost:18080");
        final UUID identityId = UUID.fromString(System.getProperty("identityId", "1b000000-0000-4000-8000-00000000000b"));
        final UUID groupId = UUID.fromString(System.getProperty("networkGroupId", "7b000000-0000-4000-8000-000000000002"));
        final UUID otherGroupId = UUID.fromString(System.getProperty("otherNetworkGroupId", "7a000000-0000-4000-8000-000000000001"));

        final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        try {
            // The service signs in the way the reporting service does: Auth0 client credentials,
            // checked against the issuer's key set, then exchanged at the auth service per audience.
            final RestServiceClient restServiceClient = new RestServiceClient(new RestTemplateBuilder());
            final Auth0JwtValidator validator = new Auth0JwtValidator(
                    System.getProperty("auth0.issuer", "http://localhost:18081"),
                    System.getProperty("auth0.audience", "io.taltenor.services"), true);
            final InterServiceTokenProvider tokenProvider = new InterServiceTokenProvider(scheduler,
                    () -> System.getProperty("auth0.clientId", "auth-example"),
                    () -> System.getProperty("auth0.clientSecret", "auth-example-secret"),
                    restServiceClient, validator, authServiceUrl);
            final AuthClientV2 authClient = new AuthClientV2(restServiceClient, tokenProvider, authServiceUrl);

            if (args.length == 2 && "token".equals(args[0])) {
                System.out.println(authClient.getMasqueradeToken(UUID.fromString(args[1]), MANAGEMENT_AUDIENCE));
                return;
            }
            System.exit(run(authClient, tokenProvider, authServiceUrl, identityId, groupId, otherGroupId) ? 0 : 1);
        } finally {
            scheduler.shutdown();
        }
    }

    private static boolean run(final AuthClientV2 authClient, final InterServiceTokenProvider tokenProvider,
                               final String authServiceUrl, final UUID identityId, final UUID groupId, final UUID otherGroupId) {
        System.out.println("1. Signed in as service identity " + tokenProvider.getLocalServiceIdentity());

        // Paths in the auth service's answers are read through the converter's resolver, and
        // decisions need the strategies registered.
        new ResourceIdPathConverter(authClient);
        final AuthorizationStrategy.AutoConfig strategies = new AuthorizationStrategy.AutoConfig();
        strategies.adminAuthorizationStrategy();
        strategies.readOnlyAuthorizationStrategy();
        strategies.contributorAuthorizationStrategy();

        final Domain domain = authClient.getDomain(NETWORK_DOMAIN).orElseThrow();
        final ResourceType networkGroup = authClient.getResourceType("network-group", domain.getId()).orElseThrow();
        final ResourceType network = authClient.getResourceType("network", domain.getId()).orElseThrow();
        final ResourceAction readElasticSearch = authClient.getAction("read-elastic-search", network.getId()).orElseThrow();
        final StandardRoleType readOnly = authClient.getStandardRoleType(AuthorizationStrategy.READ_ONLY, NETWORK_DOMAIN, "network-group").orElseThrow();
        System.out.println("2. Read " + domain.getCode() + ": " + networkGroup.getCode() + " > " + network.getCode()
                + ", action " + readElasticSearch.getCode() + ", standard role type " + readOnly.getAuthorizationStrategyName()
                + " on " + networkGroup.getCode() + " (" + readOnly.getId() + ")");

        // The reporting service checks NF tokens the same way: issuer, audience and the auth
        // service's key set; claims are read with a mapper like the one Spring builds.
        final JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setExpectedIssuer("TalteNor")
                .setExpectedAudience(MANAGEMENT_AUDIENCE)
                .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(authServiceUrl + "/auth/jwks")))
                .build();
        AuthorizationContext.initStatic(jwtConsumer, Jackson2ObjectMapperBuilder.json().build(), Optional.of(authClient));

        final StandardRole role = authClient.createStandardRole(readOnly.getId(), ResourceIdPath.to(networkGroup, groupId).build());
        System.out.println("3. Created standard role " + role.getId() + " on " + role.getPath());
        StandardRoleGrant grant = null;
        final boolean onGroup;
        final boolean onOther;
        try {
            grant = authClient.grantIdentityStandardRole(identityId, role.getId());
            System.out.println("4. Granted it to identity " + identityId + " (grant " + grant.getId() + ")");

            final String token = authClient.getMasqueradeToken(identityId, MANAGEMENT_AUDIENCE);
            System.out.println("5. Masquerade token for " + identityId + ", audience " + MANAGEMENT_AUDIENCE + ":\n   " + token);
            final AuthorizationContext context = AuthorizationContext.createContext(token);
            onGroup = context.isAuthorized(readElasticSearch, ResourceIdPath.to(networkGroup, groupId).build());
            onOther = context.isAuthorized(readElasticSearch, ResourceIdPath.to(networkGroup, otherGroupId).build());
            System.out.println("6. " + readElasticSearch.getCode() + " on network group " + groupId + ": " + onGroup
                    + "; on network group " + otherGroupId + ": " + onOther);
        } finally {
            // what was made is taken back even when a step failed
            if (grant != null) {
                authClient.revokeIdentityStandardRole(grant.getId());
            }
            authClient.deleteStandardRole(role.getId());
            System.out.println("7. Revoked grant " + (grant == null ? "-" : grant.getId()) + " and deleted standard role " + role.getId());
        }
        final AuthorizationContext after = AuthorizationContext.createContext(authClient.getMasqueradeToken(identityId, MANAGEMENT_AUDIENCE));
        final boolean onGroupAfter = after.isAuthorized(readElasticSearch, ResourceIdPath.to(networkGroup, groupId).build());
        System.out.println("8. With a new masquerade token, " + readElasticSearch.getCode() + " on network group " + groupId + ": " + onGroupAfter);

        final boolean expected = onGroup && !onOther && !onGroupAfter;
        System.out.println(expected ? "Done: every check came out as expected." : "FAILED: a check came out otherwise.");
        return expected;
    }
}
