/*
 * Assembles authorization claims for identities by running two SQL queries and concatenating their
 * rows. The first reaches policies through the roles an identity holds and those roles' policies.
 * The second reaches policies assigned directly to an identity and leaves roleId null. Both
 * queries share one filter over the aliased output columns, and every row is turned into a Claim
 * by a constructor-based row mapper created once in the constructor.
 */
package io.taltenor.auth.domain.claim;

import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.sql.ParameterizedSql;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import static io.taltenor.common.util.jdbc.sql.FlatWhere.all;
import static io.taltenor.common.util.jdbc.sql.Operators.like;
import static io.taltenor.common.util.jdbc.sql.SqlSelectBuilder.on;

@Slf4j
@Service
public class ClaimService {
    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final RowMapper<Claim> rowMapper;

    @Autowired
    public ClaimService(
            DataSource dataSource
    ) throws IllegalAccessException, NoSuchMethodException {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        // The cast is unchecked; the mapper is built once and reused for both queries.
        this.rowMapper = (RowMapper<Claim>)BeanConstructorRowMapper.from(Claim.class);
    }

    public Page<Claim> findClaims(
            @Nullable Set<UUID> identityIdIn,
            @Nullable Set<UUID> roleIdIn,
            @Nullable Set<UUID> policyIdIn,
            @Nullable String resourceNameLike,
            @Nullable String actionNameLike,
            @Nullable String audience,
            Pageable pageable
    ){
        // The same clause object is applied to both selects, and its filter keys are named after
        // the output aliases: identityId, roleId, policyId, resource, action and audience.
        WhereClause whereClause = all(
                "identityId", identityIdIn,
                "roleId", roleIdIn,
                "policyId", policyIdIn,
                "resource", like(resourceNameLike),
                "action", like(actionNameLike),
                "audience", audience
        );

        ParameterizedSqlBuilder.Select identityRoleSql = SqlSelectBuilder.select(
                "IR.identityId AS identityId",
                "R.id AS roleId",
                "P.id AS policyId",
                "RE.name AS resource",
                "A.name AS action",
                "RA.audience AS audience"
        ).from("IdentityRoles IR")
                .join("Role R", on("IR.roleId", "R.id"))
                .join("RolePolicies RP", on("R.id", "RP.roleId"))
                .join("Policy P", on("RP.policyId", "P.id"))
                .join("Action A", on("P.actionId", "A.id"))
                .join("Resource RE", on("P.resourceId", "RE.id"))
                .leftJoin("ResourceByAudience RA", on("RE.resourceTemplateId", "RA.resourceId"))
                .where(whereClause);

        ParameterizedSql sql = identityRoleSql.build();
        log.trace("get identity roles: sql='{}' with parameters={}",  sql.getSql(), sql.getNamedParameters());

        // The rows are copied into an ArrayList so the second query's rows can be appended,
        // without relying on the list returned by query being mutable.
        List<Claim> results = new ArrayList<>(jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), this.rowMapper));


        ParameterizedSqlBuilder.Select identityPolicySql = SqlSelectBuilder.select(
                "IP.identityId AS identityId",
                "null AS roleId",
                "P.id AS policyId",
                "RE.name AS resource",
                "A.name AS action",
                "RA.audience AS audience"
        ).from("IdentityPolicies IP")
                .join("Policy P", on("IP.policyId", "P.id"))
                .join("Action A", on("P.actionId", "A.id"))
                .join("Resource RE", on("P.resourceId", "RE.id"))
                .leftJoin("ResourceByAudience RA", on("RE.resourceTemplateId", "RA.resourceId"))
                .where(whereClause);

        sql = identityPolicySql.build();
        log.trace("get identity policies: sql='{}' with parameters={}",  sql.getSql(), sql.getNamedParameters());

        // Rows keep query order, with role-derived claims first and then direct ones; a policy
        // reachable both ways yields two claims, since nothing removes duplicates.
        results.addAll(jdbcTemplate.query(sql.getSql(), sql.getNamedParameters(), this.rowMapper));

        // paging is not applied; all matching claims are returned in a single page
        return new PageImpl<>(results);
    }
}
