package io.taltenor.common.util.rest.errors;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One message of an error answer, with an optional code.
 */
@Value
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorMessage {
    String code;
    String message;

    public ErrorMessage(final String message) {
        this(null, message);
    }
}
