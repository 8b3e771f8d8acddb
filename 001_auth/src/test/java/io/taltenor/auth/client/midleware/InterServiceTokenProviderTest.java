/*
 * Exercises InterServiceTokenProvider and Auth0JwtValidator against a FakeAuthServer that records
 * every call. The provider signs in with a client secret and exchanges that token for one cached
 * token per audience. It replaces a refused token and schedules its own refresh on a mocked
 * TaskScheduler. Each test gets a new fake server, closed after it. The mock lets a test run the
 * refresh task by hand and read when it would fire next.
 */
package io.taltenor.auth.client.midleware;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import io.taltenor.auth.FakeAuthServer;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import org.jose4j.jwk.RsaJwkGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.web.client.HttpClientErrorException;

class InterServiceTokenProviderTest {

    private static final String IDENTITY_CLAIM = "https://taltenor.io/service-identity/id";
    /**
     * Nothing runs on its own; the refresh test captures what the provider hands to schedule.
     */
    private final TaskScheduler scheduler = mock(TaskScheduler.class);
    private final FakeAuthServer fake = new FakeAuthServer();

    InterServiceTokenProviderTest() throws Exception {
    }

    @AfterEach
    void stop() {
        fake.close();
    }

    @Test
    void signsInThenExchangesPerAudienceAndReplacesARefusedToken() throws Exception {
        final InterServiceTokenProvider provider = fake.tokenProvider(scheduler, "secret");
        assertEquals(fake.serviceIdentity, provider.getLocalServiceIdentity());
        final String a = provider.getToken("aud-a");
        assertEquals(a, provider.getToken("aud-a"));
        // The second getToken for aud-a is answered from the cache, so only one exchange call
        // reaches the server.
        assertEquals(1, fake.count("POST /exchange?audience=aud-a"));
        assertThat(Jwt.parseJwt(a).getAudience()).containsExactly("aud-a");
        // The exchange request carries the sign-in token as its bearer, and that token's issuer is
        // the fake server's URL.
        assertEquals(fake.url, Jwt.parseJwt(fake.calls.stream().filter(c -> c.uri().startsWith("/exchange"))
                .findFirst().orElseThrow().auth().substring("Bearer ".length())).getIssuer());
        assertThat(Jwt.parseJwt(provider.getToken("aud-b")).getAudience()).containsExactly("aud-b");

        // A token is replaced only while it is still the current one. Calling again with the stale
        // token a returns the already fresh token instead of exchanging again.
        final String fresh = provider.invalidateAndGetToken(a, "aud-a");
        assertNotEquals(a, fresh);
        assertEquals(fresh, provider.invalidateAndGetToken(a, "aud-a"), "a token already replaced stays");
        final Consumer<HttpHeaders> withRetry = provider.withRetry("aud-a");
        final HttpHeaders first = new HttpHeaders();
        final HttpHeaders retry = new HttpHeaders();
        // On its first call the consumer writes the current token. On the second it writes a
        // different one, so a retried request goes out with a new token.
        withRetry.accept(first);
        withRetry.accept(retry);
        assertEquals("Bearer " + fresh, first.getFirst(HttpHeaders.AUTHORIZATION));
        assertNotEquals(first.getFirst(HttpHeaders.AUTHORIZATION), retry.getFirst(HttpHeaders.AUTHORIZATION));
    }

    @Test
    void validatorTakesOnlyUnexpiredRs256TokensOfTheIssuerForThisAudience() throws Exception {
        final Auth0JwtValidator validator = new Auth0JwtValidator(fake.url, FakeAuthServer.AUDIENCE, false);
        final Map<String, Object> good = Map.copyOf(fake.auth0Claims);
        assertNotNull(validator.getVerifiedJWT(fake.sign(good, 600)));
        // A negative lifetime gives a token already past its expiry, which the validator refuses
        // by returning null.
        assertNull(validator.getVerifiedJWT(fake.sign(good, -120)));
        // Each pass restores the good claims and spoils one, first the audience and then the
        // issuer. The claim name labels the assertion.
        for (Map.Entry<String, Object> bad : Map.<String, Object>of("aud", "other", "iss", "http://elsewhere").entrySet()) {
            fake.auth0Claims.putAll(good);
            fake.auth0Claims.put(bad.getKey(), bad.getValue());
            assertNull(validator.getVerifiedJWT(fake.sign(fake.auth0Claims, 600)), bad.getKey());
        }
        // A freshly generated key is refused under either key id, so a matching kid alone does not
        // pass the signature check.
        fake.signingKey = RsaJwkGenerator.generateJwk(2048);
        fake.signingKey.setKeyId("k1");
        assertNull(validator.getVerifiedJWT(fake.sign(good, 600)));
        fake.signingKey.setKeyId("k2");
        assertNull(validator.getVerifiedJWT(fake.sign(good, 600)));
        assertNull(validator.getVerifiedJWT("not a token"));
    }

    @Test
    void startupFailsWithoutAGoodAuth0Token() {
        // With a wrong secret the sign-in answers 401, and the provider's construction throws that
        // error.
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> fake.tokenProvider(scheduler, "wrong"));
        fake.auth0Claims.remove(IDENTITY_CLAIM);
        // Without the identity claim, construction ends in IllegalStateException. The count is one
        // sign-in for the wrong secret plus three attempts here.
        assertThrows(IllegalStateException.class, () -> fake.tokenProvider(scheduler, "secret"));
        assertEquals(1 + 3, fake.count("POST /oauth/token"));
    }

    @Test
    void refreshesOnScheduleAndRetriesSoonerAfterAFailure() {
        fake.tokenProvider(scheduler, "secret");
        final ArgumentCaptor<Trigger> trigger = ArgumentCaptor.forClass(Trigger.class);
        // The provider schedules one task with a Trigger. The same captured object is cast to
        // Runnable, so it serves as both task and trigger.
        verify(scheduler).schedule(any(Runnable.class), trigger.capture());
        final Runnable task = (Runnable) trigger.getValue();
        // a token valid for two hours is refreshed an hour before it expires
        assertThat(Duration.between(Instant.now(), trigger.getValue().nextExecution(null)).toMinutes()).isBetween(59L, 60L);
        // Running the task by hand signs in again, giving two sign-in calls in all.
        task.run();
        assertEquals(2, fake.count("POST /oauth/token"));
        fake.auth0Claims.remove(IDENTITY_CLAIM);
        task.run();
        // A failing refresh makes three attempts. The trigger then moves the next run to about
        // five minutes away, not to an hour before expiry.
        assertEquals(2 + 3, fake.count("POST /oauth/token"));
        assertThat(Duration.between(Instant.now(), trigger.getValue().nextExecution(null)).toSeconds()).isBetween(295L, 300L);
    }
}
