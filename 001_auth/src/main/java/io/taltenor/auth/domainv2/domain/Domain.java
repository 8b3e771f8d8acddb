/*
 * Holds one domain record as an immutable value built through an all-fields constructor whose
 * parameter names, listed in field order, let JSON bind to it. Its title is its name, so the title
 * service passed in is unused.
 */
package io.taltenor.auth.domainv2.domain;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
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
 * A Domain groups the resource types of one service, for example "io.taltenor.network". Its code
 * is the first part of a ResourceIdPath's string form.
 */
@Data
@AuthResourceType
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "name",
    "code",
    "createdBy",
    "createdAt",
    "updatedAt"
})}))
public final class Domain implements AuthTitledResource {

    // The domain's own id, which @Relation without arguments marks as such.
    @NotNull
    @Relation
    private final UUID id;

    @NotNull
    private final String name;

    // Between 1 and 64 characters; the constraint is checked only where Bean Validation runs.
    @NotNull
    @Size(min = 1, max = 64)
    private final String code;

    @NotNull
    private final UUID createdBy;

    @NotNull
    private final Instant createdAt;

    @NotNull
    private final Instant updatedAt;

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        return getName();
    }
}
