/*
 * Holds one stored ancestry row: a resource and its type, the ancestry it belongs to, and an
 * optional link to its child row.
 */
package io.taltenor.auth.domainv2.ancestry;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Value;

import org.springframework.lang.Nullable;

@Value
public class ResourceAncestryElement {

    @NotNull
    UUID id;
    @NotNull
    UUID ancestryReferenceId;
    @Nullable
    UUID childAncestryId;
    @NotNull
    UUID resourceTypeId;
    @NotNull
    UUID resourceId;
}
