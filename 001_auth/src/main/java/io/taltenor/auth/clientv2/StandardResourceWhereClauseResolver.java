/*
 * Turns a caller's authorized resource id paths into a SQL where clause that limits queries to the
 * permitted rows of one resource type. Each resource type is looked up in a map of table mappings
 * built from the repositories, and the `@AuthResourceType` annotation on each class gives its
 * parent class and parent id column. Each path's leaf id is filed by its depth. Level 0 is matched
 * against the row's id column, level 1 against its parent id column, and deeper levels through
 * nested sub-selects that walk up the ancestor tables. Owner-identity paths go through the same
 * builder, but their clause is also joined with the row's owner column equalling the caller's
 * identity id.
 */
package io.taltenor.auth.clientv2;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.StandardRepository;
import io.taltenor.common.util.jdbc.orm.BeanRelationalMapping;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.ParameterizedSqlBuilder;
import io.taltenor.common.util.jdbc.sql.SqlSelectBuilder;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * {@link ResourceWhereClauseResolver} implementation for resources that are managed by {@link StandardRepository} instances and which
 * are decorated with the AuthResourceType annotation.
 */
@Slf4j
public class StandardResourceWhereClauseResolver
        implements WhereClauseHandlerMethodArgumentResolver.ResourceWhereClauseResolver
{
    /**
     * Resolves both the target resource class and each ancestor class to its resource type.
     */
    private final ResourceResolver resourceResolver;

    /**
     * Keyed by resource type; read only through getMappingByType, which throws for a missing type.
     */
    private final Map<ResourceType, BeanRelationalMapping<?, ?>> beanMappingByResourceType;


    public StandardResourceWhereClauseResolver(
            ResourceResolver resourceResolver,
            Set<StandardRepository<?, ?>> standardRepositories
    ) {
        // Each repository's mapping is keyed by the resource type of its bean class;
        // Collectors.toMap throws IllegalStateException if two repositories resolve to the same
        // resource type.
        this(resourceResolver, standardRepositories.stream()
                .map(StandardRepository::getBeanRelationalMapping)
                .collect(Collectors.toMap(brm -> resourceResolver.getResourceType(brm.getBeanType()), Function.identity())));
    }


    public StandardResourceWhereClauseResolver(
            ResourceResolver resourceResolver,
            Map<ResourceType, BeanRelationalMapping<?, ?>> beanMappingByResourceType
    ) {
        this.resourceResolver = resourceResolver;
        this.beanMappingByResourceType = beanMappingByResourceType;
    }


    @Override
    @NotNull
    public WhereClause getWhereClause(
            @NotNull Class<?> resourceClass,
            @NotNull Set<ResourceIdPath> paths,
            @NotNull UUID ownerIdentityId,
            @NotNull Set<ResourceIdPath> ownerIdentityDynamicPaths
    ) {
        // Callers must rule out the empty case beforehand, because an OR of nothing would not
        // express a clear "no access".
        if (paths.isEmpty() && ownerIdentityDynamicPaths.isEmpty()) {
            throw new IllegalStateException("No permission paths; contrary to method contract!");
        }
        ResourceType resourceType = resourceResolver.getResourceType(resourceClass);
        BeanRelationalMapping<?, ?> resourceMapping = getMappingByType(resourceType);

        WhereClause nonOwnerIdentityWhereClause = null;
        if(!paths.isEmpty()) {
            nonOwnerIdentityWhereClause = getWhereClause(resourceType, resourceMapping, paths);
        }

        WhereClause ownerIdentityWhereClause = null;
        if(!ownerIdentityDynamicPaths.isEmpty()) {
            // Without an owner column, owner-identity grants are only logged and dropped, so
            // access then rests on the regular paths alone.
            if(resourceMapping.getOwnerIdentityIdColumnName() == null) {
                log.debug("IGNORING OWNER-IDENTITY PERMISSIONS!  User identity id {} has owner-identity (ie, Contributor style) permissions for resources of type {}, but that resource is not configured to support an owner identity id.  Specifically, the BeanRelationalMapping for that resource type is returning null from its getOwnerIdentityIdColumnName() method.  Either remove the owner-identity permissions or configure the resource type to support them. ",
                        ownerIdentityId,
                        resourceType
                );
            }
            else {
                ownerIdentityWhereClause = getWhereClause(resourceType, resourceMapping, ownerIdentityDynamicPaths);
            }
        }

        // The regular clause is ORed with the owner clause, and the owner clause is ANDed with
        // owner column = ownerIdentityId, so owner-style grants only match rows owned by that
        // identity.
        WhereClause result = FlatWhere.any("regular auth paths", nonOwnerIdentityWhereClause, "owner-identity auth", (ownerIdentityWhereClause == null)? null : FlatWhere.all(
                resourceMapping.getOwnerIdentityIdColumnName(),
                ownerIdentityId,
                "owner-identity paths", ownerIdentityWhereClause
        ));
        log.trace("Auth Where Clause for resource class = {}, owner identity id = {}, {} non-owner-identity paths and {} owner-identity paths: {}",
                resourceClass,
                ownerIdentityId,
                paths.size(),
                ownerIdentityDynamicPaths.size(),
                result
        );
        return result;
    }


    /**
     * Builds an OR over one id set per ancestry level. For example, ids at levels 0, 1 and 2 give:
     * id in level 0, or parent id in level 1, or parent id in a sub-select of parent rows whose
     * own parent id is in level 2. Requires a non-empty path set.
     */
    @NotNull
    private WhereClause getWhereClause(
            @NotNull ResourceType resourceType,
            @NotNull BeanRelationalMapping<?, ?> resourceMapping,
            @NotNull @NotEmpty Set<ResourceIdPath> paths
    ){
        if(paths.isEmpty()) throw new IllegalStateException("paths should never be empty.");
        List<Set<UUID>> authIdsByLevel = getLeafIdsByLevel(resourceType, paths);
        String idColumnName = resourceMapping.getIdColumnName();

        // Ignore trailing levels that have no authorized ids.
        int logicalLimit = authIdsByLevel.size();
        while(logicalLimit > 0 && authIdsByLevel.get(logicalLimit-1).isEmpty()) logicalLimit--;
        // The annotation on the target class names the parent id column used at every level from 1
        // up.
        AuthResourceType authResourceType = getAuthResourceType(resourceMapping.getBeanType());
        String parentIdColumnName = authResourceType.parentId();
        // Holds column/value pairs for levels 1 and up. The paths are non-empty, so some level has
        // an id and logicalLimit is at least 1, which keeps the array size at zero or more.
        Object[] auth2AndUp = new Object[(logicalLimit - 1) * 2];

        // Level one matches the parent id column directly; a null value is used when no ids exist at that level.
        if (logicalLimit > 1) {
            auth2AndUp[0] = parentIdColumnName;
            auth2AndUp[1] = (authIdsByLevel.get(1).isEmpty()) ? null : authIdsByLevel.get(1);
            if (logicalLimit > 2) {
                // Deeper levels need sub-selects; collect the id, parent id and table names of each ancestor type.
                List<String> idColNames = new ArrayList<>(Collections.nCopies(authIdsByLevel.size(), (String) null));
                List<String> parentIdColNames = new ArrayList<>(Collections.nCopies(authIdsByLevel.size(), (String) null));
                List<String> tableNames = new ArrayList<>(Collections.nCopies(authIdsByLevel.size(), (String) null));
                // Starts at the target's direct parent, so lvl 2 records the parent's table and
                // lvl 3 the grandparent's.
                Class<?> parentClass = authResourceType.parent();
                for (
                    int lvl = 2;
                    lvl < logicalLimit;
                    lvl++// walk up one ancestor type per level
                ) {
                    // At each step the current ancestor must have both a repository mapping and an
                    // @AuthResourceType annotation, or the lookup throws.
                    ResourceType parentType = resourceResolver.getResourceType(parentClass);
                    BeanRelationalMapping<?, ?> parentMapping = getMappingByType(parentType);
                    AuthResourceType parentAuthResourceType = getAuthResourceType(parentClass);
                    idColNames.set(lvl, parentMapping.getIdColumnName());
                    parentIdColNames.set(lvl, parentAuthResourceType.parentId());
                    tableNames.set(lvl, parentMapping.getTableName());
                    parentClass = parentAuthResourceType.parent();
                }
                // Pair i compares the resource's parent id column with a sub-select nested i deep,
                // fed with the ids at level i + 1.
                for (
                    int i = 1;// the first pair has already been filled above
                    i < logicalLimit - 1;
                    i++
                ) {
                    // With logicalLimit 4 the array ends as [parentId, level-1 ids, parentId,
                    // sub-select(2), parentId, sub-select(3)].
                    auth2AndUp[i * 2] = parentIdColumnName;
                    Set<UUID> ids = authIdsByLevel.get(i + 1);
                    if (ids.isEmpty()) {
                        auth2AndUp[i * 2 + 1] = null;// no ids at this level, so no sub-select
                    }
                    else {
                        auth2AndUp[i * 2 + 1] = buildSubSelect(i + 1, idColNames, parentIdColNames, tableNames, ids);
                    }
                }
            }
        }
        // If every level above 0 was trimmed, auth2AndUp is empty and only the id column
        // comparison remains.
        return FlatWhere.any(idColumnName, authIdsByLevel.get(0).isEmpty() ? null : authIdsByLevel.get(0), auth2AndUp);
    }


    /**
     * Returns one set per level, from 0 to the type's depth, and adds only each path's last
     * element, at index size - 1. For example, a path of size 3 puts its third element's id into
     * set 2, which is then matched through a sub-select. A size-0 path would fail here on index
     * -1.
     */
    private List<Set<UUID>> getLeafIdsByLevel(
            @NotNull ResourceType resourceType,
            @NotNull Set<ResourceIdPath> paths
    ) {

        int numLevels = resourceType.getDepth() + 1;
        List<Set<UUID>> authorizedIdsByLevel = new ArrayList<>(numLevels);
        for(int level = 0; level < numLevels; level++) authorizedIdsByLevel.add(new HashSet<>());

        for (ResourceIdPath path : paths) {
            // A path longer than the type's ancestry cannot be mapped onto any level.
            if(path.getSize() > numLevels) {
                throw new IllegalStateException(
                        "Resource type '" + resourceType.getCode() + "' at depth " + resourceType.getDepth() + " but path has size " + path.getSize() + ": " + path
                );
            }
            int pathLeafLevel = path.getSize() - 1;
            authorizedIdsByLevel.get(pathLeafLevel).add(
                path.getPathElement(pathLeafLevel).getResourceId()
            );
        }
        return authorizedIdsByLevel;
    }




    private <B,I> BeanRelationalMapping<B,I> getMappingByType(ResourceType resourceType) {
        // The cast is unchecked; the map stores wildcard mappings, and callers only read column
        // and table names.
        BeanRelationalMapping<B, I> resourceMapping = (BeanRelationalMapping<B, I>) beanMappingByResourceType.get(resourceType);
        if(resourceMapping == null) {
            throw new IllegalStateException(resourceType + " is not persisted via a Spring managed " + StandardRepository.class + " class.  This WhereClause resolver implementation only supports resources that are persisted via a Standard Repository.");
        }
        return  resourceMapping;
    }



    private AuthResourceType getAuthResourceType(Class<?> resourceClass)
    {
        // Spring's findAnnotation also searches superclasses, interfaces and meta-annotations.
        AuthResourceType authResourceType = AnnotationUtils.findAnnotation(resourceClass, AuthResourceType.class);
        if(authResourceType == null) {
            throw new IllegalStateException(resourceClass + " is not annotated with @AuthResourceType.  This WhereClause resolver implementation only supports resources that express their auth configuration via the @AuthResourceType annotation.");
        }
        return authResourceType;
    }


    /**
     * Builds nested selects from level lvlIndex down to 2. For lvlIndex 3 it gives: select parent
     * id from parent table where parent id column in (select grandparent id from grandparent table
     * where its parent id column in ids).
     */
    private ParameterizedSqlBuilder.Select buildSubSelect(
            int lvlIndex,
            List<String> idColNames,
            List<String> parentIdColNames,
            List<String> tableNames,
            Set<UUID> ids
    ){
        SqlSelectBuilder.Window window = SqlSelectBuilder.select(idColNames.get(lvlIndex)).from(tableNames.get(lvlIndex)).where(
                FlatWhere.column(
                        parentIdColNames.get(lvlIndex),
                        ids
                )
        );
        // Each pass wraps the previous select one level closer to the target, stopping at level 2,
        // whose ids are compared with the target's parent id column.
        while(--lvlIndex > 1) {
            window = SqlSelectBuilder.select(idColNames.get(lvlIndex)).from(tableNames.get(lvlIndex)).where(
                    FlatWhere.column(
                        parentIdColNames.get(lvlIndex),
                        window
                    )
            );
        }
        log.trace("buildSubSelect(lvlIndex={}, idColNames={}, parentIdColNames={}, tableNames={}, ids.size()={}) resulted in: {}",
                lvlIndex,
                idColNames,
                parentIdColNames,
                tableNames,
                ids.size(),
                window
        );
        return (ParameterizedSqlBuilder.Select) window;
    }
}
