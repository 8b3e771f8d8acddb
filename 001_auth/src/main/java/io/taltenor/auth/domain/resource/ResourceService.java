/*
 * Manages resources whose names are colon-separated atoms, where an atom that parses as a
 * 36-character UUID marks a concrete resource. Names without such atoms are templates. Creating a
 * template also stores an audience row. Creating a concrete resource requires the matching
 * template to exist and records its id. Both creation paths derive the template form through
 * getAsResourceTemplateName and branch on whether the name equals it.
 */
package io.taltenor.auth.domain.resource;

import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.column;
import static io.taltenor.common.util.jdbc.sql.Operators.like;

@Service
public class ResourceService {
    private final CommonBeanRepository<Resource, UUID> resourceRepository;
    private final CommonBeanRepository<ResourceByAudience, UUID> audienceRepository;

    @Autowired
    public ResourceService(DataSource dataSource) {
        try {
            resourceRepository = new CommonBeanRepository<>(dataSource, Resource.class);
            // The audience repository is built from ResourceByAudience's constructor metadata and
            // row mapper, with "resourceId" passed to OrmMetadata.fromConstructor. Its rows carry
            // only resourceId and audience, with no generated id.
            audienceRepository = new CommonBeanRepository<>(dataSource, OrmMetadata.fromConstructor(ResourceByAudience.class, "resourceId"),
                    BeanConstructorRowMapper.from(ResourceByAudience.class));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to init repository.", e);
        }
    }

    public Page<Resource> findResources(@Nullable final String nameLike,
                                        @Nullable final String descriptionLike,
                                        @Nullable Pageable pageable) {
        return resourceRepository.find(
                all("name", like(nameLike),
                        "description", like(descriptionLike)
                ), pageable);
    }

    public Optional<Resource> getResource(@NotNull final UUID id) {
        return resourceRepository.getById(id);
    }

    public Optional<Resource> getResource(@NotNull final String name) {
        return resourceRepository.getBy(column("name", name));
    }

    /**
     * This creates a concrete resource. Its template must already exist. For example,
     * "io:taltenor:demo:<uuid>" requires "io:taltenor:demo:*" to be present.
     */
    public Resource createResource(@NotNull final String name, @NotNull final String description) {
        final String templateName = getAsResourceTemplateName(name);
        // A name with no UUID atom maps to itself, for example "io:taltenor:demo:*". It is
        // rejected here because templates are made by the three-argument overload.
        if (name.equals(templateName)) {
            throw new IllegalArgumentException(name + " appears to be a resource template name.");
        }

        // For "io:taltenor:demo:<uuid>" the lookup uses the name "io:taltenor:demo:*". The new
        // row's resourceTemplateId ties it to that template.
        final Resource resourceTemplate = getResource(templateName)
                .orElseThrow(() -> new IllegalArgumentException("There is no resource template for resources named: " + name));
        return resourceRepository.create(
                "id", UUID.randomUUID(),
                "name", name,
                "description", description,
                "resourceTemplateId", resourceTemplate.getId()
        );
    }

    @Transactional
    public Resource createResource(@NotNull final String name, @NotNull final String description, @NotNull final String audience) {
        final String templateName = getAsResourceTemplateName(name);
        if (!name.equals(templateName)) {
            throw new IllegalArgumentException(name + " does not appear to be a resource template name.");
        }

        // Audiences are only accepted under the "io.taltenor." prefix.
        if (!audience.startsWith("io.taltenor.")) {
            throw new IllegalArgumentException(audience + " is an invalid audience.");
        }
        final Resource resource = resourceRepository.create(
                "id", UUID.randomUUID(),
                "name", name,
                "description", description,
                "resourceTemplateId", null);
        audienceRepository.create("resourceId", resource.getId(), "audience", audience);
        return resource;
    }

    /**
     * For a resource with IDs, return the name of the resource template.
     * For example, "io:taltenor:demo:f45ea72e-4e3d-42d6-b435-8be5ad5608dc" returns "io:taltenor:demo:*"
     */
    private String getAsResourceTemplateName(@NotNull final String name) {
        final StringBuilder templateName = new StringBuilder(name.length());
        // Each atom is appended with a trailing colon, and a UUID atom is appended as "*". For
        // example, "a:f45ea72e-4e3d-42d6-b435-8be5ad5608dc" gives "a:*:" before the last colon is
        // trimmed. String.split drops trailing empty atoms, so "a:b:" comes back as "a:b".
        for (final String atom : name.split(":")) {
            // Only 36-character atoms are tried as UUIDs. An atom of that length that fails to
            // parse falls through to the append below and is kept as written.
            if (atom.length() == 36) {
                try {
                    UUID.fromString(atom);
                    templateName.append("*").append(':');
                    continue;
                } catch (IllegalArgumentException ignored) {}
            }
            templateName.append(atom).append(':');
        }
        return templateName.deleteCharAt(templateName.length()-1).toString();
    }

    /**
     * Deletes the resource row alone through the repository's entity delete.
     */
    public void deleteResource(@NotNull final Resource resource) {
        resourceRepository.delete(resource);
    }
}
