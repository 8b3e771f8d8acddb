package io.taltenor.auth.client.annotation;

/**
 * Client application code must provide an implementation that resolves the action based on the verb and resource Class.
 */
@FunctionalInterface
public interface ResourceActionResolver {
  /**
   * Receives the verb as an enum name such as "GET". The returned action must contain ':' because
   * callers split on it.
   */
  String getAction(String verb, Class<?> resourceType);

  enum StandardActionVerb {
    GET, CREATE, UPDATE, DELETE
  }
}
