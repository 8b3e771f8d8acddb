/*
 * Contract for one provider of grants: it reports the GrantType it serves and returns its grants,
 * narrowed by optional identity, action and path criteria and an auth filter factory.
 */
package io.taltenor.auth.domainv2.grant;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.lang.Nullable;

public interface GrantSource {
    GrantType getGrantType();
    Set<Grant> findGrants(
            @Nullable Set<UUID> identityIds, @Nullable Set<UUID> resourceActionIds, @Nullable ResourceIdPath path,
            @Nullable Function<Class<?>, Predicate<?>> authFilterFactory);
}
