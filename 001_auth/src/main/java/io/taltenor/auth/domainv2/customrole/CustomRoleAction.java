/*
 * Links one resource action to a custom role as an immutable record, plus a mutable path that only
 * this package can set. @RequiredArgsConstructor covers the final fields alone, so path is not a
 * constructor parameter, and the eight names in @ConstructorProperties must match those fields in
 * declaration order. The title is built from titles that the service resolves for the action and
 * the role.
 */
package io.taltenor.auth.domainv2.customrole;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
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
 * One action of a CustomRole, at a path.
 */
@Data
@AuthResourceType(parent = CustomRole.class, parentId = "customRoleId")
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "customRoleId",
    "resourceActionId",
    "createdBy",
    "createdAt",
    "updatedAt",
    "deletedAt",
    "deletedBy"
})}))
public class CustomRoleAction implements AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    // The owning role; @AuthResourceType names this field as the parent id.
    @NotNull
    @Relation(name = "custom-role", to = CustomRole.class)
    private final UUID customRoleId;

    @NotNull
    @Relation(name = "resource-action", to = ResourceAction.class)
    private final UUID resourceActionId;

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
    public String computeTitle(AuthResourceTitleService titleService) {
        // Looks up two titles and renders the path, e.g. "Network read on <path title> in
        // Operators" when the role is titled Operators.
        return titleService.getTitle(ResourceAction.class, getResourceActionId()) + " on " + getPath().computeTitle(titleService)
                + " in " + titleService.getTitle(CustomRole.class, getCustomRoleId());
    }
}
