/*
 * Keeps ResourceAction records in an InMemoryBeanRepository built by the injected factory, and
 * serves lookups by id, by code plus resource type, and by sets of codes and types. Two @Bean
 * methods publish a resolver function and a supplier of all actions, so other beans read this same
 * repository through getAction and getAll. Filtered finds build one predicate by ANDing an
 * optional auth filter with membership tests, and a null set adds no test. Creation always goes
 * through createActions, which inserts one record per code with a fresh random UUID.
 */
package io.taltenor.auth.domainv2.resourceaction;

import io.taltenor.common.util.jdbc.InMemoryBeanRepository;
import io.taltenor.common.util.validation.ValidAs;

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
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@DependsOn("flyway")
public class ResourceActionService {
    final private InMemoryBeanRepository<ResourceAction, UUID> actionRepository;

    @Bean
    public Function<UUID,ResourceAction> resourceActionResolver() {
        // Unknown ids give null here rather than an empty Optional, so callers of the resolver
        // must check for null.
        return id -> getAction(id).orElse(null);
    }

    @Bean
    public Supplier<Collection<ResourceAction>> allResourceActions() {
        return () -> getAll().values();
    }

    @Autowired
    public ResourceActionService(InMemoryBeanRepository.Factory factory) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        this.actionRepository = factory.create(ResourceAction.class);
    }

    /**
     * Each single value is wrapped in a singleton set and a null value stays null, meaning no
     * constraint; for example code "read" with a null type matches every action coded "read" of
     * any resource type.
     */
    public Set<ResourceAction> findActions(@Nullable String code, @Nullable UUID resourceTypeId) {
        return findActions(
                code == null ? null : Collections.singleton(code),
                resourceTypeId == null ? null : Collections.singleton(resourceTypeId),
                null
        );
    }

    public Set<ResourceAction> findActions(@Nullable Set<String> codes, @Nullable Set<UUID> resourceTypeIds) {
        return findActions(
                codes,
                resourceTypeIds,
                null
        );
    }

    public Set<ResourceAction> findActions(@Nullable Set<String> codes, @Nullable Set<UUID> resourceTypeIds, @Nullable Predicate<ResourceAction> authFilter) {
        // With no auth filter the chain starts from an always-true predicate so the and() calls
        // below still compose.
        Predicate<ResourceAction> filter = authFilter == null ? r -> true : authFilter;
        if (codes != null) {
            // A non-null but empty set matches nothing, unlike null which skips this test.
            filter = filter.and(a -> codes.contains(a.getCode()));
        }
        if (resourceTypeIds != null) {
            filter = filter.and(a -> resourceTypeIds.contains(a.getResourceTypeId()));
        }
        return actionRepository.find(filter);
            }

    public Map<UUID,ResourceAction> getAll() {
        return actionRepository.getAllAsIdMap();
            }

    public Optional<ResourceAction> getAction(@NotNull UUID id) {
        return actionRepository.getById(id);
            }

    public Optional<ResourceAction> getAction(@NotNull String code, @NotNull UUID resourceTypeId) {
        // Linear scan over every action; if several share the code and type, only the first one
        // the stream yields is returned.
        return actionRepository.getAll().stream()
                .filter(a -> code.equals(a.getCode()))
                .filter(a -> resourceTypeId.equals(a.getResourceTypeId()))
                .findFirst();
            }

    @Transactional
    public ResourceAction createAction(@NotNull UUID resourceTypeId, @NotNull String name, @NotNull @ValidAs(field = "code", on = ResourceAction.class) String code, @NotNull UUID createdBy) {
        // The singleton map has exactly one entry, so the returned set holds exactly the one
        // action just created.
        return createActions(resourceTypeId, Collections.singletonMap(code, name), createdBy).iterator().next();
    }

    @Transactional
    public Set<ResourceAction> createActions(@NotNull UUID resourceTypeId, @NotNull Map<String,String> actionNameByCode, @NotNull UUID createdBy) {
        Set<ResourceAction> results = new HashSet<>();
        // Keys are codes and values are names; an empty map inserts nothing and returns an empty
        // set.
        for (Map.Entry<String,String> entry : actionNameByCode.entrySet()) {
            // The repository takes alternating field names and values.
            results.add(actionRepository.create(new Object[]{
                    "id", UUID.randomUUID(),
                    "resourceTypeId", resourceTypeId,
                    "name", entry.getValue(),
                    "code", entry.getKey(),
                    "createdBy", createdBy
            }));
        }
        return results;
    }
}
