/*
 * Keeps a process-wide registry of named authorization strategies, each recording whether grants
 * under it are owner-dynamic. The private constructor is the only way to add a strategy; it
 * registers the new instance in the static map and throws on a repeated name. The nested Spring
 * configuration creates the three built-in strategies on demand and exposes each as a qualified
 * bean. getAuthorizationStrategy returns null for a name not yet registered, so
 * AuthorizationSet.isOwnerDynamic depends on these beans having been created first.
 */
package io.taltenor.auth.domainv2;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class AuthorizationStrategy {

    public static final String ADMIN = "Admin";
    public static final String READ_ONLY = "Read-Only";
    public static final String CONTRIBUTOR = "Contributor";

    @Configuration
    public static class AutoConfig {

        @Bean
        @Qualifier("Admin")
        public AuthorizationStrategy adminAuthorizationStrategy() {
            // The strategy is created only when missing, and the method always returns the
            // registry entry, so calling it again yields the same instance instead of a duplicate.
            AuthorizationStrategy strategy = getAuthorizationStrategy(ADMIN);
            if(strategy == null) {
                try {
                    // The new instance is not kept in a local, because the constructor has already
                    // stored it in the map.
                    new AuthorizationStrategy(ADMIN, false);
                } catch (IllegalStateException e) {
                    // Already registered; the lookup below returns it.
                }
            }
            return getAuthorizationStrategy(ADMIN);
        }

        @Bean
        @Qualifier("Read-Only")
        public AuthorizationStrategy readOnlyAuthorizationStrategy() {
            AuthorizationStrategy strategy = getAuthorizationStrategy(READ_ONLY);
            if(strategy == null) {
                try {
                    new AuthorizationStrategy(READ_ONLY, false);
                } catch (IllegalStateException e) {
                    // Already registered; the lookup below returns it.
                }
            }
            return getAuthorizationStrategy(READ_ONLY);
        }

        @Bean
        @Qualifier("Contributor")
        public AuthorizationStrategy contributorAuthorizationStrategy() {
            AuthorizationStrategy strategy = getAuthorizationStrategy(CONTRIBUTOR);
            if(strategy == null) {
                try {
                    // Contributor is the only built-in strategy that is owner-dynamic.
                    new AuthorizationStrategy(CONTRIBUTOR, true);
                } catch (IllegalStateException e) {
                    // Already registered; the lookup below returns it.
                }
            }
            return getAuthorizationStrategy(CONTRIBUTOR);
        }
    }

    private static final Map<String, AuthorizationStrategy> strategies = new HashMap<>();
    @Getter
    private final String name;
    @Getter
    private final boolean isOwnerDynamic;

    public static final AuthorizationStrategy getAuthorizationStrategy(String name) {
        return strategies.get(name);
    }

    private AuthorizationStrategy(String name, boolean isOwnerDynamic) {
        this.name = name;
        this.isOwnerDynamic = isOwnerDynamic;
        // put returns the previous entry, so a non-null result means the name was already taken,
        // and the constructor then throws.
        if( strategies.put(name, this) != null ) {
            throw new IllegalStateException("Duplicate strategies created for: " + name);
        }
    }

}
