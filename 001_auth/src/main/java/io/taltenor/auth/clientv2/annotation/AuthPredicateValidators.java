/*
 * Authorizes query endpoints whose parameter is a filter Predicate, where no single resource is
 * named. isValid resolves the domain, resource type and action from the annotation's class and
 * action code. It then looks up the client's authorized grant paths in the AuthorizationSet of the
 * current AuthorizationContext. A non-empty path set passes, and the predicate's own logic is
 * never inspected. The class implements HibernateConstraintValidator, so it receives the
 * annotation through a ConstraintDescriptor. Denials add a violation with an empty pathDesc
 * through rejection.
 */
package io.taltenor.auth.clientv2.annotation;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.AuthorizationSet;
import io.taltenor.auth.domainv2.PathSet;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.metadata.ConstraintDescriptor;

import java.lang.annotation.Annotation;
import java.util.function.Predicate;

import lombok.Getter;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidator;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorInitializationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;

/**
 * This class provides constraint validation implementations for several Authorization constraints suitable for
 * parameters whose value is a Predicate used for filtering query results.
 *
 * <p>Because a filter predicate does not identify a single resource, the authorization decision succeeds when the
 * client holds at least one authorized grant path for the resource type and the requested action.</p>
 *
 * @param <A> the Annotation type
 */
public abstract class AuthPredicateValidators<A extends Annotation> implements HibernateConstraintValidator<A, Predicate<?>> {

    private static final Logger log = LoggerFactory.getLogger(AuthPredicateValidators.class);

    /**
     * Shared with subclasses through a Lombok getter. It resolves domain, type and action from the
     * annotated class.
     */
    @Getter
    private final ResourceResolver resourceResolver;

    /**
     * Set only in initialize. The subclass hooks read it, so it must be set before isValid.
     */
    @Getter
    private A authConstraint;

    @Autowired
    public AuthPredicateValidators(
            ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    /**
     * The Hibernate-specific initialize hook supplies the annotation through the descriptor rather
     * than directly.
     */
    @Override
    public void initialize(ConstraintDescriptor<A> constraintDescriptor, HibernateConstraintValidatorInitializationContext initializationContext) {
        this.authConstraint = constraintDescriptor.getAnnotation();
    }

    @Override
    public boolean isValid(Predicate<?> filterPredicate, ConstraintValidatorContext context) {

        // A missing required predicate throws instead of producing a violation, because it
        // indicates missing argument-resolver wiring. A null predicate with acceptNull true still
        // goes through the grant check below rather than passing at once.
        if (filterPredicate == null && !acceptNull()) {
            throw new IllegalStateException("The Predicate parameter is required but the value is null.  Did you register the FilterHandlerMethodArgumentResolver" +
                    " with Spring?");
        }

        Class<?> resourceClass = getOnType();

        // The domain's code is one of the three keys of the grant-path lookup below.
        Domain domain = resourceResolver.resolveDomain(resourceClass);

        ResourceType resourceType = resourceResolver.getResourceType(resourceClass);
        // Configuration errors throw IllegalStateException before any authorization check is made.
        if (resourceType == null) {
            throw new IllegalStateException("No ResoureType found for class " + resourceClass);
        }

        ResourceAction resourceAction = resourceResolver.getResourceAction(getActionCode(), resourceType);
        if (resourceAction == null) {
            throw new IllegalStateException("No " + getActionCode() + " action found for ResourceType " + resourceType.getCode());
        }

        // Without a context the client cannot be identified, so the request is denied rather than
        // erroring.
        AuthorizationContext authorizationContext = AuthorizationContext.getContext();
        if (authorizationContext == null) {
            log.info("Authorization failed.  No Authorization Context.  Did the client omit the Authorization header?  Is it invalid?");
            return rejection(context, resourceAction, resourceType);
        }
        AuthorizationSet authorizationSet = authorizationContext.getAuthorizationSet();

        // Paths are keyed by domain code, type code and action code. Any single authorized path
        // suffices. For example, a client holding one "read" grant path for the type gets a set of
        // size 1 and passes.
        PathSet pathSet = authorizationSet
                .getAuthorizedGrantPaths(domain.getCode(), resourceType.getCode(), resourceAction.getCode());
        if (!pathSet.isEmpty()) {
            return true;
        }
        log.info("Authorization failed.  The client is not authorized to perform the action as requested.");
        return rejection(context, resourceAction, resourceType);
    }

    // These three abstract methods serve as a parameterization of the "checker"
    abstract String getActionCode();

    abstract Class<?> getOnType();

    abstract boolean acceptNull();

    /**
     * Always returns false. pathDesc is set to an empty string because no path applies, so a
     * message template that refers to it still gets a value. Null action or type render as
     * "-null-".
     */
    boolean rejection(ConstraintValidatorContext context, @Nullable ResourceAction action, @Nullable ResourceType resourceType) {

        String actionLabel = "-null-";
        if (action != null) {
            actionLabel = action.getCode();
        }

        String resourceDesc = "-null-";
        if (resourceType != null) {
            resourceDesc = resourceType.getCode();
        }

        // unwrap requires Hibernate Validator, and the constraint's default template is reused
        // with the added parameters.
        HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
        hibernateContext.disableDefaultConstraintViolation();
        hibernateContext
                .addMessageParameter("action", actionLabel)
                .addMessageParameter("resourceDesc", resourceDesc)
                .addMessageParameter("pathDesc", "")
                .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
                .addConstraintViolation();

        return false;
    }

    /**
     * The action code is taken from the annotation's action().
     */
    public static class AuthActionValidator extends AuthPredicateValidators<AuthAction> {

        @Autowired
        public AuthActionValidator(ResourceResolver resourceResolver) {
            super(resourceResolver);
        }

        @Override
        String getActionCode() {
            return getAuthConstraint()
                    .action();
        }

        @Override
        Class<?> getOnType() {
            return getAuthConstraint().on();
        }

        @Override
        boolean acceptNull() {
            return getAuthConstraint().acceptNull();
        }
    }

    /**
     * The action code is fixed to "create". No parent-path handling is needed here because no
     * resource path is involved.
     */
    public static class AuthCreateValidator extends AuthPredicateValidators<AuthCreate> {

        @Autowired
        public AuthCreateValidator(ResourceResolver resourceResolver) {
            super(resourceResolver);
        }

        @Override
        String getActionCode() {
            return "create";
        }

        @Override
        Class<?> getOnType() {
            return getAuthConstraint().on();
        }

        @Override
        boolean acceptNull() {
            return getAuthConstraint().acceptNull();
        }
    }

    /**
     * The action code is fixed to "read".
     */
    public static class AuthReadValidator extends AuthPredicateValidators<AuthRead> {

        @Autowired
        public AuthReadValidator(ResourceResolver resourceResolver) {
            super(resourceResolver);
        }

        @Override
        String getActionCode() {
            return "read";
        }

        @Override
        Class<?> getOnType() {
            return getAuthConstraint().on();
        }

        @Override
        boolean acceptNull() {
            return getAuthConstraint().acceptNull();
        }
    }

    /**
     * The action code is fixed to "update".
     */
    public static class AuthUpdateValidator extends AuthPredicateValidators<AuthUpdate> {

        @Autowired
        public AuthUpdateValidator(ResourceResolver resourceResolver) {
            super(resourceResolver);
        }

        @Override
        String getActionCode() {
            return "update";
        }

        @Override
        Class<?> getOnType() {
            return getAuthConstraint().on();
        }

        @Override
        boolean acceptNull() {
            return getAuthConstraint().acceptNull();
        }
    }

    /**
     * The action code is fixed to "delete".
     */
    public static class AuthDeleteValidator extends AuthPredicateValidators<AuthDelete> {

        @Autowired
        public AuthDeleteValidator(ResourceResolver resourceResolver) {
            super(resourceResolver);
        }

        @Override
        String getActionCode() {
            return "delete";
        }

        @Override
        Class<?> getOnType() {
            return getAuthConstraint().on();
        }

        @Override
        boolean acceptNull() {
            return getAuthConstraint().acceptNull();
        }
    }

}
