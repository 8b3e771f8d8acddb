package io.taltenor.auth.service.controller;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The auth service's authorization endpoints, as far as their clients use them.
 */
public final class AuthorizationController {

    private AuthorizationController() {
    }

    /**
     * Body of {@code POST /masquerade}: a token for the identity and audience, with extra claims.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MasqueradeRequest {
        private UUID identityId;
        private String audience;
        private Map<String, String> claims;
    }
}
