/*
 * Keeps public grants, which tie a resource action and an anonymous flag to a resource path but to
 * no identity, and serves them as grants of type PublicGrant. As with other grant sources, a
 * grant's ResourceIdPath is held in a separate ancestry store keyed by its id. The operator given
 * to the repository factory copies those paths onto beans, or an empty path in the action's domain
 * when none is stored. findGrants filters through findPublicGrants and converts each match to a
 * Grant with a null identity. Create and delete update the repository and the ancestry store in
 * one transaction.
 */
package io.taltenor.auth.domainv2.publicgrant;

import io.taltenor.auth.domainv2.ancestry.ResourceAncestryService;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.grant.Grant;
import io.taltenor.auth.domainv2.grant.GrantSource;
import io.taltenor.auth.domainv2.grant.GrantType;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.InMemoryMarkDeleteBeanRepository;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PublicGrantService implements GrantSource {
    private final InMemoryMarkDeleteBeanRepository<PublicGrant, UUID> publicGrantRepository;
    private final ResourceAncestryService resourceAncestryService;
    private final Function<UUID, Domain> domainResolver;
    private final Function<UUID, ResourceType> resourceTypeResolver;
    private final Function<UUID, ResourceAction> resourceActionResolver;
    
    @Autowired
    public PublicGrantService(ResourceAncestryService.Factory resourceAncestryFactory,
                              InMemoryMarkDeleteBeanRepository.Factory repoFactory,
                              Function<UUID, Domain> domainResolver,
                              Function<UUID, ResourceType> resourceTypeResolver,
                              Function<UUID, ResourceAction> resourceActionResolver) 
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException 
    {
        this.domainResolver = domainResolver;
        this.resourceTypeResolver = resourceTypeResolver;
        this.resourceActionResolver = resourceActionResolver;
        // The two strings name this grant kind's ancestry store and the key that links each stored
        // path to a public grant id.
        resourceAncestryService = resourceAncestryFactory.create("PublicGrantResourceAncestry", "publicGrantId");
        publicGrantRepository = repoFactory.create(PublicGrant.class, (UnaryOperator<Collection<PublicGrant>>)(beans)->{
            // Every stored path is fetched once per batch, and each bean then needs only a lookup
            // by id.
            Map<UUID, ResourceIdPath> paths = resourceAncestryService.getAll();
            for(PublicGrant bean: beans){
                ResourceIdPath path = paths.get(bean.getId());
                // Without a stored path, the bean gets an empty path in the domain reached through
                // its action and that action's resource type.
                if (path == null) {
                    ResourceAction action = resourceActionResolver.apply(bean.getResourceActionId());
                    ResourceType resourceType = resourceTypeResolver.apply(action.getResourceTypeId());
                    path = ResourceIdPath.empty(resourceType.getDomainId());
                }
                bean.setPath(path);
            }
            return beans;
        });
    }

    /**
     * Grant implementation
     */

    /**
     * Return the grant type of the grant source
     */
    @Override
    public GrantType getGrantType() {
        return GrantType.PublicGrant;
    }

    @Override
    public Set<Grant> findGrants(@Nullable Set<UUID> identityIds, @Nullable Set<UUID> resourceActionIds,
            @Nullable ResourceIdPath path, @Nullable Function<Class<?>, Predicate<?>> getAuthFilter) 
    {
        if (getAuthFilter == null) {
            // Replaced by a factory that returns null, so findPublicGrants applies no auth
            // restriction.
            getAuthFilter = (classType) -> null;
        }
        // identityIds is not used, since public grants hold for any identity. The null isAnonymous
        // matches both anonymous and non-anonymous grants.
        Set<PublicGrant> publicGrants = findPublicGrants(resourceActionIds, null, path, false,
                (Predicate<PublicGrant>)getAuthFilter.apply(PublicGrant.class));
        Set<Grant> results = new HashSet<>();
        for(PublicGrant publicGrant: publicGrants) {
            Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> privilege = 
                    Grant.addPrivilege(publicGrant.getPath(), publicGrant.getResourceActionId(), 
                                       resourceActionResolver, resourceTypeResolver, domainResolver, null);
            // The grant id doubles as the source id, and the identity is null because a public
            // grant has no holder.
            results.add(new Grant(getGrantType(), publicGrant.getId(), publicGrant.getId(), null, privilege, 
                    publicGrant.getCreatedBy(), publicGrant.getCreatedAt(), 
                    publicGrant.getDeletedAt(), publicGrant.getDeletedBy()));
        }
        return results;
    }

    /**
     * PublicGrant implementation
     */

    /**
     * Get all Public Grants
     */
    public Set<PublicGrant> getAll() {
        return publicGrantRepository.getAll();
    }
    
    public Set<PublicGrant> findPublicGrants(@Nullable UUID resourceActionId, 
                                             @Nullable Boolean isAnonymous, 
                                             @Nullable ResourceIdPath path) {
        // A null action id stays null and leaves that field unconstrained, while a non-null one
        // becomes a singleton set.
        return findPublicGrants(resourceActionId == null ? null : Collections.singleton(resourceActionId),
                isAnonymous, path, false, null);
    }
    
    public Set<PublicGrant> findPublicGrants(@Nullable Set<UUID> resourceActionIds, 
                                             @Nullable Boolean isAnonymous, 
                                             @Nullable ResourceIdPath path) {
        return findPublicGrants(resourceActionIds, isAnonymous, path, false, null);
    }
    
    public Set<PublicGrant> findPublicGrants(@Nullable Set<UUID> resourceActionIds, 
                                             @Nullable Boolean isAnonymous, 
                                             @Nullable ResourceIdPath path, 
                                             @Nullable Boolean isDeleted, 
                                             @Nullable Predicate<PublicGrant> authFilter) {
        // Criteria are ANDed on in turn. A null argument imposes nothing, but an empty
        // resourceActionIds set rejects every grant.
        Predicate<PublicGrant> filter = authFilter == null ? (pg) -> true : authFilter;
        
        if (resourceActionIds != null) {
            filter = filter.and((pg) -> resourceActionIds.contains(pg.getResourceActionId()));
        }
        if (isAnonymous != null) {
            // Comparing the boxed Boolean with equals means TRUE keeps only anonymous grants and
            // FALSE only non-anonymous ones.
            filter = filter.and((pg) -> isAnonymous.equals(pg.isAnonymous()));
        }
        if (path != null) {
            // The caller's path goes first and the grant's path second in the prefix test.
            filter = filter.and((pg) -> ResourceIdPath.isIdPrefix(path, pg.getPath()));
        }
        
        return this.publicGrantRepository.find(filter, isDeleted);
    }
    
    public Optional<PublicGrant> getPublicGrant(@NotNull UUID id) {
        return publicGrantRepository.getById(id);
    }
    
    @Transactional
    public PublicGrant createPublicGrant(@NotNull UUID resourceActionId, boolean isAnonymous, 
                                         @NotNull ResourceIdPath path, @NotNull UUID createdBy) {
        // The id is a random UUID, and the path is written to the ancestry store after creation
        // with the same createdBy.
        PublicGrant publicGrant = publicGrantRepository.create(
                "id", UUID.randomUUID(), 
                "resourceActionId", resourceActionId, 
                "isAnonymous", isAnonymous, 
                "createdBy", createdBy);
        resourceAncestryService.storePath(publicGrant.getId(), path, createdBy);
        // The path is set on the returned bean so the caller can use it without reloading.
        publicGrant.setPath(path);
        return publicGrant;
    }
    
    @Transactional
    public void deletePublicGrant(@NotNull PublicGrant publicGrant, @NotNull UUID deletedBy){
        // The path is deleted before the grant, and both share the transaction so a failure leaves
        // neither half removed.
        resourceAncestryService.deletePath(publicGrant.getId(), deletedBy);
        this.publicGrantRepository.delete(publicGrant, deletedBy);
    }
    
}
