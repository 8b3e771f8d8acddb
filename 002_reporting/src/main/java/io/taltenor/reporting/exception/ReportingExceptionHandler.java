/*
 * Shapes REST error responses as a map holding a nested status object, a trace id and the error
 * messages, overriding the inherited response-building hook.
 */
package io.taltenor.reporting.exception;

import io.taltenor.common.util.rest.errors.CommonExceptionHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ReportingExceptionHandler extends CommonExceptionHandler {

    /**
     * Kept here as well as passed to the superclass so buildErrorResponse can call it; get() runs
     * once per error response built.
     */
    private final Supplier<String> traceIdSupplier;

    @Autowired
    public ReportingExceptionHandler(@Qualifier("traceIdSupplier") final Supplier<String> traceIdSupplier) {
        super(traceIdSupplier);

        this.traceIdSupplier = traceIdSupplier;
    }

    @Override
    protected ResponseEntity<Map<String, Object>> buildErrorResponse(
            final HttpStatus status,
            final Collection<String> messages) {
        // Example: status 404 with messages ["x"] yields {status:{code:404,label:"Not Found"},
        // traceId:<supplied value>, errors:["x"]}, sent with HTTP status 404.
        final Map<String, Object> errorResponse = new HashMap<>();

        final Map<String, Object> statusResponse = new HashMap<>();
        statusResponse.put("code", status.value());
        statusResponse.put("label", status.getReasonPhrase());
        errorResponse.put("status", statusResponse);

        errorResponse.put("traceId", traceIdSupplier.get());

        errorResponse.put("errors", messages);

        return new ResponseEntity<Map<String, Object>>(errorResponse, status);
    }
}
