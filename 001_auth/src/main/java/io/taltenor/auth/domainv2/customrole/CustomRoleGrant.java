/*
 * Immutable record of one identity being granted one custom role, with audit timestamps and
 * nullable deletion fields; Lombok turns it into a value class with getters and a generated
 * field-name enum. The type annotation places it under CustomRole, linked through customRoleId,
 * and computeTitle builds its display text from the role's title and the raw identity id.
 */
package io.taltenor.auth.domainv2.customrole;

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

/**
 * A CustomRoleGrant grants to an identity a CustomRole
 *
 */
@Value
@AuthResourceType(parent = CustomRole.class, parentId = "customRoleId")
@FieldNameConstants(asEnum = true)
public class CustomRoleGrant implements AuthTitledResource {

    @NotNull
    @Relation
    UUID id;

    /**
     * The Identity to which a CustomRole has been granted
     */
    @NotNull
    UUID identityId;

    /**
     * The CustomRole granted
     */
    @NotNull
    @Relation(name = "custom-role", to = CustomRole.class)
    UUID customRoleId;

    @NotNull
    UUID createdBy;

    @NotNull
    Instant createdAt;

    @NotNull
    Instant updatedAt;

    @Nullable
    Instant deletedAt;

    @Nullable
    UUID deletedBy;

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {

        // The identity is shown as its plain UUID string while the role title comes from the title
        // service, giving text such as "Grant Editors to identity " followed by the id.
        final String identityTitle = getIdentityId().toString();
        final String customRoleTitle = titleService.getTitle(CustomRole.class, getCustomRoleId());

        return "Grant " + customRoleTitle + " to identity " + identityTitle;
    }
}
