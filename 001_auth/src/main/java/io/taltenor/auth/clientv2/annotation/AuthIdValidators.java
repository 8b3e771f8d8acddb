/*
 * Decides, as a Bean Validation constraint, whether the current client may perform an action on
 * the resource whose UUID is the validated value. isValid resolves the resource type from the
 * annotation's class and the action from the subclass's action code. It turns the id into a
 * resource id path and a lazy owner-identity supplier, then asks the AuthorizationContext from the
 * static getContext() for the decision. Subclasses supply the action code, target class and null
 * policy. The Create subclass also overrides the path and owner hooks. Every denial goes through
 * rejection, which adds a violation carrying action, resourceDesc and pathDesc message parameters.
 */
package io.taltenor.auth.clientv2.annotation;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.annotation.Annotation;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.Getter;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;

/**
 * This class provides constraint validation implementations for several Authorization constraints suitable for
 * parameters whose value is the id of a resource.
 *
 * @param <A> AuthConstraint (annotation) type
 */
public abstract class AuthIdValidators<A extends Annotation> implements ConstraintValidator<A, UUID> {

    private static final Logger log = LoggerFactory.getLogger(AuthIdValidators.class);

    /**
     * Exposed through a Lombok getter so subclasses, such as the Create validator, can resolve
     * paths with the same resolver.
     */
    @Getter
    private final ResourceResolver resourceResolver;

    /**
     * Set only by initialize. The subclass hooks read it, so it must be set before isValid runs or
     * those hooks fail with a NullPointerException.
     */
    @Getter
    private A authConstraint;

    @Autowired
    public AuthIdValidators(
            ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    @Override
    public void initialize(A constraintAnnotation) {
        this.authConstraint = constraintAnnotation;
    }

    @Override
    public boolean isValid(UUID id, ConstraintValidatorContext context) {

        // The type and action lookups run before the null-id check, so a misconfigured annotation
        // throws IllegalStateException even for a null id. Such errors surface as exceptions
        // rather than as authorization denials.
        ResourceType resourceType = resourceResolver.getResourceType(getOnType());
        if (resourceType == null) {
            throw new IllegalStateException("No ResoureType found for class " + getOnType());
        }

        ResourceAction resourceAction = resourceResolver.getResourceAction(getActionCode(), resourceType);
        if (resourceAction == null) {
            throw new IllegalStateException("No " + getActionCode() + " action found for ResourceType " + resourceType.getCode());
        }

        // A null id passes outright when acceptNull is true, with no context or grant check.
        // Otherwise it is denied with a null path, which shows as "-null-".
        if (id == null) {
            if (acceptNull()) {
                return true;
            }
            log.info("Authorization failed.  The id parameter on which the Authorization decision is based, is null, and this authorization constraint" +
                    " does not accept null values.");
            return rejection(context, resourceAction, resourceType, null);
        }
        ResourceIdPath path = null;
        // Any RuntimeException from path resolution is treated as a bad id and becomes a denial
        // rather than propagating.
        try {
            path = getResourceIdPath(resourceType, id);
        } catch (RuntimeException e) {
            log.info("Authorization failed.  The id parameter on which the Authorization decision is based could not be converted to a valid" +
                    " resource id path.  Most likely, the id value is not valid.", e);
            return rejection(context, resourceAction, resourceType, null);
        }
        // The owner id is resolved only if the authorization check calls get() on the supplier, so
        // no owner lookup happens when it is not needed.
        Supplier<UUID> ownerIdentityIdSupplier = getOwnerIdentityId(resourceType, id);

        AuthorizationContext authorizationContext = AuthorizationContext.getContext();
        if (authorizationContext == null) {
            log.info("Authorization failed.  No Authorization Context.  Did the client omit the Authorization header?  Is it invalid?");
            return rejection(context, resourceAction, resourceType, path);
        }

        // The decision combines the resolved action, the id path and the deferred owner id.
        if (authorizationContext.isAuthorized(resourceAction, path, ownerIdentityIdSupplier)) {
            return true;
        }
        log.info("Authorization failed.  The client is not authorized to perform the action as requested.");
        return rejection(context, resourceAction, resourceType, path);
    }

    // A decision point.  Create needs to modify how the path is calculated.
    ResourceIdPath getResourceIdPath(ResourceType resourceType, UUID id) {
        // By default the path is that of the resource named by the id itself.
        return resourceResolver.getResourceIdPath(resourceType, id);
    }

    // Another decision point.  Create uses a null OwnerIdentityId
    Supplier<UUID> getOwnerIdentityId(ResourceType resourceType, UUID id) {
        // The lambda captures the type and id, deferring the resolver call until get() is invoked.
        return () -> resourceResolver.getOwnerIdentityId(resourceType, id);
    }

    // These three abstract methods serve as a parameterization of the "checker"
    abstract String getActionCode();

    /**
     * The entity class from which the ResourceType is resolved.
     */
    abstract Class<?> getOnType();

    /**
     * When true, a null id is authorized without consulting the AuthorizationContext.
     */
    abstract boolean acceptNull();

    /**
     * Always returns false so callers can return its result directly. It replaces the default
     * violation with one whose message parameters describe the denial, and each null argument is
     * rendered as "-null-". For example, a "read" action with an unresolvable path gives
     * action=read and pathDesc=-null-.
     */
    boolean rejection(ConstraintValidatorContext context, @Nullable ResourceAction action, @Nullable ResourceType resourceType,
                      @Nullable ResourceIdPath path) {

        String actionLabel = "-null-";
        if (action != null) {
            actionLabel = action.getCode();
        }

        String resourceDesc = "-null-";
        if (resourceType != null) {
            resourceDesc = resourceType.getCode();
        }

        String pathDesc = "-null-";
        if (path != null) {
            pathDesc = path.toString();
        }

        // unwrap needs Hibernate Validator as the provider. The constraint's own default template
        // is reused, so that message can refer to the three parameters added here.
        HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
        hibernateContext.disableDefaultConstraintViolation();
        hibernateContext
                .addMessageParameter("action", actionLabel)
                .addMessageParameter("resourceDesc", resourceDesc)
                .addMessageParameter("pathDesc", pathDesc)
                .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
                .addConstraintViolation();

        return false;
    }

    /**
     * The action code comes from the annotation's action(), so one annotation type can cover any
     * action the resource type defines.
     */
    public static class AuthActionValidator extends AuthIdValidators<AuthAction> {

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
     * For create, the target does not exist yet, so the decision is made on the parent's path with
     * no owner.
     */
    public static class AuthCreateValidator extends AuthIdValidators<AuthCreate> {

        @Autowired
        public AuthCreateValidator(ResourceResolver resourceResolver) {
            super(resourceResolver);
        }

        @Override
        ResourceIdPath getResourceIdPath(ResourceType resourceType, UUID id) {
            // Create is authorized against the parent's path; a type without a parent uses the domain's empty path.
            if (resourceType.getParent() == null) {
                return ResourceIdPath.empty(resourceType.getDomainId());
            }
            // The id is resolved as an id of the parent type, so for a type with a parent the
            // validated id must be the parent's id. For a root type the id is ignored and the
            // domain's empty path is used.
            resourceType = resourceType.getParent();
            return getResourceResolver().getResourceIdPath(resourceType, id);
        }

        @Override
        Supplier<UUID> getOwnerIdentityId(ResourceType resourceType, UUID id) {
            // Because we are performing an authorization decision for "create," the target resource does not yet
            // exist and so has no owner.
            return () -> null;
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
     * The action code is fixed to "read". Only the target class and null policy come from the
     * annotation.
     */
    public static class AuthReadValidator extends AuthIdValidators<AuthRead> {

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
    public static class AuthUpdateValidator extends AuthIdValidators<AuthUpdate> {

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
    public static class AuthDeleteValidator extends AuthIdValidators<AuthDelete> {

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
