package io.taltenor.auth.client.annotation;

import io.taltenor.auth.client.midleware.Jwt;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.MethodParameter;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public final class WhereClauseHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

  private final ResourceActionResolver resourceActionResolver;
  private final ResourceWhereClauseResolver resourceWhereClauseResolver;

  public WhereClauseHandlerMethodArgumentResolver(ResourceActionResolver resourceActionResolver, ResourceWhereClauseResolver resourceWhereClauseResolver) {
    this.resourceActionResolver = resourceActionResolver;
    this.resourceWhereClauseResolver = resourceWhereClauseResolver;
  }

  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    // Exact type match; subclasses of WhereClause are not resolved here.
    return parameter.getParameterType().equals(WhereClause.class);
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {

    AuthGet authGet = parameter.getParameterAnnotation(AuthGet.class);
    if (authGet == null) {
      throw new IllegalStateException(parameter + " is missing a required @AuthGet annotation.");
    }
    // Without @Validated on the class, Spring does not run method validation, so
    // AuthGetWhereClauseValidator would never check the action.
    if (parameter.getDeclaringClass().getAnnotation(Validated.class) == null) {
      throw new IllegalStateException(parameter.getDeclaringClass()
                                      + " is missing an @Validated annotation, which is required for @AuthGet on a WhereClause to be enforced.");
    }

    // Resolve the resource action, collect the resources of the policies granting it and
    // translate them to an equivalent WhereClause
    Class<?> resourceType = authGet.on();
    String resourceAction = resourceActionResolver.getAction(ResourceActionResolver.StandardActionVerb.GET.name(), resourceType);

    // Null if OperationAuthorizationInterceptor did not run for this request.
    AuthorizationContext authorizationContext = AuthorizationContextUtil.get(webRequest);
    List<Jwt.Policy> allPolicies = authorizationContext.getPolicies();
    List<Jwt.Policy> applicablePolicies = filterPoliciesByAction(allPolicies, resourceAction);
    // A set, so a resource granted by several policies is passed once. With no applicable policies
    // the resolver receives an empty set.
    Set<String> resources = applicablePolicies.stream().map(Jwt.Policy::getResources).flatMap(Collection::stream).collect(Collectors.toSet());

    return resourceWhereClauseResolver.getWhereClause(resourceType, resources);
  }

  private List<Jwt.Policy> filterPoliciesByAction(List<Jwt.Policy> allPolicies, String action) {
    // Each string is matched by exact, case-sensitive membership in the policy's actions. Example:
    // "network:read" checks "*:*", "network:*" and "network:read". The action must contain ':'.
    List<String> actionPrefixes = Arrays.asList("*:*", action.substring(0, action.indexOf(':')) + ":*", action);
    List<Jwt.Policy> policies = new ArrayList<>(allPolicies.size());
    for (Jwt.Policy policy : allPolicies) {
      for (String actionPrefix : actionPrefixes) {
        if (policy.getActions().contains(actionPrefix)) {
          // The break keeps each policy once even when it lists several matching actions, and
          // input order is preserved.
          policies.add(policy);
          break;
        }
      }
    }
    return policies;
  }

  public interface ResourceWhereClauseResolver {

    /**
     * Returns a (potentially composite) {@link WhereClause} that is equivalent to the policy resources for a resource action
     *
     * @param resourceType The domain POJO class annotated as a Hibernate entity
     * @param resources    the Policy resources to which the JWT ultimately grants access
     * @return a {@link WhereClause} that is equivalent to the policy resources for a resource action
     */
    WhereClause getWhereClause(Class<?> resourceType, Set<String> resources);
  }
}
