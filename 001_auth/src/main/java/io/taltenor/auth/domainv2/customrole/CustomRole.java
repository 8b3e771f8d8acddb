/*
 * Holds one custom role as an immutable record: Lombok generates getters, equals, hashCode,
 * toString and an all-fields constructor, and @ConstructorProperties names its parameters so JSON
 * can be bound through it. The names must stay in field declaration order, because Lombok orders
 * the parameters that way. Only deletedAt and deletedBy may be null.
 */
package io.taltenor.auth.domainv2.customrole;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.PrivilegeSource;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.lang.Nullable;

/**
 * A named set of CustomRoleActions, each an action at a path, granted to identities by
 * CustomRoleGrants.
 */
@Data
@AuthResourceType
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "name",
    "createdBy",
    "createdAt",
    "updatedAt",
    "deletedAt",
    "deletedBy"
})}))
public class CustomRole implements PrivilegeSource, AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    @NotNull
    private final String name;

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

    // Kept out of JSON; returns CustomRole even for a subclass instance.
    @Override
    @JsonIgnore
    public Class<?> getType() {
        return CustomRole.class;
    }

    // The title service is not consulted; the title is the stored name.
    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        return getName();
    }
}
