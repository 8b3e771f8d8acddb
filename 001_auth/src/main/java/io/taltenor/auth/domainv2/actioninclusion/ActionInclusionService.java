/*
 * Stores and queries action inclusion rules and uses them to work out which resource actions a
 * standard role type receives. Storage is an in-memory mark-delete repository built in the
 * constructor, and lookups filter its contents with predicates. Creation first looks for a live
 * rule with the same action and strategy and returns it instead of adding a second one.
 * getIncluded gathers candidate actions along the role's resource-type tree, then keeps each
 * action whose rule for the role's strategy allows the depth difference between action and role.
 */
package io.taltenor.auth.domainv2.actioninclusion;

import io.taltenor.auth.domainv2.AuthorizationStrategy;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourceaction.ResourceActionService;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.resourcetype.ResourceTypeService;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.common.util.jdbc.InMemoryMarkDeleteBeanRepository;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActionInclusionService {

    private final InMemoryMarkDeleteBeanRepository<ActionInclusion, UUID> actionInclusionRepository;

    private final ResourceActionService resourceActionService;
    private final ResourceTypeService resourceTypeService;

    @Autowired
    public ActionInclusionService(
            ResourceActionService resourceActionService,
            ResourceTypeService resourceTypeService,
            InMemoryMarkDeleteBeanRepository.Factory markDeletedRepoFactory)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {

        this.resourceActionService = resourceActionService;
        this.resourceTypeService = resourceTypeService;

        // The repository is built for this entity class, and the factory call can throw the
        // reflection exceptions the constructor declares.
        this.actionInclusionRepository = markDeletedRepoFactory.create(ActionInclusion.class);
    }

    /**
     * A null argument means no filter on that field; a value is wrapped in a one-element set.
     */
    public Set<ActionInclusion> findActionInclusions(
            @Nullable UUID resourceActionId, @Nullable String authorizationStrategyName) {
        return findActionInclusions(
                resourceActionId == null ? null : Collections.singleton(resourceActionId),
                authorizationStrategyName == null ? null : Collections.singleton(authorizationStrategyName),
                false, null);
    }

    public Set<ActionInclusion> findActionInclusions(
            @Nullable Set<UUID> resourceActionIds,
            @Nullable Set<String> authorizationStrategyNames) {
        return findActionInclusions(
                resourceActionIds, authorizationStrategyNames, false, null);
    }

    /**
     * Builds one predicate by ANDing the optional caller filter with a membership test for each
     * non-null set. A null set skips its test, but an empty set matches nothing. isDeleted goes to
     * the repository unchanged, and both shorter overloads pass false with no caller filter.
     */
    public Set<ActionInclusion> findActionInclusions(
            @Nullable Set<UUID> resourceActionIds,
            @Nullable Set<String> authorizationStrategyNames,
            @Nullable Boolean isDeleted,
            @Nullable Predicate<ActionInclusion> authFilter) {
        Predicate<ActionInclusion> filter = (authFilter == null) ? r -> true : authFilter;

        if (resourceActionIds != null) {filter = filter.and(ai -> resourceActionIds.contains(ai.getResourceActionId()));}

        if (authorizationStrategyNames != null) {
            filter = filter.and(ai -> authorizationStrategyNames.contains(ai.getAuthorizationStrategyName()));
        }

        return actionInclusionRepository.find(filter, isDeleted);
    }

    public Map<UUID, ActionInclusion> getAll() {
        return actionInclusionRepository.getAllAsIdMap();
    }

    public Optional<ActionInclusion> getActionInclusion(@NotNull UUID id) {
        return actionInclusionRepository.getById(id);
    }

    /**
     * Scans every stored rule and returns the first one matching both the action id and the
     * strategy name. If several match, the repository's iteration order decides which one comes
     * back.
     */
    public Optional<ActionInclusion> getActionInclusion(@NotNull UUID resourceActionId, @NotNull String authStrategy) {
        return actionInclusionRepository.getAll().stream()
                .filter(ai -> resourceActionId.equals(ai.getResourceActionId()))
                .filter(ai -> authStrategy.equals(ai.getAuthorizationStrategyName()))
                .findFirst();
    }

    @Transactional
    public ActionInclusion createActionInclusion(
            @NotNull UUID resourceActionId,
            @NotNull AuthorizationStrategy authorizationStrategy,
            boolean includeWhenAbove,
            boolean includeWhenAt,
            boolean includeWhenBelow,
            @NotNull UUID createdBy) {
        // At least one flag must be true, otherwise the rule could never include the action.
        if (!(includeWhenAbove || includeWhenAt || includeWhenBelow)) {
            throw new IllegalArgumentException("An ActionInclusion must specify at least one condition where the action is included.");
        }

        // Ensure there is not already an ActionInclusion for the given action and auth strategy
        Set<ActionInclusion> existingActionInclusions = actionInclusionRepository.selectForUpdate(
                FlatWhere.all(
                        "resourceActionId", resourceActionId,
                        "authorizationStrategyName", authorizationStrategy.getName(),
                        "deletedAt", Operators.isNull()));

        // An existing live rule is returned as it is; the flags passed to this call are not
        // applied to it.
        if (!existingActionInclusions.isEmpty()) {
            return existingActionInclusions.iterator().next();
        } else {
            return actionInclusionRepository.create(
                    "id", UUID.randomUUID(),
                    "resourceActionId", resourceActionId,
                    "authorizationStrategyName", authorizationStrategy.getName(),
                    "includeWhenAbove", includeWhenAbove,
                    "includeWhenAt", includeWhenAt,
                    "includeWhenBelow", includeWhenBelow,
                    "createdBy", createdBy);
        }
    }

    public void deleteActionInclusion(@NotNull ActionInclusion actionInclusion, @NotNull UUID deletedBy) {
        actionInclusionRepository.delete(actionInclusion, deletedBy);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                                Logic
    ///////////////////////////////////////////////////////////////////////////

    @Deprecated
    private boolean isIncluded(ResourceAction action, StandardRoleType roleType) {
        Optional<ActionInclusion> inclusion = getActionInclusion(action.getId(), roleType.getAuthorizationStrategyName());

        if (!inclusion.isPresent()) {
            return false;
        } else {
            ResourceType actionResourceType = getResourceType(action.getResourceTypeId());
            ResourceType roleResourceType = getResourceType(roleType.getResourceTypeId());

            if (!ResourceType.isPrefix(actionResourceType, roleResourceType)) {
                return false;
            } else {
                int deltaDepth = actionResourceType.getDepth() - roleResourceType.getDepth();
                return isIncluded(deltaDepth, inclusion.get());
            }
        }
    }

    /**
     * Maps the signed depth difference (action depth minus role depth) to a flag. For a role at
     * depth 2, an action at depth 3 gives 1 and uses includeWhenBelow. An action at depth 2 uses
     * includeWhenAt, and one at depth 1 gives -1 and uses includeWhenAbove.
     */
    private boolean isIncluded(int deltaDepth, ActionInclusion inclusion) {
        if (deltaDepth > 0) {
            return inclusion.isIncludeWhenBelow();
        } else if (deltaDepth == 0) {
            return inclusion.isIncludeWhenAt();
        } else {
            return inclusion.isIncludeWhenAbove();
        }
    }

    /**
     * Candidates are keyed by action id, so an action reached twice is stored once. The loop below
     * adds actions on ancestor types, then the walk adds those on the role's own type and every
     * descendant.
     */
    public Set<ResourceAction> getIncluded(StandardRoleType roleType) {
        Map<UUID, ResourceAction> potentialActions = new HashMap<>();
        // parent depths
        for (ResourceType parentType = getResourceType(roleType.getResourceTypeId()).getParent(); parentType != null; parentType = parentType.getParent()) {
            // Each ancestor's actions are fetched by its resource type id. The loop stops after
            // the root, whose parent is null.
            resourceActionService.findActions(null, parentType.getId())
                    .forEach(a -> potentialActions.put(a.getId(), a));
        }
        // current and lower
        final class Recursive<I> {
            /**
             * A lambda cannot refer to itself in its own initializer, so this mutable holder lets
             * the consumer below call itself through recursive.func and visit child types depth
             * first.
             */
            I func;
        }
        Recursive<Consumer<ResourceType>> recursive = new Recursive<>();
        recursive.func = (ResourceType rt) -> {
            resourceActionService.findActions(null, rt.getId())
                    .forEach(a -> potentialActions.put(a.getId(), a));
            rt.getChildren().forEach(recursive.func);
        };
        // The walk starts at the role's own type, so this pass supplies the actions with depth
        // differences of zero and above.
        recursive.func.accept(getResourceType(roleType.getResourceTypeId()));

        ResourceType roleResourceType = getResourceType(roleType.getResourceTypeId());

        // Keeps the rules for the role's strategy whose action is a candidate and whose depth
        // difference passes the flag check. Actions on sibling branches are never candidates, so
        // their rules drop out.
        return actionInclusionRepository.getAll().stream()
                .filter(ai -> roleType.getAuthorizationStrategyName().equals(ai.getAuthorizationStrategyName()))
                .filter(ai -> {
                    ResourceAction action = potentialActions.get(ai.getResourceActionId());
                    // Returning false for non-candidates also guarantees that the later
                    // potentialActions::get mapping never yields null.
                    if (action == null) {
                        return false;
                    }
                    ResourceType actionResourceType = getResourceType(action.getResourceTypeId());
                    int deltaDepth = actionResourceType.getDepth() - roleResourceType.getDepth();
                    return isIncluded(deltaDepth, ai);
                })
                .map(ActionInclusion::getResourceActionId)
                .map(potentialActions::get)
                .collect(Collectors.toSet());
    }

    /**
     * A missing resource type is treated as corrupt data and raises IllegalStateException rather
     * than an empty result.
     */
    private ResourceType getResourceType(UUID id) {
        return resourceTypeService.getResourceType(id)
                .orElseThrow(() -> new IllegalStateException("Invalid data; no such resource type with id " + id));
    }
}
