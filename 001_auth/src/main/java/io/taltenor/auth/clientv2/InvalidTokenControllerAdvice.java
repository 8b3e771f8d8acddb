/*
 * Turns an InvalidTokenException thrown from any controller into an HTTP 401 response. The body is
 * a one-element set holding an ErrorMessage built from the exception's message. @Order(100) ranks
 * this advice among other controller advice.
 */
package io.taltenor.auth.clientv2;

import io.taltenor.common.util.rest.errors.ErrorMessage;

import java.util.Collections;
import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
@Order(100)
public class InvalidTokenControllerAdvice {

    @ExceptionHandler({InvalidTokenException.class})
    private static ResponseEntity<Set<ErrorMessage>> handleInvalidTokenException(final InvalidTokenException ex) {
		// The no-argument constructor yields the message "Invalid Token". The Throwable-only
		// constructor yields the cause's toString, or null when the cause is null.
		return new ResponseEntity<>(
			Collections.singleton(new ErrorMessage(ex.getMessage())),
			HttpStatus.UNAUTHORIZED
		);
	}

    public static class InvalidTokenException extends RuntimeException {

        private static final long serialVersionUID = -6128006333723576432L;

        public InvalidTokenException() {
            super("Invalid Token");
        }

        public InvalidTokenException(final String message) {
            super(message);
        }

        public InvalidTokenException(final Throwable e) {
            super(e);
        }

        public InvalidTokenException(final String message, final Throwable e) {
            super(message, e);
        }

    }

}
