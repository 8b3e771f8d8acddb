/*
 * Manages access policies, each pairing one resource id with one action id, plus the link rows
 * that grant a policy to roles (RolePolicies) or to identities (IdentityPolicies). All three
 * repositories are built from the same DataSource. Searches read the policy table and turn role
 * and identity filters into subqueries over the link tables. Grant and revoke touch only link
 * rows, while deletion clears both link tables before removing the policy itself.
 */
package io.taltenor.auth.domain.policy;

import io.taltenor.auth.domain.action.Action;
import io.taltenor.auth.domain.resource.Resource;
import io.taltenor.auth.domain.role.RolePolicies;
import io.taltenor.common.util.jdbc.CommonBeanRepository;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.Set;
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
public class PolicyService {
    private final CommonBeanRepository<Policy, UUID> policyRepository;
    private final CommonBeanRepository<RolePolicies, UUID> rolePolicyRepository;
    private final CommonBeanRepository<IdentityPolicies, UUID> identityPolicyRepository;

    @Autowired
    public PolicyService(DataSource dataSource) {
        // The repository constructors may throw checked exceptions. Wrapping them in
        // IllegalStateException lets the final fields be assigned here and makes bean creation
        // fail at startup instead of leaving a half-built service.
        try {
            policyRepository = new CommonBeanRepository<>(dataSource, Policy.class);
            rolePolicyRepository = new CommonBeanRepository<>(dataSource, RolePolicies.class);
            identityPolicyRepository = new CommonBeanRepository<>(dataSource, IdentityPolicies.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to init repository.", e);
        }
    }

    /**
     * Builds one filter from every argument. roleId and identityId become subqueries: roleId R
     * yields id in (select policyId from RolePolicies where roleId = R). A null roleId or
     * identityId passes null for that entry instead of a subquery. The key "id" appears twice, one
     * entry per link table.
     */
    public Page<Policy> findPolicies(@Nullable final Set<UUID> resourceIdIn,
                                     @Nullable final Set<UUID> actionIdIn,
                                     @Nullable final String descriptionLike,
                                     @Nullable final UUID roleId,
                                     @Nullable final UUID identityId,
                                     @Nullable Pageable pageable) {
        return policyRepository.find(
                all("resourceId", resourceIdIn,
                        "actionId", actionIdIn,
                        "description", like(descriptionLike),
                        "id", roleId == null ? null : in(select("policyId").from("RolePolicies").where(column("roleId", roleId))),
                        "id", identityId == null ? null : in(select("policyId").from("IdentityPolicies").where(column("identityId", identityId)))
                ), pageable);
    }

    public Optional<Policy> getPolicy(@NotNull final UUID id) {
        return policyRepository.getById(id);
    }

    public Optional<Policy> getPolicy(@NotNull final UUID resourceId, @NotNull final UUID actionId) {
        return policyRepository.getBy(all("resourceId", resourceId, "actionId", actionId));
    }

    /**
     * Stores only the resource and action ids under a fresh random id. No existing-pair check is
     * made here, so callers wanting one policy per pair can consult getPolicy(resourceId,
     * actionId) first.
     */
    public Policy createPolicy(@NotNull final Resource resource, @NotNull final Action action, @NotNull final String description) {
        return policyRepository.create(
                "id", UUID.randomUUID(),
                "resourceId", resource.getId(),
                "actionId", action.getId(),
                "description", description
        );
    }

    @Transactional
    public void deletePolicy(@NotNull final Policy policy) {
        rolePolicyRepository.delete(column("policyId", policy.getId()));
        identityPolicyRepository.delete(column("policyId", policy.getId()));
        policyRepository.delete(policy);
    }

    /**
     * Each call inserts a new link row with a random id. The code does not check whether the
     * identity already holds the policy.
     */
    public IdentityPolicies grantPolicyToIdentity(@NotNull final Policy policy, @NotNull final UUID identityId) {
        return identityPolicyRepository.create(
                "id", UUID.randomUUID(),
                "identityId", identityId,
                "policyId", policy.getId()
        );
    }

    public RolePolicies grantPolicyToRole(@NotNull final Policy policy, @NotNull final UUID roleId) {
        return rolePolicyRepository.create(
                "id", UUID.randomUUID(),
                "roleId", roleId,
                "policyId", policy.getId()
        );
    }

    /**
     * Removes the link rows that match both the identity and the policy; the policy row itself
     * stays.
     */
    public void revokePolicyFromIdentity(@NotNull final Policy policy, @NotNull final UUID identityId) {
        identityPolicyRepository.delete(
                all("identityId", identityId, "policyId", policy.getId()));
    }

    public void revokePolicyFromRole(@NotNull final Policy policy, @NotNull final UUID roleId) {
        rolePolicyRepository.delete(
                all("roleId", roleId, "policyId", policy.getId()));
    }
}
