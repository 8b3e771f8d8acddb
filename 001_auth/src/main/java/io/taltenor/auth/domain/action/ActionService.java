/*
 * Reads and creates Action records through one CommonBeanRepository built from the injected
 * DataSource. Lookups go by id, by exact name, or by pattern filters on name and description
 * combined with all(). Creation generates the id itself.
 */
package io.taltenor.auth.domain.action;

import io.taltenor.common.util.jdbc.CommonBeanRepository;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.column;
import static io.taltenor.common.util.jdbc.sql.Operators.like;

@Service
public class ActionService {
    private final CommonBeanRepository<Action, UUID> actionRepository;

    @Autowired
    public ActionService(DataSource dataSource) {
        try {
            // Any failure while building the repository is rethrown as an unchecked
            // IllegalStateException, so the service bean is never created without a repository.
            this.actionRepository = new CommonBeanRepository<>(dataSource, Action.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to init repository.", e);
        }
    }

    public Page<Action> findActions(
            @Nullable String nameLike,
            @Nullable String descriptionLike,
            @Nullable Pageable pageable
    ){
        return actionRepository.find(
                all(
                        "name", like(nameLike),
                        "description", like(descriptionLike)
                ),
                pageable
        );
    }

    public Optional<Action> getAction(@NotNull final UUID actionId){
        return actionRepository.getById(actionId);
    }

    public Optional<Action> getAction(@NotNull final String actionName){
        // Name lookup matches the name column exactly through column(), unlike the like() patterns
        // used in findActions.
        return actionRepository.getBy(column("name", actionName));
    }

    public Action createAction(@NotNull final String name, @NotNull final String description){
        // The id is always a fresh random UUID generated here, not supplied by the caller; name
        // and description are passed as column and value pairs.
        return actionRepository.create(
                "id", UUID.randomUUID(),
                "name", name,
                "description", description
        );
    }
}
