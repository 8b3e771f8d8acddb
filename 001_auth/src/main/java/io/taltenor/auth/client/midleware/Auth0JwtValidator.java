package io.taltenor.auth.client.midleware;

import com.auth0.jwk.InvalidPublicKeyException;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.JwkProviderBuilder;
import com.auth0.jwk.SigningKeyNotFoundException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.AlgorithmMismatchException;
import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Auth0JwtValidator {

    @Getter
    private final String issuer;

    @Getter
    private final String localAudience;

    private final JwkProvider jwkProvider;

    /**
     * One verifier per kid, built once and reused. Concurrent misses for the same kid may each
     * fetch and build one, and the last put wins. Entries are never removed.
     */
    private final Map<String, JWTVerifier> jwtVerifiersByKeyId = new ConcurrentHashMap<>();

    private final boolean isLogAsError;

    public Auth0JwtValidator(String issuer, String localAudience, boolean isLogAsError){
        this.issuer = issuer;
        this.localAudience = localAudience;
        this.jwkProvider = new JwkProviderBuilder(issuer).build();
        this.isLogAsError = isLogAsError;
    }

    /**
     * Verify the JWT and return the decoded JWT if it's good for our site, as expressed when the instance was
     * constructed.  The JWT must be all of:
     * <ul>
     *     <li>Signed using the RS256 algorithm by a key from the issuer's JSON Web Key Set with the JWT kid header matching the JWKS kid value.</li>
     *     <li>An issuer matching {@link #issuer}</li>
     *     <li>An audience matching {@link #localAudience}</li>
     * </ul>
     *
     * @param rawTokenValue Token to be validated.
     * @return The {@link DecodedJWT} Java API object representing a validated token or <code>null</code> if not valid.
     */
    public DecodedJWT getVerifiedJWT(final String rawTokenValue) {

        //
        // Decode the token from raw value to DecodedJWT.
        //
        String keyId = null;
        // The specific catches must stay above JWTVerificationException, their common supertype,
        // or they become unreachable. keyId is still null in the logs when decoding itself fails.
        try {
            DecodedJWT unverifiedJWT = JWT.decode(rawTokenValue);

            //
            // Extract the key id from the JWT header (kid) used to sign.
            //
            keyId = unverifiedJWT.getKeyId();
            // A kid is required because verifiers are cached by it, and ConcurrentHashMap rejects
            // null keys.
            if (keyId == null) {
                logIssue("JWT did not express a key id (kid) in the header.  Unable to validate JWT.");
                return null;
            }

            //
            // Get JWT Verifier for the key id.
            //
            //      If its cached, re-use, otherwise,
            //      Verify JWT's issuer, algorithm (RS256), signature using cached key or
            //          Get public key from Key provider (which uses JWKS in local cache (except for first or after expiration call)),
            //          Create JWT verifier
            //
            JWTVerifier jwtVerifier = getJwtVerifierForKeyId(keyId);
            // Null means the key lookup or key checks failed, and the reason is already logged.
            if (jwtVerifier == null){
                // result is already containing the proper log statement
                return null;
            }

            //
            // We have a verifier for this key, now use it to verify the unverified
            // token and return it.  If the token is not valid, some kind of
            // JWT Verification Exception will be thrown, but then we'll log
            // it out and ensure we return null.
            //
            log.trace("Using verifier {} for kid {}", jwtVerifier, keyId);
            // This parses the raw token again and checks signature, algorithm, issuer, audience
            // and time claims.
            return jwtVerifier.verify(rawTokenValue);

        } catch (JWTDecodeException e) {
            logJwtIssue(rawTokenValue, keyId, e, "The access token from Auth0 could not be decoded.");
        } catch (AlgorithmMismatchException e) {
            logJwtIssue(rawTokenValue, keyId, e, "The algorithm stated in the JWT Authorization token presented in the access token from Auth0 does not match the algorithm expected by this service.");
        } catch (SignatureVerificationException e) {
            logJwtIssue(rawTokenValue, keyId, e, "The signature of the access token from Auth0 is invalid.");
        } catch (TokenExpiredException e) {
            logJwtIssue(rawTokenValue, keyId, e, "The expiration of the access token from Auth0 has elapsed.");
        } catch (InvalidClaimException e) {
            logJwtIssue(rawTokenValue, keyId, e, "One or more claims of the access token from Auth0 is invalid.");
        } catch (JWTVerificationException e) {
            logJwtIssue(rawTokenValue, keyId, e, "The access token from Auth0 failed verification.");
        }

        //
        // If any of the above exceptions caused a flow of control here, then we've got a bad token.
        //
        return null;
    }

    private JWTVerifier getJwtVerifierForKeyId(final String keyId) {

        //
        // If we have a cached verifier for this key id, return it.
        //
        JWTVerifier jwtVerifier = jwtVerifiersByKeyId.get(keyId);
        if (jwtVerifier != null){
            log.trace("Found a cached JWT Verifier for JWT.kid {}", keyId);
            return jwtVerifier;
        } else {
            log.trace("JWT Verifier cache miss for JWT.kid {}  Retrieving verification key from JWK provider.", keyId);
        }

        //
        // There is no verifier cached for this key, so get the details of the key that
        // can be used to verify this JWT.  This included looking up the key from Auth0
        // by the key id.
        //
        Jwk jwk;
        try {
            jwk = this.jwkProvider.get(keyId);
        } catch (SigningKeyNotFoundException e){
            // SigningKeyNotFoundException must be caught before JwkException, its supertype. SLF4J
            // fills the two placeholders and logs the leftover e as a throwable with its stack
            // trace.
            this.logIssue("The key id {} (from the 'kid' JWT header field) did not match a key id of any known keys listed in the Json Web Key Set (JWKS) obtained from Auth0.  JWK Provider exception message: {}", keyId, e.getMessage(), e);
            return null;
        } catch (JwkException e){
            this.logIssue("Unable to get a Json Wek Key (JWK) from Auth0 for key id {}.  See caused by exception.", keyId, e);
            return null;
        }

        //
        // If for some reason we couldn't find a key, leave.  Note that I can't see how
        // this is possible - if they key couldn't be found, there should have been an exception
        // thrown.
        //
        if ( jwk == null ) {
            this.logIssue("There is no key with the requested key id {}", keyId);
            return null;
        }

        //
        // We got a "key", but is it the right type and structure?
        //
        if (!"sig".equals(jwk.getUsage())) {
            // A JWK with no "use" member is also rejected, since null never equals "sig".
            logIssue("The JWK with jwk.kid = jwt.kid = {} is not a signature key, jwk.use = {} != 'sig' and thus can't be used for JWT Verification.", keyId, jwk.getUsage());
            return null;
        }
        if (!"RSA".equals(jwk.getType())) {
            logIssue("The JWK with jwk.kid = jwt.kid = {} is not an RSA type, jwk.kty = {} != 'RSA' and thus can't be used for JWT Verification.", keyId, jwk.getType());
            return null;
        }

        RSAPublicKey rsaPublicKey;
        try {
            // The cast can still fail if the framework returns a non-RSA key object.
            rsaPublicKey = (RSAPublicKey) jwk.getPublicKey();
        } catch (InvalidPublicKeyException e) {
            logIssue("The JWK with jwk.kid = jwt.kid = {} declared itself as an RSA type, jwk.kty = {} == 'RSA', but the JWK framework could not build an RSA public key for it.  This JWK can't be used for JWT Verification.", keyId, jwk.getType(), e);
            return null;
        } catch (ClassCastException cce) {
            logIssue("The JWK with jwk.kid = jwt.kid = {} declared itself as an RSA type, jwk.kty = {} == 'RSA', but the publicKey instance type, can't be cast to a RSAPublicKey.  This JWK can't be used for JWT Verification.", keyId, jwk.getType(), cce);
            return null;
        }

        //
        // We got a legit key that can be used to verify the token.  Build a JWT verifier to use
        // that key and cache it.
        //
        Algorithm algorithm = Algorithm.RSA256(rsaPublicKey, null);

        // The private key is null, so this algorithm can only verify, never sign. The 60 seconds
        // of leeway apply to the exp, nbf and iat checks.
        jwtVerifier = JWT.require(algorithm)
                .withAudience(this.localAudience)
                .withIssuer(this.issuer)
                // allow time skew between clock in issuer and local datacenter.
                .acceptLeeway(60)
                .build();

        //
        // Cache this verifier for the key and return it.
        //
        jwtVerifiersByKeyId.put(keyId, jwtVerifier);
        return jwtVerifier;
    }

    /**
     * The level is chosen once per instance. A trailing Throwable beyond the placeholders is
     * logged with its stack trace.
     */
    private void logIssue(String format, Object... arguments) {
        if (this.isLogAsError) {
            log.error(format, arguments);
        } else {
            log.info(format, arguments);
        }
    }

    /**
     * Only the exception message is logged, never its stack trace. The raw token appears only at
     * trace level.
     */
    private void logJwtIssue(String rawToken, String keyId, Exception e, String format) {
        Object[] args;
        if (null != e){
            format += "  JWT decode exception message: {}";
            args = new Object[] { e.getMessage() };
        } else {
            args = new Object[0];
        }
        if (this.isLogAsError) {
            log.error(format, args);
        } else {
            log.info(format, args);
        }
        log.trace("JWT verifier details: \n\tExpected Issuer: {}\n\tExpected Audience: {}\n\tToken Key Id: {}\n\tToken:\n{}", issuer, localAudience, keyId, rawToken);
    }
}
