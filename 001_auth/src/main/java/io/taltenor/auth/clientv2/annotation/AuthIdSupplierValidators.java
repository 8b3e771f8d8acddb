package io.taltenor.auth.clientv2.annotation;

import io.taltenor.auth.clientv2.ResourceResolver;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.annotation.Annotation;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides constraint validation implementations for several Authorization constraints suitable for
 * parameters whose value is a {@link Supplier} that provides a UUID.
 *
 * <p>The supplied entity id, together with the type, is used to determine the resource type and action and
 * perform an authorization decision.  A null supplier is accepted.  The decision itself is delegated to the
 * matching {@link AuthIdValidators} implementation, so "Create" is decided differently because the target
 * resource does not yet exist.</p>
 *
 * @param <A> AuthConstraint (annotation) type
 */
public abstract class AuthIdSupplierValidators<A extends Annotation> implements ConstraintValidator<A, Supplier<UUID>> {

    /**
     * Every authorization decision is delegated to this id validator; this class only unwraps the
     * supplier.
     */
    private final ConstraintValidator<A, UUID> validator;

    @Autowired
    public AuthIdSupplierValidators(
            ConstraintValidator<A, UUID> validator) {
        this.validator = validator;
    }

    @Override
    public void initialize(A constraintAnnotation) {
        // Forwarding is required. The delegate reads its action, type and null policy from the
        // annotation stored here, and those reads fail without it.
        validator.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(Supplier<UUID> idSupplier, ConstraintValidatorContext context) {
        // A null supplier passes no matter what the annotation's acceptNull says. A supplier that
        // returns null is different: it is passed on, and the delegate's acceptNull decides.
        if (idSupplier == null) {
            return true;
        }
        // The supplier is called once per validation, so the id is whatever it yields at
        // validation time.
        UUID id = idSupplier.get();
        return validator.isValid(id, context);
    }

    public static class AuthActionValidator extends AuthIdSupplierValidators<AuthAction> {

        @Autowired
        public AuthActionValidator(ResourceResolver resourceResolver) {
            // The delegate is constructed here rather than injected, and it shares this
            // validator's resolver.
            super(new AuthIdValidators.AuthActionValidator(resourceResolver));
        }
    }

    public static class AuthCreateValidator extends AuthIdSupplierValidators<AuthCreate> {

        @Autowired
        public AuthCreateValidator(ResourceResolver resourceResolver) {
            super(new AuthIdValidators.AuthCreateValidator(resourceResolver));
        }
    }

    public static class AuthReadValidator extends AuthIdSupplierValidators<AuthRead> {

        @Autowired
        public AuthReadValidator(ResourceResolver resourceResolver) {
            super(new AuthIdValidators.AuthReadValidator(resourceResolver));
        }
    }

    public static class AuthUpdateValidator extends AuthIdSupplierValidators<AuthUpdate> {

        @Autowired
        public AuthUpdateValidator(ResourceResolver resourceResolver) {
            super(new AuthIdValidators.AuthUpdateValidator(resourceResolver));
        }
    }

    public static class AuthDeleteValidator extends AuthIdSupplierValidators<AuthDelete> {

        @Autowired
        public AuthDeleteValidator(ResourceResolver resourceResolver) {
            super(new AuthIdValidators.AuthDeleteValidator(resourceResolver));
        }
    }


}
