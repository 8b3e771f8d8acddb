package io.taltenor.auth.client.annotation;

import io.taltenor.common.util.entity.EntityUtil;

import org.springframework.lang.Nullable;

/**
 * Client application code must provide an implementation that resolves the resource URN based on the resource Class and entity ID.
 */
public interface ResourceUrnResolver {

  /**
   * Uses the runtime class of the object, not a declared type, together with the id found by
   * EntityUtil.
   */
  default String getResourceUrn(Object resource) {
    return getResourceUrn(resource.getClass(), EntityUtil.getId(resource));
  }

  /**
   * A resource URN for an exact resource
   *
   * @param resourceType The resource type
   * @param id           The entity ID
   * @return A URN suitable for use in authorizing access to a resource
   */
  String getResourceUrn(Class<?> resourceType, Object id);

  /**
   * Used for creation, so id may be null. A null result is accepted or rejected by the validator
   * according to acceptNull().
   */
  String getCreateResourceUrn(Class<?> resourceType, @Nullable Object id);

  /**
   * A resource URN pattern for a class of resources
   *
   * @param resourceType The resource type
   * @return A URN pattern suitable for identifying all resources of a type that is accessible to a JWT subject in a policy
   */
  String getResourceUrnPattern(Class<?> resourceType);
}
