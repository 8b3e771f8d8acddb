package io.taltenor.auth.client.midleware;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.web.client.HttpClientErrorException;

class InterServiceTokenProviderTest {

    private final TaskScheduler scheduler = mock(TaskScheduler.class);
    private FakeAuthServer fake;

    @BeforeEach
    void start() throws Exception {
        fake = new FakeAuthServer();
    }

    @AfterEach
    void stop() {
        fake.close();
    }

    @Test
    void signsInThenExchangesPerAudienceAndReplacesARefusedToken() throws Exception {
        final InterServiceTokenProvider provider = fake.tokenProvider(scheduler, FakeAuthServer.client());
        assertEquals(fake.serviceIdentity, provider.getLocalServiceIdentity());

        final String a = provider.getToken("aud-a");
        assertEquals(a, provider.getToken("aud-a"));
        assertEquals(1, fake.count("POST /exchange?audience=aud-a"));
        assertThat(Jwt.parseJwt(a).getAudience()).containsExactly("aud-a");
        final FakeAuthServer.Call exchange = fake.calls.stream().filter(c -> c.uri().startsWith("/exchange")).findFirst().get();
        assertEquals(fake.url, Jwt.parseJwt(exchange.auth().substring("Bearer ".length())).getIssuer());
        assertThat(Jwt.parseJwt(provider.getToken("aud-b")).getAudience()).containsExactly("aud-b");

        final String fresh = provider.invalidateAndGetToken(a, "aud-a");
        assertNotEquals(a, fresh);
        // a refusal of a token already replaced keeps the newer one
        assertEquals(fresh, provider.invalidateAndGetToken(a, "aud-a"));

        final Consumer<HttpHeaders> withRetry = provider.withRetry("aud-a");
        final HttpHeaders first = new HttpHeaders();
        final HttpHeaders retry = new HttpHeaders();
        withRetry.accept(first);
        withRetry.accept(retry);
        assertEquals("Bearer " + fresh, first.getFirst(HttpHeaders.AUTHORIZATION));
        assertNotEquals(first.getFirst(HttpHeaders.AUTHORIZATION), retry.getFirst(HttpHeaders.AUTHORIZATION));
    }

    @Test
    void validatorTakesOnlyRs256TokensOfTheIssuerForThisAudience() throws Exception {
        final Auth0JwtValidator validator = new Auth0JwtValidator(fake.url, FakeAuthServer.AUDIENCE, false);
        final Map<String, Object> good = Map.copyOf(fake.auth0Claims);
        assertNotNull(validator.getVerifiedJWT(fake.sign(good, 600)));
        assertNull(validator.getVerifiedJWT(fake.sign(good, -120)));
        fake.auth0Claims.put("aud", "io.taltenor.other");
        assertNull(validator.getVerifiedJWT(fake.sign(fake.auth0Claims, 600)));
        fake.auth0Claims.put("aud", FakeAuthServer.AUDIENCE);
        fake.auth0Claims.put("iss", "http://elsewhere");
        assertNull(validator.getVerifiedJWT(fake.sign(fake.auth0Claims, 600)));
        fake.signingKey = RsaJwkGenerator.generateJwk(2048);
        fake.signingKey.setKeyId("k1");
        assertNull(validator.getVerifiedJWT(fake.sign(good, 600)));
        fake.signingKey.setKeyId("k2");
        assertNull(validator.getVerifiedJWT(fake.sign(good, 600)));
        assertNull(validator.getVerifiedJWT("not a token"));
    }

    @Test
    void startupFailsWithoutAGoodAuth0Token() {
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> new InterServiceTokenProvider(scheduler,
                () -> "svc", () -> "wrong", FakeAuthServer.client(),
                new Auth0JwtValidator(fake.url, FakeAuthServer.AUDIENCE, false), fake.url));
        fake.auth0Claims.remove("https://taltenor.io/service-identity/id");
        assertThrows(IllegalStateException.class, () -> fake.tokenProvider(scheduler, FakeAuthServer.client()));
        assertEquals(1 + 3, fake.count("POST /oauth/token"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void refreshesOnScheduleAndRetriesSoonerAfterAFailure() {
        final InterServiceTokenProvider provider = fake.tokenProvider(scheduler, FakeAuthServer.client());
        final ArgumentCaptor<Trigger> trigger = ArgumentCaptor.forClass(Trigger.class);
        verify(scheduler).schedule(any(Runnable.class), trigger.capture());
        final Runnable task = (Runnable) trigger.getValue();
        // two hours to go: refreshed one hour before expiry
        assertThat(Duration.between(Instant.now(), trigger.getValue().nextExecution(null)).toMinutes()).isBetween(59L, 60L);

        task.run();
        assertEquals(2, fake.count("POST /oauth/token"));

        fake.auth0Claims.remove("https://taltenor.io/service-identity/id");
        task.run();
        assertEquals(2 + 3, fake.count("POST /oauth/token"));
        assertThat(Duration.between(Instant.now(), trigger.getValue().nextExecution(null)).toSeconds()).isBetween(295L, 300L);
        assertEquals(fake.serviceIdentity, provider.getLocalServiceIdentity());
    }
}
