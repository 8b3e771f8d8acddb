/*
 * Records one direct grant of a resource action to an identity as an immutable value, with a path
 * that code in this package sets after construction. Only final fields go through the constructor,
 * so the eight names in @ConstructorProperties track them in declaration order and path stays
 * outside. The title combines the resolved action title, the path's own title and the identity's
 * raw id.
 */
package io.taltenor.auth.domainv2.identityresourceaction;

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
 * Grants one identity one resource action at a path.
 */
@Data
@AuthResourceType
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "identityId",
    "resourceActionId",
    "createdBy",
    "createdAt",
    "updatedAt",
    "deletedAt",
    "deletedBy"
})}))
public class IdentityResourceAction implements PrivilegeSource, AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    // Carries no @Relation, so the title shows the raw UUID rather than a looked-up title.
    @NotNull
    private final UUID identityId;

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

    // Kept out of JSON; always IdentityResourceAction, even for a subclass.
    @Override
    @JsonIgnore
    public Class<?> getType() {
        return IdentityResourceAction.class;
    }

    /**
     * For example "Grant Network read on Network 3f2a... to identity 9c1b...".
     */
    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        // Resolves the action title through the service and lets the path render its own title
        // with the same service.
        return "Grant " + titleService.getTitle(ResourceAction.class, getResourceActionId()) + " on "
                + getPath().computeTitle(titleService) + " to identity " + getIdentityId();
    }
}
