package io.taltenor.common.util.rest.errors;

/**
 * Thrown when the caller may not do what it asked; {@link CommonExceptionHandler} answers 403.
 */
public class PermissionDeniedException extends RuntimeException {

    private static final long serialVersionUID = 4032115390273647815L;

    public PermissionDeniedException() {
        super("The client lacks authorization to complete the request.");
    }
}
