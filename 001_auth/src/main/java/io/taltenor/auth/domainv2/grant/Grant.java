/*
 * Immutable record of one grant, linking an identity to a privilege source of a given GrantType,
 * with its privileges and audit fields. computeTitle asks the title service for the source's title
 * using the class that the GrantType names. The static addPrivilege helper builds the privileges
 * map: it resolves an action to its resource type, then to its domain, and files the path under
 * their codes.
 */
package io.taltenor.auth.domainv2.grant;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.springframework.lang.Nullable;

@Value
@RequiredArgsConstructor
public class Grant implements AuthTitledResource {

    private final GrantType grantType;
    private final UUID grantId;

    private final UUID privilegeSourceId;
    private final UUID identityId;

    /**
     * Nested by domain code, then resource type code, then action code, ending in the set of
     * resource paths where that action is allowed.
     */
    private final Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> privileges;

    @NotNull private final UUID createdBy;
    @NotNull private final Instant createdAt;

    @Nullable private final Instant deletedAt;
    @Nullable private final UUID deletedBy;

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        String privilegeSourceTitle = titleService.getTitle(getGrantType().getPrivilegeSourceClass(), getPrivilegeSourceId());
        // When the source id equals the grant id, the grant is the source itself, so the source's
        // title is used alone.
        if (getPrivilegeSourceId().equals(getGrantId())) {
            return privilegeSourceTitle;
        }
        String identityTitle = getIdentityId().toString();
        return "Grant "+ privilegeSourceTitle + " to identity "+ identityTitle;
    }

    public static Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> addPrivilege(
            ResourceIdPath path, UUID resourceActionId,
            Function<UUID, ResourceAction> resourceActionResolver,
            Function<UUID, ResourceType> resourceTypeResolver,
            Function<UUID, Domain> domainResolver,
            Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> intoPrivileges) {
        
        // A null map is replaced with a new one, so callers must use the returned map rather than
        // the argument.
        if (intoPrivileges == null) {
            intoPrivileges = new HashMap<>();
        }

        // Each resolver must return a non-null object, or the next dereference throws a
        // NullPointerException.
        ResourceAction action = resourceActionResolver.apply(resourceActionId);
        ResourceType type = resourceTypeResolver.apply(action.getResourceTypeId());
        Domain domain = domainResolver.apply(type.getDomainId());
        // Example: action "read" on type "doc" in domain "auth" adds the path to
        // map["auth"]["doc"]["read"]; adding the same path again changes nothing, because it is a
        // set.
        intoPrivileges
                .computeIfAbsent(domain.getCode(), k -> new HashMap<>())
                .computeIfAbsent(type.getCode(), k -> new HashMap<>())
                .computeIfAbsent(action.getCode(), k -> new HashSet<>())
                .add(path);
        
        return intoPrivileges;
    }

}
