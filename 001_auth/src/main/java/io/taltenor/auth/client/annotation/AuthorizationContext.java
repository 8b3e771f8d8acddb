/*
 * Immutable per-request record of the caller's identity and granted policies, built by the
 * interceptor; for anonymous requests identityId is null and policies is empty.
 */
package io.taltenor.auth.client.annotation;

import io.taltenor.auth.client.midleware.Jwt;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.UUID;

import lombok.Value;

@Value
public class AuthorizationContext {

  UUID identityId;
  @NotNull
  List<Jwt.Policy> policies;

  @ConstructorProperties({"identityId", "policies"})
  public AuthorizationContext(final UUID identityId,
                              final List<Jwt.Policy> policies) {
    this.identityId = identityId;
    this.policies = policies;
  }

}
