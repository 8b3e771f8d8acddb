/*
 * Manages roles and two link tables: RolePolicies, connecting roles to policies, and
 * IdentityRoles, connecting identities to roles. The repositories share one DataSource. Searches
 * filter the role table with subqueries over the link tables. Grants and revokes touch only
 * IdentityRoles, and deleting a role clears both link tables before the role row.
 */
package io.taltenor.auth.domain.role;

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
import org.springframework.transaction.annotation.Transactional;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;
import static io.taltenor.common.util.jdbc.sql.FlatWhere.column;
import static io.taltenor.common.util.jdbc.sql.Operators.in;
import static io.taltenor.common.util.jdbc.sql.Operators.like;
import static io.taltenor.common.util.jdbc.sql.SqlSelectBuilder.select;

@Service
public class RoleService {
    private final CommonBeanRepository<Role, UUID> roleRepository;
    private final CommonBeanRepository<RolePolicies, UUID> rolePolicyRepository;
    private final CommonBeanRepository<IdentityRoles, UUID> identityRoleRepository;

    @Autowired
    public RoleService(DataSource dataSource) {
        // Checked exceptions from the repository constructors become IllegalStateException, so
        // bean creation fails at startup.
        try {
            roleRepository = new CommonBeanRepository<>(dataSource, Role.class);
            rolePolicyRepository = new CommonBeanRepository<>(dataSource, RolePolicies.class);
            identityRoleRepository = new CommonBeanRepository<>(dataSource, IdentityRoles.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to init repository.", e);
        }
    }

    /**
     * policyId and identityId become subqueries: policyId P yields id in (select roleId from
     * RolePolicies where policyId = P). A null value passes null for that entry instead. The key
     * "id" is given twice, once per link table.
     */
    public Page<Role> findRoles(@Nullable final String nameLike,
                                @Nullable final String descriptionLike,
                                @Nullable final UUID policyId,
                                @Nullable final UUID identityId,
                                @Nullable Pageable pageable) {
        return roleRepository.find(
                all("name", like(nameLike),
                        "description", like(descriptionLike),
                        "id", policyId == null ? null : in(select("roleId").from("RolePolicies").where(column("policyId", policyId))),
                        "id", identityId == null ? null : in(select("roleId").from("IdentityRoles").where(column("identityId", identityId)))
                ), pageable);
    }

    public Optional<Role> getRole(@NotNull final UUID roleId) {
        return roleRepository.getById(roleId);
    }

    public Optional<Role> getRole(@NotNull final String name) {
        return roleRepository.getBy(column("name", name));
    }

    /**
     * Inserts the role under a fresh random id. No lookup for an existing role with the same name
     * happens here.
     */
    public Role createRole(@NotNull final String name, @NotNull final String description) {
        return roleRepository.create(
                "id", UUID.randomUUID(),
                "name", name,
                "description", description
        );
    }

    @Transactional
    public void deleteRole(@NotNull final Role role) {
        rolePolicyRepository.delete(column("roleId", role.getId()));
        identityRoleRepository.delete(column("roleId", role.getId()));
        roleRepository.delete(role);
    }

    /**
     * Each call inserts a new link row with a random id. No check for an existing grant is made.
     */
    public IdentityRoles grantRoleToIdentity(@NotNull final Role role, @NotNull final UUID identityId) {
        return identityRoleRepository.create(
                "id", UUID.randomUUID(),
                "identityId", identityId,
                "roleId", role.getId()
        );
    }

    /**
     * Removes the IdentityRoles rows that match both ids; the role row is unchanged.
     */
    public void revokeRoleFromIdentity(@NotNull final Role role, @NotNull final UUID identityId) {
        identityRoleRepository.delete(
                all("identityId", identityId, "roleId", role.getId()));
    }
}
