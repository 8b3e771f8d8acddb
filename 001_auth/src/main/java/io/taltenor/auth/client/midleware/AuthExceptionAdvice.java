/*
 * Turns the two authentication exceptions declared here into HTTP error responses. An
 * AuthenticationFailedException becomes a 401 with a Bearer challenge, and a
 * PermissionDeniedException becomes a 403; both return the exception's message in an ErrorMessage
 * body. Order(100) ranks this advice against other ordered advice beans.
 */
package io.taltenor.auth.client.midleware;

import io.taltenor.common.util.rest.errors.ErrorMessage;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * ControllerAdvice for the authentication and authorization exceptions
 */
@ControllerAdvice
@Order(100)
public class AuthExceptionAdvice {

    /**
     * Its fixed message is what clients see in the 401 body.
     */
    public static class AuthenticationFailedException extends RuntimeException {

        private static final long serialVersionUID = 5287863665627512122L;

        public AuthenticationFailedException() {
            super("Authentication failed.  A valid JWT token must be presented in the request's Authorization header as a Bearer token.");
        }
    }

    public static class PermissionDeniedException extends RuntimeException {

        private static final long serialVersionUID = 5287863665627512401L;

        public PermissionDeniedException() {
            super("The client lacks authorization to complete the request.");
        }
    }

    @ExceptionHandler(value = {AuthenticationFailedException.class})
    private static ResponseEntity<ErrorMessage> handleAuthenticationFailedException(Exception ex) {
        // HTTP requires a 401 to carry a WWW-Authenticate header naming the scheme to retry with,
        // here Bearer.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).header("WWW-Authenticate", "Bearer").body(new ErrorMessage("error", ex.getMessage()));
    }

    @ExceptionHandler(value = {PermissionDeniedException.class})
    private ResponseEntity<ErrorMessage> handlePermissionDeniedException(Exception ex) {
        // A 403 sends no challenge header, since authenticating again would not grant the missing
        // permission.
        return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(new ErrorMessage("error", ex.getMessage()));
    }


}
