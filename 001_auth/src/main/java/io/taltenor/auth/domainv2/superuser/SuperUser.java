/*
 * Holds one super-user grant as an immutable record built through an all-fields constructor whose
 * listed parameter names follow field order for JSON binding. A null domainId widens the grant to
 * all domains, which computeTitle reflects by skipping the domain lookup.
 */
package io.taltenor.auth.domainv2.superuser;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.PrivilegeSource;
import io.taltenor.auth.domainv2.domain.Domain;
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
 * Grants an identity every action of one domain, or of all domains when domainId is null.
 */
@Data
@AuthResourceType
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "identityId",
    "domainId",
    "createdBy",
    "createdAt",
    "updatedAt",
    "deletedAt",
    "deletedBy"
})}))
public class SuperUser implements PrivilegeSource, AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    @NotNull
    private final UUID identityId;

    // Nullable unlike the other ids; null means every domain rather than a missing value.
    @Nullable
    @Relation(name = "domain", to = Domain.class)
    private final UUID domainId;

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

    // Kept out of JSON; returns SuperUser for any instance.
    @Override
    @JsonIgnore
    public Class<?> getType() {
        return SuperUser.class;
    }

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        // With a null domainId this yields "Super user of all domains for identity <uuid>";
        // otherwise the domain's looked-up title takes that place.
        String domainTitle = getDomainId() == null ? "all domains" : titleService.getTitle(Domain.class, getDomainId());
        return "Super user of " + domainTitle + " for identity " + getIdentityId();
    }
}
