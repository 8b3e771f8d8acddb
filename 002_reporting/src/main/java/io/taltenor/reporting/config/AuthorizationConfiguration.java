/*
 * Sets up JWT validation and calls to the Auth Service for the reporting service. A verification
 * key resolver reads the Auth Service JWKS endpoint and feeds the JwtConsumer. That consumer, the
 * ObjectMapper and the AuthEntityResolver are then handed to the static AuthorizationContext. The
 * default network Domain is loaded from the Auth Service at startup and is used by the
 * StandardResourceResolver. AuthClientV2 makes its calls with an InterServiceTokenProvider, which
 * gets its tokens with this service's client credentials, is checked by the Auth0JwtValidator and
 * is driven by the TaskScheduler made available through @EnableScheduling.
 */
package io.taltenor.reporting.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.auth.client.midleware.Auth0JwtValidator;
import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.InvalidTokenControllerAdvice;
import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.AuthorizationStrategy;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.common.util.RestServiceClient;

import java.util.Optional;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;

@Import({
                InvalidTokenControllerAdvice.class,
                AuthorizationStrategy.AutoConfig.class,
                AuthorizationContext.class
})
@EnableScheduling
@Configuration
public class AuthorizationConfiguration {
        /**
         * Initialize the static contextual AuthorizationContext. The Jwt consumer is
         * prepared in a static bean.
         *
         * @param jwtc          The JwtConsumer bean
         * @param mapper        The ObjectMapper bean
         * @param authResolver  The AuthEntityResolver bean
         * @return an object (null) with side effects.
         */
        @Bean
        public Object initAuthorizationContext(
                        final JwtConsumer jwtc,
                        final ObjectMapper mapper,
                        final AuthEntityResolver authResolver) {
                // Runs once at startup only for this side effect. Because the consumer, mapper and
                // resolver are parameters, Spring builds them before the static context is filled
                // in.
                AuthorizationContext.initStatic(jwtc, mapper,
                                Optional.of(authResolver));
                // Spring registers a null-valued bean here, so nothing should inject this bean
                // expecting a real object.
                return null;
        }

        /**
         * Provide a VerificationKeyResolver for our application in this bean
         *
         * @param authServiceUrl URL for Auth Service: primarily for JWK validation
         * @return a resolver backed by the Auth Service JWKS endpoint
         */
        @Bean
        @Profile("!test")
        VerificationKeyResolver jwtVerificationResolver(
                        @Value("${io.taltenor.auth.serviceUrl}") final String authServiceUrl) {
                // The key set URL is the configured service URL with "/auth/jwks" appended, so the
                // property must have no trailing slash, or the path ends up with "//auth/jwks".
                // This bean is skipped when the test profile is active.
                final HttpsJwks httpsJwks = new HttpsJwks(authServiceUrl + "/auth/jwks");
                return new HttpsJwksVerificationKeyResolver(httpsJwks);
        }

        /**
         * Create a JwtConsumer that validates:
         * - Expiration
         * - Claims "iss" and "aud"
         * - Signature against public key provided by Auth service
         *
         * @param jwtVerificationResolver resolver for the signature verification key
         * @return the configured JwtConsumer
         */
        @Bean
        public JwtConsumer jwtConsumer(final VerificationKeyResolver jwtVerificationResolver) {
                // A 60-second skew means a token that expired 30 s ago is still accepted and one
                // that expired 90 s ago is rejected. Unsigned "none" tokens are refused, integrity
                // protection is required, the audience must include "io.taltenor.management" and
                // the issuer must equal "TalteNor".
                return new JwtConsumerBuilder()
                                .setAllowedClockSkewInSeconds(60)
                                .setJwsAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE)
                                .setEnableRequireIntegrity()
                                .setVerificationKeyResolver(jwtVerificationResolver)
                                .setExpectedAudience(new String[] { "io.taltenor.management" })
                                .setExpectedIssuer("TalteNor")
                                .build();
        }

        /**
         * Load the io.taltenor.network Domain
         *
         * @param authEntityResolver The AuthEntityResolver
         * @return The Domain io.taltenor.network
         */
        @Bean
        @Profile("!test")
        public Domain domain(final AuthEntityResolver authEntityResolver) {
                // Startup fails with IllegalStateException if the Auth Service does not return
                // this Domain, so the service cannot start without it.
                return authEntityResolver.getDomain("io.taltenor.network")
                                .orElseThrow(
                                                () -> new IllegalStateException(
                                                                "Failed to load default Domain, io.taltenor.network, from the Auth Service."));
        }

        // Path and resource-action lookups are cached for 21600 seconds (6 hours) unless the two
        // TTL properties override it.
        @Bean
        @Profile("!test")
        public StandardResourceResolver resourceResolver(final AuthClientV2 authClient,
                        final Domain defaultDomain,
                        @Value("${io.taltenor.auth.pathCacheTtlSeconds:21600}") final int pathCacheTtl,
                        @Value("${io.taltenor.auth.resourceActionCacheTtlSeconds:21600}") final int resourceActionCacheTtl) {
                return new StandardResourceResolver(authClient, defaultDomain, pathCacheTtl,
                                resourceActionCacheTtl);
        }

        // Sends requests to the same Auth Service URL used for the JWKS, and authenticates them
        // with the inter-service token provider.
        @Bean
        @Profile("!test")
        AuthClientV2 authClientV2(final RestServiceClient restServiceClient,
                        final InterServiceTokenProvider tokenProvider,
                        @Value("${io.taltenor.auth.serviceUrl}") final String serviceUrl) {
                return new AuthClientV2(restServiceClient, tokenProvider, serviceUrl);
        }

        // Issuer and audience come from properties with no defaults, so startup fails if either
        // one is unset. This bean is created in every profile.
        @Bean
        public Auth0JwtValidator auth0JwtValidator(
                        @Value("${io.taltenor.auth.provider.auth0.issuer}") final String issuer,
                        @Value("${io.taltenor.auth.provider.auth0.audience}") final String audience) {
                return new Auth0JwtValidator(issuer, audience, true);
        }

        // Client id and secret are read once at startup and passed in as constant suppliers. The
        // shared TaskScheduler is passed in with them.
        @Bean
        @Profile("!test")
        public InterServiceTokenProvider interServiceTokenProvider(
                        @Value("${io.taltenor.reporting.provider.auth0.clientId}") final String clientId,
                        @Value("${io.taltenor.reporting.provider.auth0.clientsecret}") final String clientSecret,
                        final Auth0JwtValidator auth0JwtValidator,
                        final RestServiceClient reportingRestServiceClient,
                        @Value("${io.taltenor.auth.serviceUrl}") final String authServiceUrl,
                        final TaskScheduler taskScheduler) {
                return new InterServiceTokenProvider(taskScheduler, () -> clientId, () -> clientSecret,
                                reportingRestServiceClient, auth0JwtValidator, authServiceUrl);
        }
}
