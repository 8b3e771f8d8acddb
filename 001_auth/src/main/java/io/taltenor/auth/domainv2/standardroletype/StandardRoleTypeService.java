/*
 * Looks up, creates and compares standard role types kept in an in-memory repository that the
 * factory builds for StandardRoleType. All find overloads narrow down to the three-argument form.
 * In that form, each null criterion means no restriction and each non-null one is added as an AND
 * condition. getRoleInclusionGroups pairs the repository contents with the actions that
 * ActionInclusionService reports for each role type. From those, it works out which other role
 * types each one fully covers.
 */
package io.taltenor.auth.domainv2.standardroletype;

import io.taltenor.auth.domainv2.AuthorizationStrategy;
import io.taltenor.auth.domainv2.actioninclusion.ActionInclusionService;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.common.util.jdbc.InMemoryBeanRepository;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class StandardRoleTypeService {

    private final ActionInclusionService actionInclusionService;
    private final InMemoryBeanRepository<StandardRoleType, UUID> standardRoleTypeRepository;

    @Autowired
    public StandardRoleTypeService(
        ActionInclusionService actionInclusionService,
        InMemoryBeanRepository.Factory factory
    )
        throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            this.actionInclusionService = actionInclusionService;
            // The reflective exceptions in the constructor signature come from building the
            // repository for this class.
            this.standardRoleTypeRepository = factory.create(StandardRoleType.class);
    }

    public Set<StandardRoleType> findStandardRoleTypes(
        @Nullable UUID resourceTypeId,
        @Nullable String authorizationStrategyName
    ) {
        // Single values are wrapped as singleton sets, but null stays null so it means any value.
        // An empty set would instead match nothing.
        return findStandardRoleTypes(
            resourceTypeId == null ? null : Collections.singleton(resourceTypeId),
            authorizationStrategyName == null ? null : Collections.singleton(authorizationStrategyName),
            null
        );
    }

    public Set<StandardRoleType> findStandardRoleTypes(
        @Nullable Set<UUID> resourceTypeIds,
        @Nullable Set<String> authorizationStrategyNames
    ) {
        return findStandardRoleTypes(resourceTypeIds, authorizationStrategyNames, null);
    }

    public Set<StandardRoleType> findStandardRoleTypes(
        @Nullable Set<UUID> resourceTypeIds,
        @Nullable Set<String> authorizationStrategyNames,
        @Nullable Predicate<StandardRoleType> authFilter
    ) {
        // Starts from the caller's filter or a match-all predicate. Each non-null set then adds a
        // membership test, so an empty set excludes every role type.
        var filter = authFilter == null ?
            ((Predicate<StandardRoleType>)(r -> true)) :
            authFilter;
        if (resourceTypeIds != null) {
            filter = filter.and(srt -> resourceTypeIds.contains(srt.getResourceTypeId()));
        }
        if (authorizationStrategyNames != null) {
            filter = filter.and(srt -> authorizationStrategyNames.contains(srt.getAuthorizationStrategyName()));
        }
        return standardRoleTypeRepository.find(filter);
    }

    public Map<UUID, StandardRoleType> getAll() {
        return standardRoleTypeRepository.getAllAsIdMap();
    }

    public Optional<StandardRoleType> getStandardRoleType(@NotNull UUID id) {
        return standardRoleTypeRepository.getById(id);
    }

    /**
     * This is a linear scan of all role types. If more than one matches the pair, the result is
     * whichever the collection yields first.
     */
    public Optional<StandardRoleType> getStandardRoleType(@NotNull UUID resourceTypeId, @NotNull String authStrategy) {
        return standardRoleTypeRepository.getAll().stream()
            .filter(srt -> resourceTypeId.equals(srt.getResourceTypeId()))
            .filter(srt -> authStrategy.equals(srt.getAuthorizationStrategyName()))
            .findFirst();
    }

    public StandardRoleType createStandardRoleType(
        @NotNull UUID resourceTypeId,
        @NotNull AuthorizationStrategy authorizationStrategy,
        @NotNull UUID createdBy
    ) {
        // The strategy is stored by name only, under a fresh random id.
        return standardRoleTypeRepository.create(
            "id", UUID.randomUUID(),
            "resourceTypeId", resourceTypeId,
            "authorizationStrategyName", authorizationStrategy.getName(),
            "createdBy", createdBy
        );
    }

    public Map<StandardRoleType, Set<StandardRoleType>> getRoleInclusionGroups() {
        var roleTypes = getAll().values();
        // Included actions are fetched once per role type here, so the pairwise loop below repeats
        // no lookups.
        Map<StandardRoleType, Set<ResourceAction>> actionsByRoleType = roleTypes.stream()
            .collect(Collectors.toMap(Function.identity(), actionInclusionService::getIncluded));

        Map<StandardRoleType, Set<StandardRoleType>> results = new HashMap<>();
        for (var roleType1 : roleTypes) {
            var actions1 = actionsByRoleType.get(roleType1);
            Set<StandardRoleType> includedRoles = new HashSet<>();
    
            // A role type with no actions includes nothing.
            if (!actions1.isEmpty()) {
                for (var roleType2 : roleTypes) {
                    // Self is skipped by reference, since every action set contains itself.
                    if (roleType1 == roleType2) {
                        continue;
                    }
    
                    var actions2 = actionsByRoleType.get(roleType2);
                    // Role types with no actions are never listed as included. Otherwise they
                    // would be included by every role type, because any set contains the empty
                    // set.
                    if (actions2.isEmpty()) {
                        continue;
                    }
                    // If A has {read, write} and B has {read}, then A includes B but B does not
                    // include A. Two role types with equal action sets include each other.
                    if (actions1.containsAll(actions2)) {
                        includedRoles.add(roleType2);
                    }
                }
            }
            // Every role type gets an entry, even when its included set is empty.
            results.put(roleType1, includedRoles);
        }
        return results;
    }
}
