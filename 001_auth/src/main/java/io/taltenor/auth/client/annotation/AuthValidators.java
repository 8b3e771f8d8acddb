/*
 * Hibernate constraint validators that check whether the current request's policies allow an
 * action on a resource. Each nested subclass binds one annotation type and uses injected resolvers
 * to derive a resource URN and an action string from its annotation's target class and a verb that
 * is either fixed or taken from the annotation. The shared isValid reads the AuthorizationContext
 * stored on the servlet request and asks Authorization.IsAllowed. The WhereClause variant instead
 * checks only that some policy grants the GET action. Denials go through rejection, which replaces
 * the default violation with one carrying action and resource parameters.
 */
package io.taltenor.auth.client.annotation;

import io.taltenor.auth.client.midleware.Authorization;
import io.taltenor.auth.client.midleware.Jwt;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.metadata.ConstraintDescriptor;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidator;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorInitializationContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * This class acts as a namespace for some relatively tightly coupled classes implementing Hibernate Validation constraints to enforce
 * resource permissions.
 */
@Slf4j
public abstract class AuthValidators<A extends Annotation, ID> implements HibernateConstraintValidator<A, ID> {

  /**
   * Set by initialize before isValid runs; subclasses read its on(), verb() and acceptNull()
   * elements to build the URN and the action.
   */
  @Getter
  private A authConstraint;

  @Override
  public void initialize(ConstraintDescriptor<A> constraintDescriptor, HibernateConstraintValidatorInitializationContext initializationContext) {
    authConstraint = constraintDescriptor.getAnnotation();
  }

  @Override
  public boolean isValid(ID id, ConstraintValidatorContext context) {

    // The URN is resolved before the null check, so a null URN, whatever its cause, is handled by
    // acceptNull rather than by the policy check.
    final var resource = getResource(id);
    final var action = getAction();

    if (resource == null) {
      // When acceptNull is false, the message names the id if one was given; the resource is null
      // here, so it cannot be used instead.
      return acceptNull() ? true : rejection(context, action, resource, id);
    }

    // Reads the context that the interceptor stored as a request attribute, which needs a servlet
    // request thread (see getRequest).
    AuthorizationContext authorizationContext = AuthorizationContextUtil.get(getRequest());
    if (!Authorization.IsAllowed(resource, action, authorizationContext.getPolicies())) {
      return rejection(context, action, resource, id);
    }

    return true;
  }

  /**
   * Always returns false, so callers can return its result directly. The description prefers the
   * id: id 42 gives "with id 42", a null id with URN "urn:x" gives "'urn:x'.", and a null id and
   * URN give an empty string.
   */
  boolean rejection(ConstraintValidatorContext context, String action, @Nullable String resource, @Nullable ID requestedId) {
    String resourceDesc = "";
    if (requestedId != null) {
      resourceDesc = "with id " + requestedId;
    } else if (resource != null) {
      resourceDesc = "'" + resource + "'.";
    }

    log.debug("Client lacks authorization for action '{}' on resource {}", action, resourceDesc);
    // Unwrapping to the Hibernate context allows named message parameters. The default violation
    // is disabled first so that only this one, with {action} and {resourceDesc} filled in, is
    // reported.
    HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
    hibernateContext.disableDefaultConstraintViolation();
    hibernateContext.addMessageParameter("action", action)
        .addMessageParameter("resourceDesc", resourceDesc)
        .buildConstraintViolationWithTemplate(hibernateContext.getDefaultConstraintMessageTemplate())
        .addConstraintViolation();
    return false;
  }

  abstract String getResource(ID id);

  abstract String getAction();

  abstract boolean acceptNull();

  /**
   * Uses the request bound to the thread through Spring's RequestContextHolder.
   * currentRequestAttributes throws if no request is bound, and a binding that is not a servlet
   * one gets the explicit IllegalStateException.
   */
  private static final HttpServletRequest getRequest() {
    RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
    if (!(requestAttributes instanceof ServletRequestAttributes servletRequestAttributes)) {
      throw new IllegalStateException("This method only supported from a servlet request processing thread.");
    }
    return servletRequestAttributes.getRequest();
  }

  /**
   * Generic validator whose verb comes from the annotation's verb() element; the other subclasses
   * fix the verb to a StandardActionVerb name.
   */
  public static class AuthValidator extends AuthValidators<Auth, Object> {

    private final ResourceUrnResolver resourceUrnResolver;
    private final ResourceActionResolver resourceActionResolver;

    @Autowired
    public AuthValidator(ResourceUrnResolver resourceUrnResolver, ResourceActionResolver resourceActionResolver) {
      this.resourceUrnResolver = resourceUrnResolver;
      this.resourceActionResolver = resourceActionResolver;
    }

    @Override
    String getResource(Object id) {
      // The annotation's on() class and the id together select the URN, while the action is
      // resolved separately from verb() and on().
      return this.resourceUrnResolver.getResourceUrn(getAuthConstraint().on(), id);
    }

    @Override
    String getAction() {
      return this.resourceActionResolver.getAction(getAuthConstraint().verb(), getAuthConstraint().on());
    }

    @Override
    boolean acceptNull() {
      return getAuthConstraint().acceptNull();
    }
  }

  /**
   * Checks GET on a single entity identified by a UUID.
   */
  public static class AuthGetIdValidator extends AuthValidators<AuthGet, UUID> {

    private final ResourceUrnResolver resourceUrnResolver;
    private final ResourceActionResolver resourceActionResolver;

    @Autowired
    public AuthGetIdValidator(ResourceUrnResolver resourceUrnResolver, ResourceActionResolver resourceActionResolver) {
      this.resourceUrnResolver = resourceUrnResolver;
      this.resourceActionResolver = resourceActionResolver;
    }

    @Override
    String getResource(UUID id) {
      return this.resourceUrnResolver.getResourceUrn(getAuthConstraint().on(), id);
    }

    @Override
    String getAction() {
      return this.resourceActionResolver.getAction(ResourceActionResolver.StandardActionVerb.GET.name(), getAuthConstraint().on());
    }

    @Override
    boolean acceptNull() {
      return getAuthConstraint().acceptNull();
    }
  }

  /**
   * This constraint can be used in conjunction with a {@link WhereClause} method parameter.
   */
  public static class AuthGetWhereClauseValidator extends AuthValidators<AuthGet, WhereClause> {

    private final ResourceUrnResolver resourceUrnResolver;
    private final ResourceActionResolver resourceActionResolver;

    @Autowired
    public AuthGetWhereClauseValidator(ResourceUrnResolver resourceUrnResolver, ResourceActionResolver resourceActionResolver) {
      this.resourceUrnResolver = resourceUrnResolver;
      this.resourceActionResolver = resourceActionResolver;
    }


    /**
     * Overrides the base check because a WhereClause names no single resource. It requires only
     * that some policy grants the GET action.
     */
    @Override
    public boolean isValid(WhereClause whereClause, ConstraintValidatorContext context) {
      // A null clause with acceptNull true is not short-circuited; the action check below still
      // runs.
      if (whereClause == null) {
        if (!acceptNull()) {
          throw new IllegalStateException("The WhereClause parameter is required but the value is null.  "
              + "Did you register the WhereClauseHandlerMethodArgumentResolver with Spring?");
        }
      }

      String action = this.getAction();
      // The action must contain a colon, or substring(0, -1) throws; for "device:read" the
      // wildcard is "device:*".
      String actionWild = action.substring(0, action.indexOf(":")) + ":*";
      // The actual action implicitly includes an action with a wildcard (such as "network:*")
      Predicate<String> actionFilter = (candidate -> "*:*".equalsIgnoreCase(candidate)
          || action.equalsIgnoreCase(candidate)
          || actionWild.equalsIgnoreCase(candidate));

      AuthorizationContext authorizationContext = AuthorizationContextUtil.get(getRequest());
      // Searches the actions of every policy, ignoring case; policy resources are not consulted
      // here.
      Optional<String> anyMatchingAction = authorizationContext.getPolicies()
          .stream()
          .map(Jwt.Policy::getActions)
          .flatMap(Collection::stream)
          .filter(actionFilter)
          .findAny();

      if (anyMatchingAction.isEmpty()) {
        // No id applies, so the message describes the resource by the type's URN pattern.
        return rejection(context, action, resourceUrnResolver.getResourceUrnPattern(getAuthConstraint().on()), null);
      }
      return true;
    }

    @Override
    public String getResource(WhereClause id) {
      // No single resource applies; access is checked against the action in isValid
      return null;
    }

    @Override
    public String getAction() {
      return this.resourceActionResolver.getAction(ResourceActionResolver.StandardActionVerb.GET.name(), getAuthConstraint().on());
    }

    @Override
    boolean acceptNull() {
      return getAuthConstraint().acceptNull();
    }
  }

  /**
   * Create resolves its URN through getCreateResourceUrn, whose id parameter is marked nullable,
   * unlike the update and delete validators.
   */
  public static class AuthCreateValidator extends AuthValidators<AuthCreate, Object> {

    private final ResourceUrnResolver resourceUrnResolver;
    private final ResourceActionResolver resourceActionResolver;

    @Autowired
    public AuthCreateValidator(ResourceUrnResolver resourceUrnResolver, ResourceActionResolver resourceActionResolver) {
      this.resourceUrnResolver = resourceUrnResolver;
      this.resourceActionResolver = resourceActionResolver;
    }

    @Override
    String getResource(Object id) {
      return this.resourceUrnResolver.getCreateResourceUrn(getAuthConstraint().on(), id);
    }

    @Override
    String getAction() {
      return resourceActionResolver.getAction(ResourceActionResolver.StandardActionVerb.CREATE.name(), getAuthConstraint().on());
    }

    @Override
    boolean acceptNull() {
      return getAuthConstraint().acceptNull();
    }
  }

  public static class AuthUpdateValidator extends AuthValidators<AuthUpdate, Object> {

    private final ResourceUrnResolver resourceUrnResolver;
    private final ResourceActionResolver resourceActionResolver;

    @Autowired
    public AuthUpdateValidator(ResourceUrnResolver resourceUrnResolver, ResourceActionResolver resourceActionResolver) {
      this.resourceUrnResolver = resourceUrnResolver;
      this.resourceActionResolver = resourceActionResolver;
    }

    @Override
    String getResource(Object id) {
      return this.resourceUrnResolver.getResourceUrn(getAuthConstraint().on(), id);
    }

    @Override
    String getAction() {
      return resourceActionResolver.getAction(ResourceActionResolver.StandardActionVerb.UPDATE.name(), getAuthConstraint().on());
    }

    @Override
    boolean acceptNull() {
      return getAuthConstraint().acceptNull();
    }
  }

  public static class AuthDeleteValidator extends AuthValidators<AuthDelete, Object> {

    private final ResourceUrnResolver resourceUrnResolver;
    private final ResourceActionResolver resourceActionResolver;

    @Autowired
    public AuthDeleteValidator(ResourceUrnResolver resourceUrnResolver, ResourceActionResolver resourceActionResolver) {
      this.resourceUrnResolver = resourceUrnResolver;
      this.resourceActionResolver = resourceActionResolver;
    }

    @Override
    String getResource(Object id) {
      return this.resourceUrnResolver.getResourceUrn(getAuthConstraint().on(), id);
    }

    @Override
    String getAction() {
      return resourceActionResolver.getAction(ResourceActionResolver.StandardActionVerb.DELETE.name(), getAuthConstraint().on());
    }

    @Override
    boolean acceptNull() {
      return getAuthConstraint().acceptNull();
    }
  }

}
