package io.taltenor.auth.domainv2.publicgrant;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.PrivilegeSource;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.lang.Nullable;

/**
 * Grants a resource action at a path to everyone holding it in their token, with no identity
 * named. Anonymous grants are the ones given to callers without an identity.
 */
@Data
@AuthResourceType
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "resourceActionId",
    "anonymous",
    "createdBy",
    "createdAt",
    "updatedAt",
    "deletedAt",
    "deletedBy"
})}))
public class PublicGrant implements PrivilegeSource, AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    @NotNull
    @Relation(name = "resource-action", to = ResourceAction.class)
    private final UUID resourceActionId;

    private final boolean anonymous;

    @NotNull
    private final UUID createdBy;

    @NotNull
    private final Instant createdAt;

    @NotNull
    private final Instant updatedAt;

    @Nullable
    private final Instant deletedAt;

    @Nullable
    private final UUID deletedBy;

    /**
     * Kept apart from the record. Until it is set, the path is empty, which covers the whole
     * domain.
     */
    @NotNull
    @Setter(AccessLevel.PACKAGE)
    private ResourceIdPath path = ResourceIdPath.empty();

    @Override
    @JsonIgnore
    public Class<?> getType() {
        return PublicGrant.class;
    }

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        return "Public grant of " + titleService.getTitle(ResourceAction.class, getResourceActionId()) + " on " + getPath().computeTitle(titleService);
    }
}
