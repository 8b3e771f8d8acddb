/*
 * Stores and retrieves the AuthorizationContext as a request-scoped attribute, with overloads for
 * a raw ServletRequest and for Spring's RequestAttributes, so that the interceptor and the
 * argument resolver reach the same entry.
 */
package io.taltenor.auth.client.annotation;

import jakarta.servlet.ServletRequest;

import java.util.UUID;

import org.springframework.web.context.request.RequestAttributes;

public class AuthorizationContextUtil {

  /**
   * Generated once per class load, so the attribute name is not a fixed constant and is reached
   * through these methods.
   */
  private static final String RANDOM_KEY = UUID.randomUUID().toString();

  public static AuthorizationContext get(ServletRequest request) {
    return (AuthorizationContext) request.getAttribute(RANDOM_KEY);
  }

  public static AuthorizationContext get(RequestAttributes requestAttributes) {
    return (AuthorizationContext) requestAttributes.getAttribute(RANDOM_KEY, RequestAttributes.SCOPE_REQUEST);
  }

  public static void put(ServletRequest request, AuthorizationContext authorizationContext) {
    request.setAttribute(RANDOM_KEY, authorizationContext);
  }

  public static void put(RequestAttributes requestAttributes, AuthorizationContext authorizationContext) {
    requestAttributes.setAttribute(RANDOM_KEY, authorizationContext, RequestAttributes.SCOPE_REQUEST);
  }

  private AuthorizationContextUtil() {
  }
}
