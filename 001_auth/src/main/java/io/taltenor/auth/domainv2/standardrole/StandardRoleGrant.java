/*
 * Immutable record of one standard role granted to one identity, with audit fields, where
 * deletedAt and deletedBy stay null while the grant is active. It is declared as an auth resource
 * whose parent is the StandardRole named by standardRoleId. Its Fields enum constants are used by
 * the service to name fields in queries and inserts.
 */
package io.taltenor.auth.domainv2.standardrole;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.FieldNameConstants;

import org.springframework.lang.Nullable;

@Value
@FieldNameConstants(asEnum = true)
@AuthResourceType(parent = StandardRole.class, parentId = "standardRoleId")
public class StandardRoleGrant implements AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;
    @NotNull
    private final UUID identityId;
    @NotNull
    @Relation(name = "standard-role", to = StandardRole.class)
    private final UUID standardRoleId;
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

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        // The identity is shown as its raw UUID text, while the role title comes from the title
        // service, giving for example "Grant <role title> to identity <uuid>".
        String identityTitle = getIdentityId().toString();
        String standardRoleTitle = titleService.getTitle(StandardRole.class, getStandardRoleId());
        return "Grant " + standardRoleTitle + " to identity " + identityTitle;
    }
}
