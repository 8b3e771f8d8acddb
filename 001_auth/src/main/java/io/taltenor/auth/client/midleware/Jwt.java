package io.taltenor.auth.client.midleware;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * JWT helpers.
 */
public final class Jwt {

    private Jwt() {
    }

    /**
     * Reads the claims of a token without checking its signature or audience, but refusing a malformed or expired one.
     */
    public static JwtClaims parseJwt(final String token) throws InvalidJwtException {
        return new JwtConsumerBuilder()
                .setSkipSignatureVerification()
                .setSkipDefaultAudienceValidation()
                .build()
                .processToClaims(token);
    }
}
