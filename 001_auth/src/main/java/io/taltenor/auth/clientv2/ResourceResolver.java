package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.springframework.lang.Nullable;

/**
 * A Service Layer interface defining calls required to resolve all of the required details for a @AuthXXX annotation.
 */
public interface ResourceResolver {

    /**
     * Returns the domain for the passed in class.
     *
     * @param resourceClass the class to be protected by authorization
     * @return the domain to which the resource belongs
     */
    Domain resolveDomain(@NotNull Class<?> resourceClass);

    /**
     * Returns the resource type for the passed in class.
     *
     * @param resourceClass the class to be protected by authorization
     * @return the resource type of the class
     */
    ResourceType getResourceType(@NotNull Class<?> resourceClass);

    /**
     * Returns the resource action for the passed in action code and resource type.
     *
     * @param action       the action code
     * @param resourceType the resourceType, presumably resolved from a previous call to getResourceType
     * @return the resource action for the passed in action code and resource type.
     */
    ResourceAction getResourceAction(@NotNull String action, @NotNull ResourceType resourceType);

    /**
     * Returns the UUID of the resource identity that owns the specified resource.
     *
     * @param resourceType the resource type
     * @param resourceId   the resource ID
     * @return the UUID of the resource identity that owns the specified resource
     */
    @Nullable
    UUID getOwnerIdentityId(@NotNull ResourceType resourceType, @NotNull UUID resourceId);

    /**
     * Returns the UUID of the resource identity that owns the specified resource, using the passed in context.
     *
     * @param resourceType the resource type
     * @param resourceId   the resource ID
     * @param context      object containing context for determining ownership
     * @return the UUID of the resource identity that owns the specified resource
     */
    @Nullable
    UUID getOwnerIdentityId(@NotNull ResourceType resourceType, @NotNull UUID resourceId, @Nullable Object context);

    /**
     * Returns the ResourceIdPath for the specified resource.
     *
     * @param resourceType the resource type
     * @param resourceId   the resource id
     * @return the identity path for the resource
     */
    ResourceIdPath getResourceIdPath(@NotNull ResourceType resourceType, @NotNull UUID resourceId);

    /**
     * Returns the ResourceIdPath for the specified resource, using the passed in context.
     *
     * @param resourceType the resource type
     * @param resourceId   the resource id
     * @param context      object containing context for determining ownership
     * @return the identity path for the resource
     */
    ResourceIdPath getResourceIdPath(@NotNull ResourceType resourceType, @NotNull UUID resourceId, @Nullable Object context);

}
