/*
 * Bean Validation validators that decide whether a WhereClause argument may be used, by checking
 * whether the current caller holds any grant for one action on the resource type named by the
 * constraint annotation. isValid uses the injected ResourceResolver to map the annotated class to
 * a domain, resource type and action. It then asks the thread's AuthorizationContext for the grant
 * paths on that triple: a non-empty set passes, while an empty set or a missing context becomes a
 * violation through rejection. The nested subclasses differ only in where the action code comes
 * from: AuthAction reads it from the annotation, and the others hard-code create, read, update or
 * delete. initialize must run before isValid, because every abstract hook reads the stored
 * annotation.
 */
package io.taltenor.auth.clientv2.annotation;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.AuthorizationSet;
import io.taltenor.auth.domainv2.PathSet;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.annotation.Annotation;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;

/**
 * FieldDefaults makes both fields private, and Getter generates getResourceResolver and
 * getAuthConstraint, which are the accessors the subclasses and isValid use.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Slf4j
public abstract class AuthWhereClauseValidators<A extends Annotation> implements ConstraintValidator<A, WhereClause> {

    final ResourceResolver resourceResolver;
    /**
     * Set by initialize from the annotation instance and null before that, so none of the abstract
     * hooks work until initialize has been called.
     */
    A authConstraint;

    @Autowired
    public AuthWhereClauseValidators(ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    @Override
    public void initialize(A constraintAnnotation) {
        authConstraint = constraintAnnotation;
    }

    @Override
    public boolean isValid(WhereClause whereClause, ConstraintValidatorContext constraintValidatorContext) {

        // A null clause is an error only when the annotation disallows null. When null is allowed
        // the check still goes ahead, because the outcome depends only on the caller's grants and
        // never on the clause's contents.
        if( whereClause == null && ! acceptNull() ) {
            throw new IllegalStateException("The WhereClause parameter is required but the value is null.  Did you register the WhereClauseHandlerMethodArgumentResolver with Spring?");
        }

        final Class<?> resourceClass = getOnType();

        final Domain domain = getResourceResolver().resolveDomain(resourceClass);
        final ResourceType resourceType = getResourceResolver().getResourceType(resourceClass);
        // A missing resource type or action is a configuration problem rather than a denied
        // request, so it throws instead of producing a constraint violation.
        if( resourceType == null ) {
            throw new IllegalStateException("No ResoureType found for class " + resourceClass);
        }
        final ResourceAction resourceAction = getResourceResolver().getResourceAction(getActionCode(), resourceType);
        if( resourceAction == null ) {
            throw new IllegalStateException("No " + getActionCode() + " action found for ResourceType " + resourceType.getCode());
        }

        final AuthorizationContext authorizationContext = AuthorizationContext.getContext();
        // A missing context is reported as an ordinary violation, so the request is rejected
        // rather than failing with an exception.
        if (authorizationContext == null) {
            log.info("Authorization failed.  No Authorization Context.  Did the client omit the Authorization header?  Is it invalid?");
            return rejection(constraintValidatorContext, resourceAction, resourceType);
        }

        final AuthorizationSet authorizationSet = authorizationContext.getAuthorizationSet();
        // Only presence matters here: any grant path for the domain, type and action triple
        // authorizes, whatever resource it points at and including owner-dynamic grants, because
        // the WhereClause is never compared against the paths.
        final PathSet pathSet = authorizationSet.getAuthorizedGrantPaths(domain.getCode(), resourceType.getCode(), resourceAction.getCode());
        if (! pathSet.isEmpty()) {
            return true;
        } else {
            log.info("Authorization failed.  The client is not authorized to perform the action as requested.");
            return rejection(constraintValidatorContext, resourceAction, resourceType);
        }
    }

    /**
     * Hooks that each subclass fills from its annotation. They are only valid after initialize has
     * stored authConstraint.
     */
    abstract String getActionCode();

    abstract Class<?> getOnType();

    abstract boolean acceptNull();

    /**
     * Replaces the default violation with one carrying the action and resource type codes as message parameters.
     */
    boolean rejection(final ConstraintValidatorContext constraintValidatorContext,
                      @Nullable final ResourceAction resourceAction,
                      @Nullable final ResourceType resourceType) {

        final String action;
        if (resourceAction != null) {
            action = resourceAction.getCode();
        } else {
            action = "-null-";
        }

        final String resourceDesc;
        if (resourceType != null) {
            resourceDesc = resourceType.getCode();
        } else {
            resourceDesc = "-null-";
        }

        // Unwrapping requires Hibernate Validator as the provider. The default violation is
        // disabled so that only the one built below is reported; its action and resourceDesc
        // parameters carry the codes, so read on a type coded doc gives action=read and
        // resourceDesc=doc, and pathDesc is always empty here.
        final HibernateConstraintValidatorContext hibernateConstraintValidatorContext =
                constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class);
        hibernateConstraintValidatorContext.disableDefaultConstraintViolation();
        hibernateConstraintValidatorContext
                .addMessageParameter("action", action)
                .addMessageParameter("resourceDesc", resourceDesc)
                .addMessageParameter("pathDesc", "")
                .buildConstraintViolationWithTemplate(hibernateConstraintValidatorContext.getDefaultConstraintMessageTemplate())
                .addConstraintViolation();
        // Always false, so isValid can return the result of rejection directly.
        return false;
    }

    /**
     * The only variant whose action code is not fixed; it is taken from the annotation's action
     * attribute.
     */
    public static class AuthActionValidator extends AuthWhereClauseValidators<AuthAction> {

        @Autowired
        public AuthActionValidator(ResourceResolver resourceResolver) {
            super(resourceResolver);
        }

        @Override
        String getActionCode() {
            return getAuthConstraint().action();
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
     * The fixed-action variants all read the resource class and null acceptance from their
     * annotation and differ only in the returned action code.
     */
    public static class AuthCreateValidator extends AuthWhereClauseValidators<AuthCreate> {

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

    public static class AuthReadValidator extends AuthWhereClauseValidators<AuthRead> {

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

    public static class AuthUpdateValidator extends AuthWhereClauseValidators<AuthUpdate> {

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

    public static class AuthDeleteValidator extends AuthWhereClauseValidators<AuthDelete> {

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
