/*
 * An immutable role type that pairs a resource type id with an authorization strategy name, plus
 * who created it and when. Each field carries validation constraints, and the all-args constructor
 * exposes its parameter names so the object can be built by property name. Its title comes from
 * the resolved resource type title followed by the strategy name.
 */
package io.taltenor.auth.domainv2.standardroletype;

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

@Data
@AuthResourceType
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "resourceTypeId",
    "authorizationStrategyName",
    "createdBy",
    "createdAt",
    "updatedAt"
})}))
public final class StandardRoleType implements AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    // Each resource type and strategy name pair identifies one role type when looked up by that
    // pair in the service.
    @NotNull
    @Relation(name = "resource-type", to = ResourceType.class)
    private final UUID resourceTypeId;

    @NotNull
    @Size(min = 1, max = 64)
    private final String authorizationStrategyName;

    @NotNull
    private final UUID createdBy;

    @NotNull
    private final Instant createdAt;

    @NotNull
    private final Instant updatedAt;

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        // For a resource type titled "Project" and strategy "Owner", this gives "Project Owner",
        // with a single space between the two.
        return titleService.getTitle(ResourceType.class, getResourceTypeId()) + " " + getAuthorizationStrategyName();
    }
}
