/*
 * Spring MVC interceptor that runs before each handler to build the request's AuthorizationContext
 * from the Authorization header and store it for the validators and the argument resolver. A valid
 * JWT yields its subject as the identity plus its policies, a missing header yields an anonymous
 * context, and a header that fails parsing raises AuthenticationFailedException. It never blocks a
 * request by returning false; access is decided later by the constraint validators.
 */
package io.taltenor.auth.client.annotation;

import io.taltenor.auth.client.midleware.AuthExceptionAdvice;
import io.taltenor.auth.client.midleware.Jwt;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jose4j.jwt.JwtClaims;
import org.springframework.http.HttpHeaders;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
public class OperationAuthorizationInterceptor implements HandlerInterceptor {

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    // pre-flight requests are permitted without building an authorization context
    if (CorsUtils.isPreFlightRequest(request)) {
      log.trace("The request apears to be a CORS pre-flight (OPTIONS) request, which are independent of NF authorization.");
      return true;
    }

    // Called for its side effect of storing the context on the request; the returned value is only
    // logged.
    final AuthorizationContext authorizationContext = buildAuthorizationContext(request);
    log.debug("Authorization context: {}", authorizationContext);

    return true;
  }

  private AuthorizationContext buildAuthorizationContext(HttpServletRequest request) {
    UUID identityId = null;
    List<Jwt.Policy> policies = Collections.emptyList();

    if (request.getHeader(HttpHeaders.AUTHORIZATION) != null) {
      try {
        String rawJwt = Jwt.fetchJwtFromRequestHeader();
        JwtClaims jwtClaims = Jwt.parseJwt(rawJwt);
        // Throws if the subject is not a UUID string, which the catch turns into an authentication
        // failure.
        identityId = UUID.fromString(jwtClaims.getSubject());
        policies = Jwt.getPoliciesFromJWT(rawJwt);
        log.trace("Authorization header present and parsed.\n   subject/identityId = {}\n   policies={}\n", identityId, policies);
      } catch (Exception e) {
        log.info("The presented JWT failed validation.  This request will receive a generic 401 response.  JWT validation error message: {}",
                 e.getMessage(), e);
        // Every exception, including a malformed subject, is mapped to this one type, and the
        // error detail stays only in the log.
        throw new AuthExceptionAdvice.AuthenticationFailedException();
      }
    } else {
      // The request falls through to the endpoint with an anonymous context
      log.info("No Authorization header.  Creating an 'anonymous' authorization context.");
    }

    AuthorizationContext authorizationContext = new AuthorizationContext(identityId, policies);
    AuthorizationContextUtil.put(request, authorizationContext);
    return authorizationContext;
  }

}
