/*
 * Immutable pair of an id and a last-modified value, with Lombok-generated getters, equality and
 * an all-arguments constructor.
 */
package io.taltenor.auth.domainv2;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class GrantReference<G> {

    @NotNull
    private final UUID id;

    @NotNull
    private final long lastModified;
}
