/*
 * Represents an ordered, read-only path of resources from root to leaf, where each element pairs a
 * ResourceType with a resource id and the path's domain comes from the leaf's type. EmptyPath
 * stands for a path with no elements and holds its own domain id instead. Builder starts at the
 * leaf and prepends parents, checking each one against the type hierarchy. The comparison methods
 * test prefix and containment between paths. JSON output is the element list itself, and input
 * goes through the ResourceIdPathConverter deserializer.
 */
package io.taltenor.auth.domainv2.ancestry;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.titled.AuthResourceTitleService;
import io.taltenor.auth.domainv2.titled.AuthTitledResource;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@JsonDeserialize(using= ResourceIdPathConverter.ResourceIdPathJsonDeserialize.class)

public class ResourceIdPath implements AuthTitledResource {
    
    /**
     * Represents a path with no elements whose domain id is held directly. The id can be set once,
     * at construction or later through setDomainId, and a second set throws.
     */
    public static class EmptyPath extends ResourceIdPath {
        
        private EmptyPath() {
            super(Collections.emptyList());
        }

        private EmptyPath(UUID domainId) {
            super(Collections.emptyList());
            setDomainId(domainId);
        }    
        private UUID domainId = null;

        @Override
        public Element getLastPathElement() {
            return null;
        }

        @Override
        public UUID getDomainId() {
            return domainId;
        }
        
        public void setDomainId(UUID domainId) {
            if (this.domainId != null) {
                throw new IllegalStateException("The domain id has already been set!");
            }
            this.domainId = domainId;
        }
    }
    
    public static EmptyPath empty() {
        return new EmptyPath();
    }
    
    public static ResourceIdPath empty(UUID domainId) {
        return new EmptyPath(domainId);
    }

    public static Builder to(ResourceType resourceType, UUID resourceId) {
        return new Builder(resourceType, resourceId);
    }

    /**
     * Holds one step of a path; Lombok equality covers both the resource type and the resource id.
     */
    @ToString
    @EqualsAndHashCode
    @Getter
    @AllArgsConstructor
    public static final class Element {
    
        /**
         * Left out of JSON; getResourceTypeId below writes only the type's id.
         */
        @NotNull
        @JsonIgnore
        private final ResourceType resourceType;
        @NotNull
        private final UUID resourceId;

        @JsonProperty
        public UUID getResourceTypeId() {
            return getResourceType().getId();
        }
    }
    
    /**
     * Ordered root first and leaf last; the domain, title, isTo and getLastPathElement all read
     * the last element.
     */
    private final List<Element> path;

    public ResourceIdPath(List<Element> path) {
        // Wrapped as unmodifiable, so callers cannot change the path through getPath.
        this.path = Collections.unmodifiableList(path);
    }
    
    @JsonIgnore
    public int getSize() {
        return path.size();
    }
    
    @JsonIgnore
    public boolean isEmpty() {
        return path.isEmpty();
    }
    
    @JsonValue
    public List<Element> getPath() {
        return Collections.unmodifiableList(path);
    }
    
    public Element getPathElement (int i) {
        return path.get(i);
    }
    
    @JsonIgnore
    public Element getLastPathElement() {
        if (isEmpty()) {
            return null;
        }
        return path.get(path.size() - 1);
    }    

    /**
     * For a non-empty path the domain is the domain of the leaf's type; EmptyPath overrides this
     * with its stored id.
     */
    @JsonIgnore
    public UUID getDomainId() {
        if (isEmpty()) {
            return null;
        }
        return getLastPathElement().getResourceType().getDomainId();
    }
    
    /**
     * Keeps the first size elements from the root, so a three-element path trimmed to 2 keeps root
     * and middle, and a size above the length keeps all. A size of 0 gives an EmptyPath that
     * carries the root type's domain. An empty path returns itself.
     */
    public ResourceIdPath trimToSize(int size) {
        if (isEmpty()) {
            return this;
        }
        if (size == 0) {
            return empty(path.iterator().next().getResourceType().getDomainId());
        }
        return new ResourceIdPath(path.subList(0, Math.min(size, path.size())));
    }
    
    /**
     * An empty path matches only a null type; otherwise the leaf's type must equal the argument.
     */
    public boolean isTo(ResourceType resourceType) {
        if (isEmpty()) {
            return resourceType == null;
        }
        return getLastPathElement().getResourceType().equals(resourceType);
    }
    
    /**
     * True when this path's resource ids prefix otherPath in the same domain. An empty path
     * includes any non-null path, a longer path never includes a shorter one, and only ids are
     * compared, not types.
     */
    public boolean includes(ResourceIdPath otherPath) {
        if (otherPath == null) {
            return false;
        }
        if (isEmpty()) {
            return true;
        }
        if (!getDomainId().equals(otherPath.getDomainId())) {
            return false;
        }
        if (getSize() > otherPath.getSize()) {
            return false;
        }
        for (int i = 0; i < path.size(); i ++) {
            Element thisElement = getPathElement(i);
            Element otherElement = otherPath.getPathElement(i);
            if (!thisElement.getResourceId().equals(otherElement.getResourceId())) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public String computeTitle(AuthResourceTitleService authResourceTitleService) {
        if (isEmpty()) {
            return "All";
        }
        String resourceTypeTitle = getLastPathElement().getResourceType().computeTitle(authResourceTitleService);
        String resourceTitle = getLastPathElement().getResourceId().toString();
        return resourceTypeTitle + " " + resourceTitle;
    }    
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("resource-path:[");
        for (Element element : path) {
            result.append(element.getResourceType().getCode()).append('(').append(element.getResourceId()).append(')').append(" > ");
        }
        if (isEmpty()) {
            result.append("-empty-");
        } else {
            result.delete(result.length() - 3, result.length());
        }
        result.append("]");   
        return result.toString();
    }

    /**
     * Builds the domain code, a colon, then code:id pairs joined by commas, e.g. D:A:id1,B:id2; an
     * empty path gives just D:. The domain must match getDomainId, or IllegalStateException is
     * thrown.
     */
    public String toCanonicalString(Domain domain) {
        if (!domain.getId().equals(getDomainId())) {
            throw new IllegalStateException("Input domain doesn't match with the domain id in the auth resource path");
        }
        StringBuilder result = new StringBuilder();
        result.append(domain.getCode()).append(":");
        for (Element element : path) {
            result.append(element.getResourceType().getCode()).append(':').append(element.getResourceId()).append(',');
        }
        if (!isEmpty()) {
            result.delete(result.length() - 1, result.length());
        }
        return result.toString();
    }
    
    /**
     * Hash and equality both depend only on the element list, so they agree with each other.
     */
    @Override
    public int hashCode() {
        return 17 * path.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof ResourceIdPath && ((ResourceIdPath)obj).getPath().equals(getPath()));
    }

    /**
     * Requires equal domain ids, where two nulls count as equal, then compares types position by
     * position over the shorter length. Types [A, B] against [A, B, C] check indexes 1 and 0 and
     * return true. If either path is empty and the domains match, the result is true.
     */
    public static boolean isTypePrefix (ResourceIdPath thisPath, ResourceIdPath thatPath) {
        if (!Objects.equals(thisPath.getDomainId(), thatPath.getDomainId())) {
            return false;
        }
        
        int index = Math.min(thisPath.getSize(), thatPath.getSize());
        if (index == 0) {
            return true;
        }
        while (--index >= 0) {
            if (!thisPath.getPathElement(index).getResourceType().equals(thatPath.getPathElement(index).getResourceType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same steps as isTypePrefix, but compares resource ids instead of types.
     */
    public static boolean isIdPrefix (ResourceIdPath thisPath, ResourceIdPath thatPath) {
        if (!Objects.equals(thisPath.getDomainId(), thatPath.getDomainId())) {
            return false;
        }
        
        int index = Math.min(thisPath.getSize(), thatPath.getSize());
        if (index == 0) {
            return true;
        }
        while (--index >= 0) {
            if (!thisPath.getPathElement(index).getResourceId().equals(thatPath.getPathElement(index).getResourceId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a path leaf first: to(...) supplies the leaf, and each withParent call prepends one
     * level above the current root.
     */
    public static class Builder {
        private final LinkedList<Element> elements = new LinkedList<>();
        private boolean built = false;
        private Builder(ResourceType resourceType, UUID resourceId) {
            Element leaf = new Element(resourceType, resourceId);
            elements.add(leaf);
        }

        public Builder withParent(ResourceType resourceType, UUID resourceId) {
            if (built) {
                throw new IllegalStateException("Already built");
            }
            Element curRoot = elements.getFirst();
            // The new element's type must be the parent of the current root's type; when the
            // root's type has parent P, only P is accepted.
            if (!curRoot.getResourceType().getParent().equals(resourceType)) {
                throw new IllegalArgumentException(
                        resourceType + "is not the parent type of the builder's current path element resource type: " + curRoot.getResourceType());
            }

            Element newParent = new Element(resourceType, resourceId);
            elements.addFirst(newParent);

            return this;
        }

        /**
         * Marks the builder as built so that later withParent calls throw.
         */
        public ResourceIdPath build() {
            built = true;
            return new ResourceIdPath(elements);
        }
    }
}
