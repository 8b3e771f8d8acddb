/*
 * Immutable record of one rule saying at which relative resource-type depths a resource action is
 * granted to the standard roles of one authorization strategy, with creation and soft-deletion
 * audit data. Lombok's @Value makes the fields private and final and adds the getters that
 * ActionInclusionService reads when it compares an action's depth with a role's.
 */
package io.taltenor.auth.domainv2.actioninclusion;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.Value;

import org.springframework.lang.Nullable;

@AuthResourceType
@Value
public class ActionInclusion implements AuthTitledResource {
    @NotNull
    @Relation
    UUID id;

    @NotNull
    @Relation(name = "resource-action", to = ResourceAction.class)
    UUID resourceActionId;

    @NotNull
    @Size(min = 1, max = 64)
    String authorizationStrategyName;

    /**
     * These flags pick the relative position that includes the action: Above when the action's
     * resource type is shallower than the role's, At for equal depth, Below for deeper. The
     * service refuses to create a rule with all three false.
     */
    boolean includeWhenAbove;
    boolean includeWhenAt;
    boolean includeWhenBelow;

    @NotNull
    UUID createdBy;

    @NotNull
    Instant createdAt;

    @NotNull
    Instant updatedAt;

    /**
     * Both stay null while the rule is live; the service's duplicate check only matches rows whose
     * deletedAt is null.
     */
    @Nullable
    Instant deletedAt;

    @Nullable
    UUID deletedBy;


    @Override
    public String computeTitle(AuthResourceTitleService authResourceTitleService) {
        String actionTitle = authResourceTitleService.getTitle(ResourceAction.class, getResourceActionId());
        // For an action titled "Edit" and strategy "Default" this yields "Inclusion Rules for Edit
        // in Default Standard Roles".
        return "Inclusion Rules for " + actionTitle + " in " + authorizationStrategyName + " Standard Roles";
    }

    /**
     * The names must stay in the same order as the parameters, because they tell bean frameworks
     * which property each argument fills.
     */
    @ConstructorProperties({"id", "resourceActionId", "authorizationStrategyName", "includeWhenAbove", "includeWhenAt", "includeWhenBelow", "createdBy", "createdAt", "updatedAt", "deletedAt", "deletedBy"})
    public ActionInclusion(
            final UUID id,
            final UUID resourceActionId,
            final String authorizationStrategyName,
            final boolean includeWhenAbove,
            final boolean includeWhenAt,
            final boolean includeWhenBelow,
            final UUID createdBy,
            final Instant createdAt,
            final Instant updatedAt,
            @Nullable final Instant deletedAt,
            @Nullable final UUID deletedBy) {
        this.id = id;
        this.resourceActionId = resourceActionId;
        this.authorizationStrategyName = authorizationStrategyName;
        this.includeWhenAbove = includeWhenAbove;
        this.includeWhenAt = includeWhenAt;
        this.includeWhenBelow = includeWhenBelow;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.deletedBy = deletedBy;
    }
}
