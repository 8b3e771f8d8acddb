package io.taltenor.auth.domainv2.standardrole;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.PrivilegeSource;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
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
 * A StandardRoleType applied at a path, for example the Admin role of one network. It holds the
 * actions the role type includes, granted to identities by StandardRoleGrants.
 */
@Data
@AuthResourceType(parent = StandardRoleType.class, parentId = "standardRoleTypeId")
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "standardRoleTypeId",
    "createdBy",
    "createdAt",
    "updatedAt",
    "deletedAt",
    "deletedBy"
})}))
public class StandardRole implements PrivilegeSource, AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    @NotNull
    @Relation(name = "standard-role-type", to = StandardRoleType.class)
    private final UUID standardRoleTypeId;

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
        return StandardRole.class;
    }

    /**
     * For example "Network Admin of Network 3f2a...".
     */
    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        return titleService.getTitle(StandardRoleType.class, getStandardRoleTypeId()) + " of " + getPath().computeTitle(titleService);
    }
}
