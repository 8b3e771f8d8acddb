package io.taltenor.auth.domainv2.resourceaction;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An action that can be performed on resources of one resource type, for example "read". Codes
 * are unique within their resource type only.
 */
@Data
@AuthResourceType
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "resourceTypeId",
    "name",
    "code",
    "createdBy",
    "createdAt",
    "updatedAt"
})}))
public final class ResourceAction implements AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    @NotNull
    @Relation(name = "resource-type", to = ResourceType.class)
    private final UUID resourceTypeId;

    @NotNull
    private final String name;

    @NotNull
    @Size(min = 1, max = 64)
    private final String code;

    @NotNull
    private final UUID createdBy;

    @NotNull
    private final Instant createdAt;

    @NotNull
    private final Instant updatedAt;

    /**
     * The resource type's title, a single space, then the action name, e.g. "Network read".
     */
    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        return titleService.getTitle(ResourceType.class, getResourceTypeId()) + " " + getName();
    }
}
