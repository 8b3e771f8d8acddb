/*
 * Checks that AuthExceptionAdvice and InvalidTokenControllerAdvice turn thrown exceptions into
 * HTTP answers. A stub controller throws one of three exceptions, chosen by its path variable.
 * MockMvc is built standalone with both advices, and the test checks each status, header and JSON
 * message.
 */
package io.taltenor.auth.client.midleware;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.taltenor.auth.clientv2.InvalidTokenControllerAdvice;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

class AuthExceptionAdviceTest {

    @RestController
    static class Failing {
        @GetMapping("/{kind}")
        String fail(@PathVariable final String kind) {
            // Any path other than auth or denied falls to the default branch, so /token throws the
            // invalid-token exception with the message expired.
            throw switch (kind) {
                case "auth" -> new AuthExceptionAdvice.AuthenticationFailedException();
                case "denied" -> new AuthExceptionAdvice.PermissionDeniedException();
                default -> new InvalidTokenControllerAdvice.InvalidTokenException("expired");
            };
        }
    }

    @Test
    void answersEachExceptionWithItsStatusAndMessage() throws Exception {
        final MockMvc mvc = MockMvcBuilders.standaloneSetup(new Failing())
                .setControllerAdvice(new AuthExceptionAdvice(), new InvalidTokenControllerAdvice()).build();
        // The expected messages come from fresh instances of the exceptions, so the check holds
        // whatever default text those classes carry.
        mvc.perform(get("/auth")).andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", "Bearer"))
                .andExpect(jsonPath("$.message").value(new AuthExceptionAdvice.AuthenticationFailedException().getMessage()));
        mvc.perform(get("/denied")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value(new AuthExceptionAdvice.PermissionDeniedException().getMessage()));
        // The invalid-token advice answers with a JSON array, so its message sits at $[0] and not
        // at the top-level $.message the other two use.
        mvc.perform(get("/token")).andExpect(status().isUnauthorized()).andExpect(jsonPath("$[0].message").value("expired"));
    }
}
