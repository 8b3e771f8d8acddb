package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.Authorization;
import io.taltenor.auth.domainv2.AuthorizationSet;
import io.taltenor.auth.domainv2.PathSet;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.entity.EntityUtil;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

/**
 * Supplies authorization filters which support the authorization domain model and Dynamic Paths.
 * <p/>
 * This implementation provides an over-arching filtering mechanism which is independent of querydsl.  It makes
 * the assumption that all resources provide a list of their ancestors such that the a {@link #TRUE} or {@link #FALSE}
 * Predicate need not be consider for that entity type.
 */
@Slf4j
public class AuthFilterSupplier {

    /**
     * These are raw wildcard predicates, so one instance serves any entity type.
     */
    private static final Predicate<?> TRUE = ignored -> true;
    private static final Predicate<?> FALSE = ignored -> false;

    private final ResourceResolver resourceResolver;

    /**
     * Creates a new AuthFilterSupplier which will provide a Predicate to filter only resources for which the acting
     * client is authorized to perform some action.
     *
     * @param resourceResolver the implementation of {@link ResourceResolver} that will be used to find necessary
     *                         domain entities and resolve resource ids paths.
     */
    public AuthFilterSupplier(ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    /**
     * Build a Predicate that will filter client unauthorized requesting client to perform an action (actionCode)
     * against the given target resources.
     *
     * @param actionCode the code of the Resource Action a desired client wishes to performs
     * @param resourceClass the resource Class of requested resources
     *
     * @return a Predicate which will filter only the target resources for which the client is authorized to perform the given action
     */
    public Predicate<?> getAuthFilter(String actionCode, Class<?> resourceClass) {

        // Type and domain are resolved before the context check, so these lookups run even when
        // the request has no context.
        final ResourceType resourceType = resourceResolver.getResourceType(resourceClass);
        final Domain domain = resourceResolver.resolveDomain(resourceClass);
        final AuthorizationContext authorizationContext = AuthorizationContext.getContext();
        // A request without an Authorization header has no context, and the filter then lets
        // nothing through.
        if (authorizationContext == null) {
            return FALSE;
        }

        final AuthorizationSet authorizationSet = authorizationContext.getAuthorizationSet();
        final PathSet pathSet = authorizationSet.getAuthorizedGrantPaths(domain.getCode(), resourceType.getCode(), actionCode);
        if (pathSet.isEmpty()) {
            log.trace("Building an always FALSE authorization Predicate.  The clients authorization context contains no authorized resource paths for this requests action.");
            return FALSE;
        }

        final Set<ResourceIdPath> nonOwnerDynamicPaths = pathSet.getNonOwnerDynamicPaths();
        // An empty non-owner path stands for every resource of the type, so a single always-true
        // predicate replaces the per-entity checks.
        final Optional<ResourceIdPath> superUserPath = nonOwnerDynamicPaths.stream().filter(ResourceIdPath::isEmpty).findAny();
        if (superUserPath.isPresent()) {
            log.trace("Building an always TRUE authorization Predicate.  The clients authorization context contains an empty resource path, meaning it has access to " +
                    "all resources of the target type.");
            return TRUE;
        }

        final Set<ResourceIdPath> ownerIdentityDynamicPaths = pathSet.getOwnerDynamicPaths();
        final ResourceAction action = resourceResolver.getResourceAction(actionCode, resourceType);

        // Each call resolves the entity's ancestry, so the cost grows with the number of entities
        // filtered. Non-owner paths are tried first because they need no owner lookup. The owner
        // identity is fetched only when owner-restricted paths exist, and only grant paths
        // matching the ancestry are checked against it.
        return entity -> {
            // Entities must use UUID ids. Any other id type fails this cast with
            // ClassCastException.
            final UUID entityId = (UUID) EntityUtil.getId(entity);
            final ResourceIdPath ancestry = resourceResolver.getResourceIdPath(resourceType, entityId, entity);

            if (nonOwnerDynamicPaths.stream().anyMatch(grantPath -> ResourceIdPath.isIdPrefix(ancestry, grantPath))) {
                return true;
            }

            if (ownerIdentityDynamicPaths.isEmpty()) {
                return false;
            }

            final UUID ownerIdentityId = resourceResolver.getOwnerIdentityId(resourceType, entityId, entity);
            return ownerIdentityDynamicPaths.stream()
                    .filter(grantPath -> ResourceIdPath.isIdPrefix(ancestry, grantPath))
                    .anyMatch(grantPath -> Authorization.isOwnerIdentityAuthorized(authorizationContext.getIdentityId(), grantPath, action, resourceType, ownerIdentityId));
        };
    }
}
