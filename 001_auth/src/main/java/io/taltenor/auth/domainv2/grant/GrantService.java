/*
 * Gathers grants from every GrantSource bean, one per GrantType. The constructor indexes the
 * sources by their type. findGrants queries each requested type's source with the same criteria
 * and unions the results.
 */
package io.taltenor.auth.domainv2.grant;

import io.taltenor.auth.clientv2.AuthFilterSupplier;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class GrantService {
    
    private static final Set<GrantType> ALL_GRANT_TYPES = new HashSet<>(Arrays.asList(GrantType.values()));

    private final Map<GrantType, GrantSource> grantSourcesByType;
    private final AuthFilterSupplier authFilterSupplier;

    public GrantService(Set<GrantSource> grantSources, AuthFilterSupplier authFilterSupplier) {
        // With the count equal to the number of GrantType constants, and toMap throwing on a
        // duplicate type, every constant ends up with exactly one source.
        if (grantSources.size() != GrantType.values().length) {
            throw new IllegalStateException("There is a mismatch between the number of declared GrantTypes and the number of GrantSources.  "
                    + "Was an extra instance of a GrantSource created?  Was a GrantSource added without registering its GrantType?");
        }
        this.grantSourcesByType = grantSources.stream().collect(Collectors.toMap(GrantSource::getGrantType, Function.identity()));
        this.authFilterSupplier = authFilterSupplier;
    }

    public Set<Grant> findGrants(
            @Nullable Set<GrantType> grantTypes, 
            @Nullable Set<UUID> identityIds, 
            @Nullable Set<UUID> resourceActionIds,
            @Nullable ResourceIdPath path,
            boolean applyAuthFilter) {
        
        // A null set of types means that every source is queried.
        if (grantTypes == null) {
            grantTypes = ALL_GRANT_TYPES;
        }
        
        // Sources receive a factory that returns a "read" auth filter for each entity class, or
        // null for every class when filtering is off.
        Function<Class<?>, Predicate<?>> getAuthFilter = 
                applyAuthFilter ? (type -> authFilterSupplier.getAuthFilter("read", type)) : type -> null;
        
        Set<Grant> grants = new HashSet<>();
        for (GrantType grantType : grantTypes) {
            GrantSource grantSource = grantSourcesByType.get(grantType);
            // Grant is a @Value class with field-based equality, so identical grants from
            // different sources collapse into one entry.
            grants.addAll(grantSource.findGrants(identityIds, resourceActionIds, path, getAuthFilter));
        }
        
        return grants;
    }
}
