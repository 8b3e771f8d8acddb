/*
 * Keeps records that assign a resource action to an identity, and serves them as grants of type
 * IdentityResourceAction. Each record's ResourceIdPath is not a column of the record: it lives in
 * a separate ancestry store keyed by the record id. That path is attached to beans by the operator
 * handed to the repository factory. findGrants narrows records through findIdentityResourceActions
 * and turns each one into a Grant whose privilege map comes from Grant.addPrivilege. Create and
 * delete change both the repository and the ancestry store inside one transaction, so a record and
 * its path are written or removed together.
 */
package io.taltenor.auth.domainv2.identityresourceaction;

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
public class IdentityResourceActionService implements GrantSource {
    
    private final InMemoryMarkDeleteBeanRepository<IdentityResourceAction, UUID> identityResourceActionRepository;
    private final ResourceAncestryService resourceAncestryService;
    private final Function<UUID, Domain> domainResolver;
    private final Function<UUID, ResourceType> resourceTypeResolver;
    private final Function<UUID, ResourceAction> resourceActionResolver;
    
    @Autowired
    public IdentityResourceActionService(ResourceAncestryService.Factory resourceAncestryFactory,
                                         InMemoryMarkDeleteBeanRepository.Factory repoFactory,
                                         Function<UUID, Domain> domainResolver,
                                         Function<UUID, ResourceType> resourceTypeResolver,
                                         Function<UUID, ResourceAction> resourceActionResolver)
            throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException 
    {
        this.domainResolver = domainResolver;
        this.resourceTypeResolver = resourceTypeResolver;
        this.resourceActionResolver = resourceActionResolver;
        // The two strings name the ancestry store for this grant kind and the key that ties each
        // stored path to a record id.
        resourceAncestryService = resourceAncestryFactory.create("IdentityResourceActionResourceAncestry", "identityResourceActionId");
        identityResourceActionRepository = repoFactory.create(IdentityResourceAction.class, 
                (UnaryOperator<Collection<IdentityResourceAction>>)(beans)->{
            // All stored paths are loaded once per call, so each bean in the batch needs only a
            // map lookup.
            Map<UUID, ResourceIdPath> paths = resourceAncestryService.getAll();
            for(IdentityResourceAction bean: beans){
                ResourceIdPath path = paths.get(bean.getId());
                // A record with no stored path gets an empty path in its domain, found through
                // action to resource type to domain id; for example, action X of type T in domain
                // D yields ResourceIdPath.empty(D).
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
    
    @Override
    public GrantType getGrantType() {
        return GrantType.IdentityResourceAction;
    }

    @Override
    public Set<Grant> findGrants(@Nullable Set<UUID> identityIds,
                                 @Nullable Set<UUID> resourceActionIds,
                                 @Nullable ResourceIdPath path,
                                 @Nullable Function<Class<?>, Predicate<?>> getAuthFilter) {
        // A missing filter factory is replaced by one that returns null, which
        // findIdentityResourceActions reads as no auth restriction.
        if (getAuthFilter == null) {
            getAuthFilter = (classType) -> null;
        }
        // The cast is unchecked, so the caller's function must return a Predicate over
        // IdentityResourceAction when given this class.
        Set<IdentityResourceAction> identityResourceActions = findIdentityResourceActions(identityIds, 
                resourceActionIds, path, false,
                (Predicate<IdentityResourceAction>)getAuthFilter.apply(IdentityResourceAction.class));
        Set<Grant> results = new HashSet<>();
        for(IdentityResourceAction identityResourceAction: identityResourceActions) {
            Map<String, Map<String, Map<String, Set<ResourceIdPath>>>> privilege = 
                    Grant.addPrivilege(identityResourceAction.getPath(), identityResourceAction.getResourceActionId(), 
                                       resourceActionResolver, resourceTypeResolver, domainResolver, null);
            // The record id is passed as both the grant id and the source id, and the identity id
            // names who holds the grant.
            results.add(new Grant(getGrantType(), identityResourceAction.getId(), 
                                  identityResourceAction.getId(), identityResourceAction.getIdentityId(),
                                  privilege, identityResourceAction.getCreatedBy(), 
                                  identityResourceAction.getCreatedAt(), 
                                  identityResourceAction.getDeletedAt(), identityResourceAction.getDeletedBy()));
        }
        
        return results;
    }
    
    /**
     * IdentityResourceAction implementation
     */

    public Set<IdentityResourceAction> findIdentityResourceActions(@Nullable UUID identityId,
            @Nullable UUID resourceActionId, @Nullable ResourceIdPath path) {
        // A null id stays null and leaves that field unconstrained, while a non-null id becomes a
        // one-element set.
        return findIdentityResourceActions(identityId == null ? null : Collections.singleton(identityId), 
                resourceActionId == null ? null : Collections.singleton(resourceActionId),
                path, false, null);
    }

    public Set<IdentityResourceAction> findIdentityResourceActions(@Nullable Set<UUID> identityIds,
            @Nullable Set<UUID> resourceActionIds, @Nullable ResourceIdPath path) {
        return findIdentityResourceActions(identityIds, resourceActionIds, path, false, null);
    }

    public Set<IdentityResourceAction> findIdentityResourceActions(@Nullable Set<UUID> identityIds,
            @Nullable Set<UUID> resourceActionIds, @Nullable ResourceIdPath path,
            @Nullable Boolean isDeleted, @Nullable Predicate<IdentityResourceAction> authFilter) {
        // Each non-null criterion is ANDed onto the base filter. A null set matches every record,
        // but an empty set matches none; for example, identityIds {A} with null resourceActionIds
        // returns every record of identity A for any action.
        Predicate<IdentityResourceAction> filter = authFilter == null ? (r) -> true : authFilter;
        if (identityIds != null) {
            filter = filter.and((ira) -> identityIds.contains(ira.getIdentityId()));
        }
        if (resourceActionIds != null) {
            filter = filter.and((ira) -> resourceActionIds.contains(ira.getResourceActionId()));
        }
        if (path != null) {
            // The query path is passed first and the record's path second, so records are matched
            // against the path given by the caller.
            filter = filter.and((ira) -> ResourceIdPath.isIdPrefix(path, ira.getPath()));
        }
        return identityResourceActionRepository.find(filter, isDeleted);
    }

    public Optional<IdentityResourceAction> getIdentityResourceAction(@NotNull UUID id) {
        return identityResourceActionRepository.getById(id);
    }
    
    @Transactional
    public IdentityResourceAction createIdentityResourceAction(@NotNull UUID identityId,
            @NotNull UUID resourceActionId, @NotNull ResourceIdPath path, @NotNull UUID createdBy) {
        // The id is a fresh random UUID, and the path is stored only after the record exists,
        // under the same createdBy.
        IdentityResourceAction identityResourceAction = identityResourceActionRepository.create(
                "id", UUID.randomUUID(), 
                "identityId", identityId, 
                "resourceActionId", resourceActionId, 
                "createdBy", createdBy);
        resourceAncestryService.storePath(identityResourceAction.getId(), path, createdBy);
        // Setting the path on the returned bean spares the caller a reload before using getPath.
        identityResourceAction.setPath(path);
        return identityResourceAction;
    }

    /**
     * Delete a IdentityResourceAction
     */
    @Transactional
    public void deleteIdentityResourceAction(@NotNull IdentityResourceAction identityResourceAction, @NotNull UUID deletedBy) {
        // The ancestry path is removed before the record, and both steps share the transaction so
        // neither is kept if the other fails.
        resourceAncestryService.deletePath(identityResourceAction.getId(), deletedBy);
        this.identityResourceActionRepository.delete(identityResourceAction, deletedBy);
    }
}
