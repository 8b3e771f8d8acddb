package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import jakarta.validation.constraints.NotNull;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.Nullable;

@UtilityClass
@Slf4j
public final class Authorization {

    /**
     * A non-owner-dynamic grant wins at once. Owner-dynamic grants need
     * targetResourceOwnerIdentityId, which is called at most once and only when such grants exist.
     */
    public static boolean isAuthorized(
            @NotNull final UUID identityId,
            @NotNull final AuthorizationSet authorizationSet,
            @NotNull final String domain,
            @NotNull final String resourceType,
            @NotNull final String action,
            @NotNull final ResourceIdPath targetPath,
            @Nullable final Supplier<UUID> targetResourceOwnerIdentityId
    ) {
        log.trace("Checking identity {}'s authorization for '{}' '{}' permission on resource path {} {} owner identity id support.",
                  identityId, action, resourceType, targetPath, (targetResourceOwnerIdentityId==null)?"without":"with");
        /*
         * Pull the grants from the client authorization set that govern the 'action' on the target resource.
         */
        final PathSet authorizingGrantPaths = getAuthorizingGrantPathSet(authorizationSet, domain, resourceType, action, targetPath);
        log.trace("The identity {} has the following grants for '{}' '{}' on target path {}: {}", identityId, action, resourceType, targetPath, authorizingGrantPaths);
        /*
         * If we find a single non-dynamic grant that is governing this action over the target resource then we will grant
         * the requester's permission to perform the action.
         */
        if (! authorizingGrantPaths.getNonOwnerDynamicPaths().isEmpty()) {
            log.trace("Authorization GRANTED;  The identity {} has '{}' '{}' over the target path {}, via the grants: {}", identityId, action, resourceType, targetPath, authorizingGrantPaths.getNonOwnerDynamicPrivilegeSources());
            return true;
        }
        /*
         * See if the client has any authorizing grants but only those that are owner-dynamic.
         */
        final Set<ResourceIdPath> ownerDynamicPaths = authorizingGrantPaths.getOwnerDynamicPaths();
        // Reached only when every authorizing grant is owner-dynamic, or there are none.
        if (! ownerDynamicPaths.isEmpty()) {
            /*
             * If the code calling us did not provide a function for getting at the owner identity id then owner-dynamic
             * authorizations can not be applied.
             */
            if( targetResourceOwnerIdentityId == null ) {
                log.trace("Authorization DENIED.  While the client has owner-dynamic grants for '{}' '{}' with path {}, the code making the authorization check did not provide a Supplier<R> that can resolve the owner id off of a resource.  As a result, owner-dynamic grants can not be applied.  The ignored owner-dynamic path set is: {}", action, resourceType, targetPath, ownerDynamicPaths);
                return false;
            }
            /*
             * Pull the owner's identity id that governs the target resource.
             */
            final UUID targetResourceOwnerIdentityIdValue = targetResourceOwnerIdentityId.get();
            /*
             * Pull the ResourceType and ResourceAction entities out of the AuthorizationSet so that we can do more
             * detailed security checks if necessary.
             */
            final ResourceType actionResourceType = authorizationSet.getResourceType(AuthorizationSet.getResourceTypeKey(domain, resourceType));
            final ResourceAction resourceAction = authorizationSet.getAction(AuthorizationSet.getActionKey(domain, resourceType, action));
            /*
             * Check each of the 'owner-dynamic' grant paths to see if the requester meets security requirements.
             */
            for( ResourceIdPath ownerIdentityGrantPath : ownerDynamicPaths ) {
                final boolean authorized = isOwnerIdentityAuthorized(identityId, ownerIdentityGrantPath, resourceAction, actionResourceType, targetResourceOwnerIdentityIdValue);
                if( authorized ) {
                    log.trace("Authorization GRANTED;  The identity {} has '{}' '{}' over the target path {}, via an owner-dynamic grant to the path {}", identityId, action, resourceType, targetPath, ownerIdentityGrantPath);
                    return true;
                }
            }
        }

        log.trace("Authorization DENIED.  The client has no grants for '{}' '{}' with path {} in their authorization set: {}", action, resourceType, targetPath, authorizationSet);
        return false;
    }

    /**
     * Example: resource type depth 3 and a grant ending at a type of depth 1 give deltaDepth 2, so
     * the owner check applies. Equal depths give 0 and authorize.
     */
    public static boolean isOwnerIdentityAuthorized(
            final UUID identityId,
            final ResourceIdPath ownerIdentityGrantPath,
            final ResourceAction action,
            final ResourceType resourceType,
            final UUID ownerIdentityIdOfTargetResource
    ) {
        /*
         * A grant whose last path element is not shallower than the resource type authorizes without an owner check.
         */
        final int deltaDepth = resourceType.getDepth() - ownerIdentityGrantPath.getLastPathElement().getResourceType().getDepth();
        if( deltaDepth <= 0 ) {
            return true;
        }
        // Create actions, meaning the code "create" or one starting with "create-", skip the owner
        // comparison.
        if ( action.getCode().equals("create") || action.getCode().startsWith("create-") ) {
            return true;
        } else {
            /*
             * The requester and the owner identity must match for an authorization to be granted.
             */
            return identityId.equals(ownerIdentityIdOfTargetResource);
        }
    }

    /**
     * Narrows the set's paths for domain, type and action to those subsetIncludes reports for
     * targetPath. The result is empty, not null, when nothing matches.
     */
    public static PathSet getAuthorizingGrantPathSet(
            @NotNull final AuthorizationSet authorizationSet,
            @NotNull final String domain,
            @NotNull final String resourceType,
            @NotNull final String action,
            @NotNull final ResourceIdPath targetPath
    ) {
        log.trace("Reducing the clients full authorization set to the grant paths for action '{}' on '{}'.  Clients full authorization set: {}", action, resourceType, authorizationSet);
        final PathSet grantPaths = authorizationSet.getAuthorizedGrantPaths(domain, resourceType, action);
        log.trace("Subsetting the grant path set to those that prefix the target path {}.  Reduced grant path set being subsetted: {}", targetPath, grantPaths);
        return grantPaths.subsetIncludes(targetPath);
    }

}
