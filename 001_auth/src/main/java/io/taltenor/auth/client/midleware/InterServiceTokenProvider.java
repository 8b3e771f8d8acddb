package io.taltenor.auth.client.midleware;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.taltenor.common.util.RestServiceClient;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.web.util.UriTemplate;

@Slf4j
public class InterServiceTokenProvider {

    /**
     * Claim read from the verified token; its value must parse as a UUID.
     */
    private static final String IDENTITY_CLAIM = "https://taltenor.io/service-identity/id";

    /**
     * Read on every refresh and scheduling pass, so later setter calls apply to the next run.
     */
    @Setter
    private int auth0MaxAttempts = 3;
    @Setter
    private int preExpirationRefreshBufferMinutes = 60;
    @Setter
    private int failedIntervalDelaySeconds = 300;
    @Setter
    private int expiredTokenRetryIntervalMillis = 13_000;

    private final Supplier<String> clientId;
    private final Supplier<String> clientSecret;
    private final URI clientCredentialsGrantUri;
    private final RestServiceClient restServiceClient;
    private final Auth0JwtValidator auth0JwtValidator;
    private final Function<TokenExchange, String> createToken;

    /**
     * No time-based expiry; at most 100 audiences are held, and eviction beyond that is by size.
     * Stale tokens leave only through invalidation.
     */
    private final LoadingCache<String, String> tokensByAudience = CacheBuilder.newBuilder()
            .maximumSize(100)
            .build(new CacheLoader<>() {
                @Override
                public String load(final String audience) {
                    // Identity and service token are read when an entry loads. Entries loaded
                    // before a service-token refresh keep the token exchanged with the older one.
                    // A failing createToken surfaces from getUnchecked as Guava's
                    // UncheckedExecutionException.
                    return createToken.apply(new TokenExchange(getLocalServiceIdentity(), audience, getServiceAuth0Token()));
                }
            });

    private volatile String serviceToken;
    private volatile Instant serviceTokenExpiry;
    private volatile UUID localServiceIdentity;

    public InterServiceTokenProvider(final TaskScheduler taskScheduler,
                                     final Supplier<String> clientId,
                                     final Supplier<String> clientSecret,
                                     final RestServiceClient restServiceClient,
                                     final Auth0JwtValidator auth0JwtValidator,
                                     @org.springframework.beans.factory.annotation.Value("${io.taltenor.auth.serviceUrl}") final String authServiceUrl) {
        this(taskScheduler, clientId, clientSecret, restServiceClient, auth0JwtValidator, tokenExchange -> {
            // The audience is filled in through UriTemplate, which encodes it into the query
            // string.
            final UriTemplate exchangeToken = new UriTemplate(authServiceUrl + "/exchange?audience={audience}");
            final RestServiceClient.Capture capture = new RestServiceClient.Capture();
            // If this hushed call returns null, the same request is sent again through the
            // overload without the capture, and its result is used.
            final EphemeralAuthorizeResponse authorizeResponse = restServiceClient.post(RestServiceClient.Command.of(),
                    exchangeToken.expand(Map.of("audience", tokenExchange.getAudience())),
                    headers -> headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + tokenExchange.getAuthToken()),
                    new ParameterizedTypeReference<EphemeralAuthorizeResponse>() {},
                    capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
            if (authorizeResponse != null)
                return authorizeResponse.getToken();
            else
                return restServiceClient.post(exchangeToken.expand(Map.of("audience", tokenExchange.getAudience())),
                        headers -> headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + tokenExchange.getAuthToken()),
                        new ParameterizedTypeReference<EphemeralAuthorizeResponse>() {}).getToken();
        });
    }

    public InterServiceTokenProvider(final TaskScheduler taskScheduler,
                                     final Supplier<String> clientId,
                                     final Supplier<String> clientSecret,
                                     final RestServiceClient restServiceClient,
                                     final Auth0JwtValidator auth0JwtValidator,
                                     final Function<TokenExchange, String> createToken) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Token endpoint derived from the issuer. The template has no variables, so expand takes
        // no arguments.
        this.clientCredentialsGrantUri = new UriTemplate(auth0JwtValidator.getIssuer() + "/oauth/token").expand();
        this.restServiceClient = restServiceClient;
        this.auth0JwtValidator = auth0JwtValidator;
        this.createToken = createToken;

        //validate our credentials and fail fast if we cant go forward
        if(!refreshServiceAuth0Token(Optional.empty())){
            log.error("Failed to authenticate this service at startup.  Halting Service by throwing an exception durring bean creation.");
            // This intentionally stops the spring boot app from succesfully starting.
            throw new IllegalStateException("Failed to authenticate Service with Auth0.  Halting initialization of Service.");
        }
        log.info("Service startup, successfully authenticated with Auth0 as Service Identity Id {}", getLocalServiceIdentity());

        //this constructor got crowded
        final class ScheduledTokenRefresh implements Runnable, Trigger {
            /**
             * Starts true so the first schedule uses the pre-expiration buffer. run() updates it
             * before the scheduler asks for the next time.
             */
            private boolean success = true;

            @Override
            public void run() {
                try {
                    // Passing the token in use lets the refresh turn into a no-op if another
                    // caller has already replaced it.
                    success = refreshServiceAuth0Token(Optional.of(getServiceAuth0Token()));
                    log.info("Scheduled Auth0 Service Token refresh {}", (success) ? "was successful." : "FAILED.");
                } catch (Throwable t) {
                    success = false;
                    log.error("Unexpected exception thrown within Service's Auth0 Refresh scheduled task.  Throwable caught, logged, and NOT bubbled up ... so that the task thread is not 'lost'.  Treating this refresh task execution as failed which will trigger a retry.", t);
                }
            }

            public Instant nextExecution(final TriggerContext triggerContext) {
                // A missing expiry counts as expiring now.
                Instant expiration = (serviceTokenExpiry == null) ? Instant.now() : serviceTokenExpiry;

                if(success) {
                    // Worked numbers with the 60-minute buffer: a token expiring in 90 minutes is
                    // refreshed in 30. One expiring in 40 minutes is already inside the buffer, so
                    // it is refreshed at half the time left, in 20. An expired token is retried
                    // after expiredTokenRetryIntervalMillis.
                    Instant refresh = expiration.minus(preExpirationRefreshBufferMinutes, ChronoUnit.MINUTES);
                    if (refresh.isBefore(Instant.now())) {
                        // This greatly increases the chances of recovering from failed refresh attempts that may have the scheduled task retrying just
                        // before the running-with-the-token expires.  (see else-ifs below.)
                        refresh = Instant.now().plus(Duration.between(Instant.now(), expiration).dividedBy(2));
                        if (refresh.isBefore(Instant.now())) {
                            // The above fails when the existing token has already expired
                            refresh = Instant.now().plus(expiredTokenRetryIntervalMillis, ChronoUnit.MILLIS);
                        }
                    }
                    log.info(
                            "Scheduling next Service Auth0 Token refresh to occur in {} at {}, {} before the current token's expiration in {} at {}.",
                            until(refresh), refresh,
                            InterServiceTokenProvider.pretty(Duration.between(refresh, expiration)),
                            until(expiration), expiration
                    );
                    return refresh;
                } else {
                    // After a failure the retry waits failedIntervalDelaySeconds unless that would
                    // pass the expiration. With the defaults, a token expiring in 4 minutes is
                    // retried in 2, and an expired one in 13 seconds.
                    Instant refresh = Instant.now().plus(failedIntervalDelaySeconds, ChronoUnit.SECONDS);
                    if (refresh.isAfter(expiration)) {
                        Duration durationToExpiration = Duration.between(Instant.now(), expiration);
                        if (durationToExpiration.isNegative()) {
                            //this is the case where our current token has expired
                            Instant nextAttempt = Instant.now().plus(expiredTokenRetryIntervalMillis, ChronoUnit.MILLIS);
                            log.error("FATAL loss of Auth0 token!  Existing Service Auth0 Token has expired and this token refresh attempte failed.  Scheduling next attempt in {} at {}.", until(nextAttempt), nextAttempt);
                            return nextAttempt;
                        } else {
                            //this is the case where we still have some wiggle-room, but we have progressed pest the point where we
                            //decided it was too urgent to wait for the failedIntervalDelay. So we compute a shorter delay, that
                            //is guaranteed to have us attempt to recover before this token expires.
                            Duration refreshInDuration = durationToExpiration.dividedBy(2);
                            refresh = Instant.now().plus(refreshInDuration);
                            log.warn("Danger Close! Existing Service Auth0 Token expires in {} at {}.  Scheduling next refresh attempt in {} at {}.", until(expiration), expiration, until(refresh), refresh);
                            return refresh;
                        }
                    }

                    log.warn(
                            "Soft warning:  A preemptive refresh of the Service's Auth0 Token has failed, but there is time to recover before the existing token expires.  Existing token expires in {} at {}.  Scheduling next attempt to refresh it in {} at {}.",
                            until(expiration), expiration,
                            until(refresh), refresh
                    );

                    return refresh;
                }
            }

            public Date nextExecutionTime(final TriggerContext triggerContext) {
                // Date form of the trigger contract; it converts the same Instant through epoch
                // millis.
                return new Date(nextExecution(triggerContext).toEpochMilli());
            }
        }

        ScheduledTokenRefresh scheduledTask = new ScheduledTokenRefresh();
        // Scheduling happens only after the startup authentication succeeded, so the first trigger
        // sees a real expiry.
        taskScheduler.schedule(scheduledTask, scheduledTask);
    }

    @Data
    @AllArgsConstructor
    public static class TokenExchange {
        /**
         * The default exchange sends only audience and authToken; identityId is carried but not
         * sent.
         */
        UUID identityId;
        String audience;
        String authToken;
    }

    /**
     * @return a consumer for the HttpHeaders of a rest client request that will include the following behaviors:
     * <br\> * When the rest client's headers Consumer function is invoked, the headers supplied will have
     * their Authorization header value set accordingly with a fresh bearer token, if needed.
     * <br\> * When the rest client encounters an HttpClientErrorException with status UNAUTHORIZED and tries again, then
     * the header consumer will provide an Authorization header value with a bearer token where the token contained in
     * that header value will be different than the earlier token if that earlier token was indeed invalid.
     */
    public Consumer<HttpHeaders> withRetry(final String audience) {
        final AtomicReference<String> token = new AtomicReference<>();
        return headers -> {
            // The argument is evaluated on every call, so each invocation asks getToken first.
            // Only the first call for this consumer stores its result; any later call is taken as
            // a retry after the stored token was rejected, and the stored token is swapped for a
            // fresh one.
            if (!token.compareAndSet(null, getToken(audience))) {
                token.set(invalidateAndGetToken(token.get(), audience));
            }
            headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + token.get());
        };
    }

    public String getToken(final String audience) {
        log.trace("getting token for audience {}", audience);
        final String token = tokensByAudience.getUnchecked(audience);
        try {
            // A token that fails to parse is dropped and loaded once more. The reloaded token is
            // returned without a second check.
            Jwt.parseJwt(token);
        } catch (InvalidJwtException e) {
            log.trace("Invalidating and creating a new token.  Cached token for audinece {} failed to parse: {}", audience, e.getMessage());
            tokensByAudience.invalidate(audience);
            return tokensByAudience.getUnchecked(audience);
        }
        return token;
    }

    public String invalidateAndGetToken(final String tokenToInvalidate, final String audience) {
        log.trace("invalidating current token and getting new token for audience {}", audience);
        // The cached entry is dropped only while it still equals the rejected token. If another
        // thread has already replaced it, the newer token is kept. If the entry is absent,
        // getUnchecked loads a new one before the comparison.
        if (tokenToInvalidate.equals(tokensByAudience.getUnchecked(audience))) {
            tokensByAudience.invalidate(audience);
        }
        return getToken(audience);
    }

    public UUID getLocalServiceIdentity() {
        return localServiceIdentity;
    }

    private String getServiceAuth0Token() {
        return this.serviceToken;
    }

    /**
     * Synchronized so refreshes run one at a time. A caller that was waiting with the old token
     * then returns early at the check below.
     */
    public synchronized boolean refreshServiceAuth0Token(final Optional<String> currentToken) {

        //As this class is triggered when certain tokens fail to auth or auth0 Token refresh tasks are triggered, there is a scenario
        //where the 'implied provided token' causing the refresh to be requested is now 'stale'.  The below conditional checks compare
        //the token that the caller of this request wants to refresh with that this instances current token.
        //The caller comes from a source branch in the call-stack that required an 'ancient' instance of the INterSErviceToken;Provider
        //in comparison to this currently executing code block.
        if(currentToken.isPresent() && !currentToken.get().equals(getServiceAuth0Token())){
            log.debug("Silently ignoring Service Auth0 Token refresh request because the token has already changed since the caller asked for the refresh.");
            // Reports success so the scheduled task keeps its normal timing.
            return true;
        }

        log.info("Attempting to authenticate Service with Auth0...");
        final RestServiceClient.Command command = RestServiceClient.Command.of()
                .set("grant_type", "client_credentials")
                .set("client_id", clientId.get())
                .setSecret("client_secret", clientSecret.get())
                .set("audience", auth0JwtValidator.getLocalAudience());

        boolean success = false;
        int attemptNumber = 0;
        // The post-increment runs the body at most auth0MaxAttempts times and leaves attemptNumber
        // equal to the attempt that succeeded. With zero or fewer attempts, nothing is tried.
        while (!success && attemptNumber++ < auth0MaxAttempts) {
            try {
                attemptAuth0Authentication(command, attemptNumber);
                success = true;
            } catch (IllegalStateException ise) {
                // The last failure is rethrown instead of ending in false. At startup it escapes
                // the constructor; in the scheduled task it is caught in run() and counted as a
                // failure. Exceptions other than IllegalStateException are not retried and escape
                // on the first attempt.
                if (attemptNumber >= auth0MaxAttempts) {
                    throw ise;
                }
            }
        }

        if (success) {
            log.info("Successfully authenticated Service with Auth0 on attempt {} of {}.  New token expires in {} at {}.", attemptNumber, auth0MaxAttempts, until(serviceTokenExpiry), serviceTokenExpiry);
            return true;
        } else {
            if (serviceTokenExpiry.isBefore(Instant.now())) {
                log.error("TERMINAL SERVICE ERROR: Failed to authenticate Service with Auth0.  Current Service Auth0 token expired {} ago at {}.", until(serviceTokenExpiry), serviceTokenExpiry);
            } else {
                //we have exhausted our reeterpt loop, but we still have time on the current Token
                log.warn("Failed to authenticate Service with Auth0 after {} attempts.  Current Service Auth0 token will expire in {} at {}.", auth0MaxAttempts, until(serviceTokenExpiry), serviceTokenExpiry);
            }
        }

        return false;
    }

    private synchronized void attemptAuth0Authentication(final RestServiceClient.Command command, final int attemptNumber)
            throws IllegalStateException {

        // The same command, with the client secret, is reused on every attempt.
        final EphemeralAuth0Response response = restServiceClient.post(
                command,
                clientCredentialsGrantUri,
                headers -> headers.add("content-type", "application/json"),
                new ParameterizedTypeReference<EphemeralAuth0Response>() {
                });

        if (response.getAccessToken() == null || response.getAccessToken().isEmpty()) {
            log.warn(
                    "Attempt {} of {} - Attempted Auth0 Authentication responded with a successful HTTP status, but the response payload is missing the access token.\nThe deserialized response: {}",
                    attemptNumber,
                    auth0MaxAttempts,
                    response
            );
            throw new IllegalStateException(
                    "Auth0's response had a success status but the response body does not contain an access token.");
        }

        final DecodedJWT jwt = auth0JwtValidator.getVerifiedJWT(response.getAccessToken());
        if (jwt == null) {
            log.warn(
                    "Attempt {} of {} - Attempted Auth0 Authentication responded with a successful HTTP status and a supposed access token, but the access token failed verification.\nThe deserialized response: {}",
                    attemptNumber, auth0MaxAttempts,
                    response
            );
            throw new IllegalStateException(
                    "Auth0's response had a success status and an access token, but the access token failed validattion.");
        }

        // A missing claim yields a null string and a NullPointerException from UUID.fromString; a
        // malformed id throws IllegalArgumentException. Both become IllegalStateException so the
        // retry loop counts them.
        try {
            final Claim identityClaim = jwt.getClaim(IDENTITY_CLAIM);
            final String rawId = identityClaim.asString();
            this.localServiceIdentity = UUID.fromString(rawId);
        } catch (NullPointerException | IllegalArgumentException e) {
            log.warn(
                    "Attempt {} of {} - Attempted Auth0 Authentication responded with a successful HTTP status and access token, but the token is missing the required service identity id claim.\nThe deserialized response: {}",
                    attemptNumber,
                    auth0MaxAttempts,
                    response
            );
            throw new IllegalStateException(
                    "Auth0's response had a success status and access token, but the access token is missing the service identity.");
        }

        // Token and expiry are written only after every check passes, so a failed attempt keeps
        // the previous token and expiry.
        this.serviceToken = response.getAccessToken();
        // Expiry comes from the token's exp claim, not from expires_in.
        this.serviceTokenExpiry = jwt.getExpiresAt().toInstant();
    }


    @ToString
    @EqualsAndHashCode
    @Getter
    @Setter
    @NoArgsConstructor
    private static class EphemeralAuth0Response {
        // kept out of toString so the token never reaches the logs
        @ToString.Exclude
        @JsonProperty(value = "access_token")
        private String accessToken;
        @JsonProperty(value = "token_type")
        private String tokenType;
        @JsonProperty(value = "expires_in")
        private long expiresIn;
    }

    @ToString
    @EqualsAndHashCode
    @Getter
    @Setter
    @NoArgsConstructor
    static class EphemeralAuthorizeResponse {
        private String token;
    }

    /**
     *
     * @param futureTime presumably an Instant in the future
     * @return a human-readable duration describing the time delta between now and futureTime, if positive, or past-time if negative
     */
    public static String until(final Instant futureTime) {
        // Past instants give a negative text; 90 seconds ago prints as "-1m -30s".
        return pretty(Duration.between(Instant.now(), futureTime));
    }

    /**
     *
     * @param duration any duration meant to be displayed or qualitatively understood as a time duration
     * @return a human-readable description of a Duration, lowercase, with spaces between hours, minutes, seconds units
     * <br> examples:
     * <br>    PT2H2M30S --> parsedAs 2 hours, 2 minutes and 30 seconds.  Returns "2h 2m 30s"
     * <br>    PT13M00S --> just wrong.  But.  This is also an example of just stripping the "PT" characters off the standard Duration format, seperating the units by whitespace and lowercasing it.  --> It Returns "13m 00s"
     */
    public static String pretty(final Duration duration) {
        // A space goes after each unit letter except the last. Zero gives "0s", and more than a
        // day stays in hours, such as "26h".
        return duration.toString()
            .substring(2)
            .replaceAll("(\\d[HMS])(?!$)", "$1 ")
            .toLowerCase();
    }
}
