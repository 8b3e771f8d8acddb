package io.taltenor.auth.domainv2.resourcetype;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;
import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.lang.Nullable;

/**
 * A type of resource within a domain. Types form trees: a root type has no parent, and each type
 * holds its child types. Parent and children are left out of equals, hashCode, toString and JSON,
 * because they point at each other.
 */
@Data
@AuthResourceType
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({
    "id",
    "domainId",
    "name",
    "code",
    "parent",
    "children",
    "createdBy",
    "createdAt",
    "updatedAt"
})}))
public final class ResourceType implements AuthTitledResource {

    @NotNull
    @Relation
    private final UUID id;

    @NotNull
    @Relation(name = "domain", to = Domain.class)
    private final UUID domainId;

    @NotNull
    private final String name;

    @NotNull
    @Size(min = 1, max = 64)
    private final String code;

    @Nullable
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private final ResourceType parent;

    @NotNull
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private final Set<ResourceType> children;

    @NotNull
    private final UUID createdBy;

    @NotNull
    private final Instant createdAt;

    @NotNull
    private final Instant updatedAt;

    @Nullable
    public UUID getParentId() {
        return parent == null ? null : parent.getId();
    }

    @JsonIgnore
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * The number of ancestors: 0 for a root type, 1 for its children, and so on.
     */
    @JsonIgnore
    public int getDepth() {
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    @Override
    public String computeTitle(AuthResourceTitleService titleService) {
        return getName();
    }

    /**
     * Links types that have no parent set yet into trees. The map holds the types under their
     * parent's id, the root types under null. Starting from the roots, each child is copied with
     * its parent set and added to that parent's children. Types whose parent is not among the
     * given types are left out. Returns every linked type by id.
     */
    public static Map<UUID, ResourceType> assemble(Map<UUID, List<ResourceType>> resourceTypesByParentId) {
        final Map<UUID, ResourceType> results = new HashMap<>();
        final Deque<ResourceType> parents = new ArrayDeque<>();
        for (ResourceType root : resourceTypesByParentId.getOrDefault(null, Collections.emptyList())) {
            results.put(root.getId(), root);
            parents.add(root);
        }
        while (!parents.isEmpty()) {
            final ResourceType parent = parents.poll();
            for (ResourceType child : resourceTypesByParentId.getOrDefault(parent.getId(), Collections.emptyList())) {
                final ResourceType linked = new ResourceType(child.id, child.domainId, child.name, child.code, parent,
                        child.children, child.createdBy, child.createdAt, child.updatedAt);
                parent.getChildren().add(linked);
                results.put(linked.getId(), linked);
                parents.add(linked);
            }
        }
        return results;
    }
}
