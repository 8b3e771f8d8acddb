/*
 * Stores and rebuilds resource paths as chains of rows in a table chosen by the caller, one row
 * per path element. Rows are grouped by a reference column whose name is also chosen per table.
 * The Spring factory builds one service per table and column pair, and each shares the data
 * source, type resolver and database clock. storePath writes rows leaf first, and getPath and
 * getAll read them back, order them root to leaf through the child links and check each type
 * against its child's parent type. deletePath marks a reference's rows as deleted instead of
 * removing them.
 */
package io.taltenor.auth.domainv2.ancestry;

import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.GeneralDatabaseRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ResourceAncestryService {

    /**
     * Gives row access for ResourceAncestryElement in the configured table; its metadata maps the
     * ancestryReferenceId property onto the column named by referenceColumnName.
     */
    private final CommonBeanRepository<ResourceAncestryElement, UUID> resourceAncestryRepository;
    /**
     * Serves as the filter column in getPath and deletePath and as the key for the reference value
     * when storePath creates rows.
     */
    private final String referenceColumnName;
    /**
     * Turns stored resourceTypeId values back into ResourceType objects when paths are rebuilt.
     */
    private final Function<UUID, ResourceType> resourceTypeResolver;
    private final Supplier<Instant> dbNowTime;

    /**
     * Creates a service bound to one table and reference column; reflective failures during
     * mapping setup reach the caller as checked exceptions.
     */
    public interface Factory {
        ResourceAncestryService create(String table, String referenceColumn)
                throws NoSuchFieldException, IllegalAccessException;
    }

    @Configuration
    public static class SpringConfiguration {

        @Bean
        public ResourceAncestryService.Factory factory(
                DataSource dataSource,
                GeneralDatabaseRepository databaseUtil,
                Function<UUID, ResourceType> resourceTypeResolver) {
            // Each create call returns a new service, reusing the data source, database repository
            // and type resolver injected once into this bean method.
            return new ResourceAncestryService.Factory() {
                @Override
                public ResourceAncestryService create(String table, String referenceColumn)
                        throws NoSuchFieldException, IllegalAccessException {
                    return resourceAncestryService(
                            dataSource, table, referenceColumn, resourceTypeResolver, databaseUtil);
                }
            };
        }

        /**
         * Prototype scope gives a new instance per request, so services for different tables do
         * not share one singleton.
         */
        @Bean
        @Scope("prototype")
        public ResourceAncestryService resourceAncestryService(
                DataSource dataSource,
                String table,
                String referenceColumn,
                Function<UUID, ResourceType> resourceTypeResolver,
                GeneralDatabaseRepository databaseUtil
        ) throws NoSuchFieldException, IllegalAccessException {
            return new ResourceAncestryService(
                    dataSource, table, referenceColumn, resourceTypeResolver, databaseUtil);
        }
    }
    ResourceAncestryService(DataSource dataSource, String table, String referenceColumn,
                            Function<UUID, ResourceType> resourceTypeResolver,
                            GeneralDatabaseRepository generalDatabaseRepository)
            throws NoSuchFieldException, IllegalAccessException {
        this.referenceColumnName = referenceColumn;
        this.resourceTypeResolver = resourceTypeResolver;

        // Maps ResourceAncestryElement constructor properties to columns of the given table, with
        // id as the key; the next line binds ancestryReferenceId to the column named by
        // referenceColumn, so one element class fits tables whose reference columns are named
        // differently.
        var ormMetadata = OrmMetadata.fromConstructor(ResourceAncestryElement.class, "id", table);
        ormMetadata.computePropertyAsFunction("ancestryReferenceId", referenceColumn);
        try {
            this.resourceAncestryRepository = new CommonBeanRepository<>(dataSource,
                    ormMetadata,
                    BeanConstructorRowMapper.from(ResourceAncestryElement.class));
        } catch (Exception e) {
            // Any failure while building the repository is rethrown unchecked, while the
            // reflective exceptions from the metadata setup above keep their declared checked
            // types.
            throw new IllegalStateException("Failed to init repository.",e);
        }

        // The method reference runs on each deletePath call, so each deletion stamp reads the
        // database time at that moment rather than when the service was built.
        this.dbNowTime = generalDatabaseRepository::getDbTime;
    }

    /**
     * Loads every row, groups the rows by reference id and rebuilds one path per group. A
     * reference id with no rows gets no entry, and any malformed group makes the whole call throw
     * IllegalStateException.
     */
    public Map<UUID, ResourceIdPath> getAll () {
        Map<UUID, List<ResourceAncestryElement>> elementsByReferenceId = resourceAncestryRepository.getAll()
                .stream()
                .collect(Collectors.groupingBy(ResourceAncestryElement::getAncestryReferenceId));

        Map<UUID, ResourceIdPath> results = new HashMap<>();
        for (var entry : elementsByReferenceId.entrySet()) {
            UUID referenceId = entry.getKey();
            ResourceIdPath resourceIdPath = toResourceIdPath(entry.getValue());
            results.put(referenceId, resourceIdPath);
        }

        return results;
    }

    public Optional<ResourceIdPath> getPath(UUID ancestryReferenceId) {
        // When the reference has no rows, toResourceIdPath returns null and the result is an empty
        // Optional.
        var elements = resourceAncestryRepository.find(FlatWhere.column(referenceColumnName, ancestryReferenceId));
        return Optional.ofNullable(toResourceIdPath(elements));
    }

    /**
     * MANDATORY propagation requires the caller to already hold a transaction, so all rows of one
     * path commit or roll back with the caller's work. An empty path writes nothing.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void storePath(@NotNull UUID ancestryReferenceId,
                          @NotNull ResourceIdPath path,
                          @NotNull UUID createdBy) {

        if (path.isEmpty()) {
            return;
        }

        // Stored from leaf to root so each element can reference the id of its child.
        UUID nextId = null;
        // For a path [root, mid, leaf], i=2 stores leaf with childAncestryId null, i=1 stores mid
        // pointing at leaf's new id, and i=0 stores root pointing at mid's id. The null child
        // marks the row that toOrderedList starts from.
        int i = path.getSize();
        while (--i >= 0) {
            ResourceIdPath.Element element = path.getPathElement(i);
            UUID id = UUID.randomUUID();
            resourceAncestryRepository.create(
                    "id", id,
                    referenceColumnName, ancestryReferenceId,
                    "childAncestryId", nextId,
                    "resourceTypeId", element.getResourceType().getId(),
                    "resourceId", element.getResourceId(),
                    "createdBy", createdBy
            );
            nextId = id;
        }
    }

    /**
     * Soft delete: sets deletedAt from the database clock and sets deletedBy on every row of the
     * reference, inside the caller's transaction. A reference with no rows updates nothing.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void deletePath(UUID ancestryReferenceId, @NotNull UUID deletedBy) {
        resourceAncestryRepository.updateMultiple(
                FlatWhere.column(referenceColumnName, ancestryReferenceId),
                "deletedAt", dbNowTime.get(),
                "deletedBy", deletedBy
        );
    }

    @Nullable
    private ResourceIdPath toResourceIdPath(Collection<ResourceAncestryElement> elements) {
        if (elements == null || elements.isEmpty()) {
            return null;
        }
        ArrayList<ResourceAncestryElement> orderedElements = toOrderedList(elements);

        ArrayList<ResourceIdPath.Element> path = new ArrayList<>(orderedElements.size());
        { for (int i=0; i<orderedElements.size(); ++i) path.add(null); }

        ResourceType childResourceType = null;
        int i = orderedElements.size();
        while (--i >= 0) {
            ResourceAncestryElement element = orderedElements.get(i);
            ResourceType resourceType = resourceTypeResolver.apply(element.getResourceTypeId());
            if (childResourceType != null && !resourceType.equals(childResourceType.getParent())) {
                throw new IllegalStateException(
                        "Declared resource type " + resourceType + " does not match the child element's resource type parent: "
                                + childResourceType.getParent());
            }
            ResourceIdPath.Element pathElement = new ResourceIdPath.Element(resourceType, element.getResourceId());
            path.set(i, pathElement);
            childResourceType = resourceType;
        }

        return new ResourceIdPath(path);
    }

    // Orders the elements from root to leaf by following the child links up from the terminal element.
    private static ArrayList<ResourceAncestryElement> toOrderedList(
            @NotNull @NotEmpty Collection<ResourceAncestryElement> ancestryElements) {

        // Rows are indexed by their child link: the leaf goes under a null key and every other row
        // under the id of the row below it. A repeated child id, including two leaves, throws.
        Map<UUID, ResourceAncestryElement> elementsByChildId = new HashMap<>();
        for (ResourceAncestryElement element : ancestryElements) {
            if (element == null) {
                throw new IllegalStateException("invalid, null ancestry entry.");
            }
            var previous = elementsByChildId.put(element.getChildAncestryId(), element);
            if (previous != null) {
                throw new IllegalStateException("invalid ancestry; two entries claim the same child.");
            }
        }

        // The row with no child is the leaf, and the walk starts from it.
        ResourceAncestryElement element = elementsByChildId.get(null);
        if (element == null) {
            throw new IllegalStateException("ancestry is incomplete; missing terminal resource.");
        }

        UUID referenceId = element.getAncestryReferenceId();
        // Sized to the number of indexed rows, then cleared so that positions can be filled from
        // the back.
        ArrayList<ResourceAncestryElement> orderedElements = new ArrayList<>(elementsByChildId.values());
        Collections.fill(orderedElements, null);
        int position = orderedElements.size() - 1;
        // Walks upward: a row's parent is the row whose child link equals the current id. For rows
        // A(id a, child b), B(id b, child c) and C(id c, child null), the index holds null→C, c→B
        // and b→A. C goes to position 2, B to 1 and A to 0, then the lookup of a finds nothing and
        // the result is [A, B, C].
        do {
            // Every row reached must share the leaf's reference id.
            if (!element.getAncestryReferenceId().equals(referenceId)) {
                throw new IllegalStateException("invalid ancestry; entries are for different ancestries.");
            }

            orderedElements.set(position--, element);

            element = elementsByChildId.get(element.getId());
        } while (element != null);

        if (orderedElements.size() != elementsByChildId.size()) {
            throw new IllegalStateException("invalid ancestry; extra entries in collection parameter.");
        }

        return orderedElements;
    }
}
