package io.taltenor.common.util.rest.errors;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Base of a service's controller advice: turns the exceptions raised by the controllers and by
 * Spring into a status and a list of messages. Every answer is built by
 * {@link #buildErrorResponse(HttpStatus, Collection)}, which a service overrides to shape its body.
 */
@Slf4j
public class CommonExceptionHandler {

    private final Supplier<String> traceIdSupplier;

    public CommonExceptionHandler(final Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    @ExceptionHandler(PermissionDeniedException.class)
    public ResponseEntity<Map<String, Object>> handlePermissionDenied(final PermissionDeniedException ex) {
        return buildErrorResponse(HttpStatus.FORBIDDEN, List.of(ex.getMessage()));
    }

    /**
     * A request body failing bean validation: one message per field or object error.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Map<String, Object>> handleNotValid(final MethodArgumentNotValidException ex) {
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ex.getBindingResult().getAllErrors().stream()
                .map(e -> e instanceof FieldError fe
                        ? fe.getField() + ": " + fe.getDefaultMessage()
                        : e.getDefaultMessage())
                .toList());
    }

    @ExceptionHandler({HttpMessageNotReadableException.class, TypeMismatchException.class,
            IllegalArgumentException.class})
    public ResponseEntity<Map<String, Object>> handleBadRequest(final Exception ex) {
        return buildErrorResponse(HttpStatus.BAD_REQUEST, List.of(String.valueOf(ex.getMessage())));
    }

    /**
     * Anything else is a 500, but Spring's own web exceptions (unknown path, method or media
     * type, missing parameter) keep their status.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, Object>> handleOther(final Exception ex) {
        if (ex instanceof ErrorResponse er) {
            return buildErrorResponse(HttpStatus.valueOf(er.getStatusCode().value()),
                    List.of(String.valueOf(er.getBody().getDetail())));
        }
        log.error("Unhandled exception", ex);
        return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, List.of(String.valueOf(ex.getMessage())));
    }

    /**
     * Builds the answer: {@code {"status": code, "traceId": id, "errors": [messages]}}.
     */
    protected ResponseEntity<Map<String, Object>> buildErrorResponse(
            final HttpStatus status,
            final Collection<String> messages) {
        final Map<String, Object> body = new HashMap<>();
        body.put("status", status.value());
        body.put("traceId", traceIdSupplier.get());
        body.put("errors", messages);
        return new ResponseEntity<>(body, status);
    }
}
