/*
 * Sends JSON requests to other services and returns the body decoded to the type given by a
 * ParameterizedTypeReference. Every public get, post and delete funnels into exchange, which
 * builds fresh headers, sends the optional Command body and lets the response predicate observe
 * the answer or turn an error status into a null result. Command assembles a body from an object
 * or named fields, and Capture supplies predicates that remember the last answer for later
 * inspection.
 */
package io.taltenor.common.util;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * JSON calls to other services over a {@link RestTemplate}. Each call fills its headers through the given consumer,
 * once per request. A non-2xx answer throws the RestTemplate's {@link RestClientResponseException} unless the
 * response predicate, which sees every answer, returns true for it: the call then returns null.
 */
@Slf4j
public class RestServiceClient {

    /**
     * Default predicate: never hushes, so every non-2xx answer is thrown.
     */
    private static final Predicate<ResponseEntity<?>> NO_HUSH = response -> false;

    private final RestTemplate restTemplate;

    /**
     * The template is built once and reused for all calls from this client.
     */
    public RestServiceClient(final RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    public <T> T get(final URI uri, final Consumer<HttpHeaders> headers, final ParameterizedTypeReference<T> type) {
        return get(uri, headers, type, NO_HUSH);
    }

    public <T> T get(final URI uri, final Consumer<HttpHeaders> headers, final ParameterizedTypeReference<T> type,
                     final Predicate<ResponseEntity<?>> hush) {
        return exchange(HttpMethod.GET, null, uri, headers, type, hush);
    }

    /**
     * POST without a body.
     */
    public <T> T post(final URI uri, final Consumer<HttpHeaders> headers, final ParameterizedTypeReference<T> type) {
        // Passes a null command, so no body is sent, unlike Command.of(), which sends an empty map
        // as body.
        return exchange(HttpMethod.POST, null, uri, headers, type, NO_HUSH);
    }

    public <T> T post(final Command command, final URI uri, final Consumer<HttpHeaders> headers,
                      final ParameterizedTypeReference<T> type) {
        return post(command, uri, headers, type, NO_HUSH);
    }

    public <T> T post(final Command command, final URI uri, final Consumer<HttpHeaders> headers,
                      final ParameterizedTypeReference<T> type, final Predicate<ResponseEntity<?>> hush) {
        return exchange(HttpMethod.POST, command, uri, headers, type, hush);
    }

    public <T> T delete(final Command command, final URI uri, final Consumer<HttpHeaders> headers,
                        final ParameterizedTypeReference<T> type) {
        return delete(command, uri, headers, type, NO_HUSH);
    }

    public <T> T delete(final Command command, final URI uri, final Consumer<HttpHeaders> headers,
                        final ParameterizedTypeReference<T> type, final Predicate<ResponseEntity<?>> hush) {
        return exchange(HttpMethod.DELETE, command, uri, headers, type, hush);
    }

    private <T> T exchange(final HttpMethod method, final Command command, final URI uri,
                           final Consumer<HttpHeaders> headers, final ParameterizedTypeReference<T> type,
                           final Predicate<ResponseEntity<?>> hush) {
        final HttpHeaders httpHeaders = new HttpHeaders();
        // Headers are filled before logging and sending; a new HttpHeaders per call keeps one
        // request's headers out of the next.
        headers.accept(httpHeaders);
        // Logs the command through its toString, which names secret fields without their values.
        log.debug("{} {} {}", method, uri, command);
        try {
            final ResponseEntity<T> response = restTemplate.exchange(
                    new RequestEntity<>(command == null ? null : command.getBody(), httpHeaders, method, uri), type);
            // Called on success so a capturing predicate sees the answer; its result is ignored,
            // since there is nothing to hush.
            hush.test(response);
            return response.getBody();
        } catch (RestClientResponseException e) {
            // Rebuilds the error as a ResponseEntity with the body as text, so the predicate sees
            // status, headers and body the same way as for a success.
            if (hush.test(new ResponseEntity<>(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode()))) {
                log.debug("{} {} answered {}, hushed", method, uri, e.getStatusCode());
                return null;
            }
            // Rethrows the original exception when the predicate declines.
            throw e;
        }
    }

    /**
     * A request body: the given object, or else the fields set on it. Secret fields are sent but not shown by
     * toString.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Command {
        private final Object body;
        /**
         * Insertion-ordered so the body and toString list fields in the order they were set.
         */
        private final Map<String, Object> fields = new LinkedHashMap<>();
        private final Map<String, Object> secrets = new HashMap<>();

        public static Command of() {
            return new Command(null);
        }

        public static Command of(final Object body) {
            return new Command(body);
        }

        public Command set(final String name, final Object value) {
            fields.put(name, value);
            return this;
        }

        public Command setSecret(final String name, final Object value) {
            secrets.put(name, value);
            return this;
        }

        private Object getBody() {
            // A given object wins; fields and secrets set on the same Command are then ignored.
            if (body != null) {
                return body;
            }
            final Map<String, Object> all = new LinkedHashMap<>(fields);
            // Secrets are added last, so a secret with the same name as a field replaces it in the
            // body. With nothing set, the body is an empty map.
            all.putAll(secrets);
            return all;
        }

        @Override
        public String toString() {
            // E.g. set("a", 1).setSecret("pw", "x") prints "{a=1} secrets [pw]".
            return String.valueOf(body != null ? body : fields) + (secrets.isEmpty() ? "" : " secrets " + secrets.keySet());
        }
    }

    /**
     * Keeps the last answer of the calls that it is given to as their response predicate.
     */
    public static final class Capture {
        /**
         * Volatile so a thread reading after the call sees the answer written during it.
         */
        private volatile ResponseEntity<?> response;

        /**
         * @return a predicate that keeps each answer and hushes the given statuses
         */
        public Predicate<ResponseEntity<?>> andHush(final HttpStatus... statuses) {
            final Set<HttpStatus> hushed = Set.of(statuses);
            return r -> {
                // Stored before the status check, so hushed and unhushed answers are both kept.
                response = r;
                return hushed.contains(HttpStatus.resolve(r.getStatusCode().value()));
            };
        }

        /**
         * @return a predicate that keeps each answer and hushes none
         */
        public Predicate<ResponseEntity<?>> noHush() {
            // Passes no statuses, so the hushed set is empty while answers are still stored.
            return andHush();
        }

        public ResponseEntity<?> getResponse() {
            return response;
        }
    }
}
