/*
 * Maps Java resource classes to auth domains and resource types, looks up resource actions and
 * owner identity ids, and builds a resource's ancestry path by following parent ids upward. The
 * setters register domains, fixed types and per-type lookup functions, and the resolver methods
 * use them later. getResourceIdPath loads each resource through the registered getById function,
 * reads its parent id through the getParentId function, and caches each child-to-parent link with
 * a time limit. Calling setSharedRootResourceTypes before the one-argument setTypeResolution
 * matters, because that method reads the shared-root set.
 */
package io.taltenor.auth.clientv2;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.entity.EntityUtil;

import jakarta.validation.constraints.NotNull;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

@Slf4j
public class StandardResourceResolver implements ResourceResolver {

    /**
     * Source for ResourceType and ResourceAction lookups by code; a missed lookup becomes an
     * IllegalStateException here rather than an empty result.
     */
    private final AuthEntityResolver authEntityResolver;

    /**
     * Keys are "" for the default, package names ending in '.', and full class names, whether
     * registered or memoized by resolveDomain; sorted order lets floorEntry find the nearest lower
     * key.
     */
    private final ConcurrentSkipListMap<String, Domain> domainByResourceClassPackage = new ConcurrentSkipListMap<>();
    /**
     * Holds both types registered through setResourceType and memoized results of getResourceType;
     * an entry here skips annotation and name lookups.
     */
    private final Map<Class<?>,ResourceType> resourceClassToType = new ConcurrentHashMap<>();
    /**
     * Each entry expires pathCacheTtlSeconds after it is written, and only cacheParentId writes
     * entries.
     */
    private final Cache<BiKey, UUID> parentIdCache; // resourceType+resourceId => parent resourceId

    private final Cache<BiKey, ResourceAction> resourceActionCache; // actionCode+resourceType => action

    /**
     * Filled only by setTypeResolution; getResource throws when a type has no entry.
     */
    private final Map<ResourceType, Function<UUID,?>> getById = new HashMap<>();
    /**
     * For root and shared-root types the one-argument setTypeResolution stores a function that
     * returns null.
     */
    private final Map<ResourceType, Function<?,UUID>> getParentId = new HashMap<>();

    // Synchronized, not concurrent: a null value is stored on purpose (see getOwnerIdentityId).
    private final Map<ResourceType, Function<?,UUID>> getOwnerIdentityId = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * Parent ids listed here are never stored by cacheParentId; entries are added and never
     * removed.
     */
    private final Set<UUID> doNotCacheResourceIds = new HashSet<>();
    private final Set<ResourceType> doNotCacheResourceTypes = new HashSet<>();

    /**
     * Types at which the path walk stops and hands off to addSharedRootParents; this starts as an
     * empty set, so the hand-off cannot run before the setter is called.
     */
    private Set<ResourceType> sharedRootResourceTypes;
    private BiFunction<ResourceIdPath.Builder, Object, ResourceIdPath.Builder> addSharedRootParents;

    @Value @AllArgsConstructor
    private final static class BiKey { private final Object a; private final Object b; }

    public StandardResourceResolver(AuthEntityResolver authEntityResolver, Domain defaultDomain) {
        this(authEntityResolver, defaultDomain, 21600, 21600);  // 6 hours
    }

    public StandardResourceResolver(AuthEntityResolver authEntityResolver, Domain defaultDomain,
                                    int pathCacheTtlSeconds, int resourceActionCacheTtlSeconds) {
        this.authEntityResolver = authEntityResolver;

        // "" sorts below every other string, so floorEntry in resolveDomain always finds at least
        // this entry and the search loop ends there at the latest.
        domainByResourceClassPackage.put("", defaultDomain);

        parentIdCache = CacheBuilder.newBuilder()
                .expireAfterWrite(pathCacheTtlSeconds, TimeUnit.SECONDS)
                .build();

        resourceActionCache = CacheBuilder.newBuilder()
                .expireAfterWrite(resourceActionCacheTtlSeconds, TimeUnit.SECONDS)
                .build();

        this.sharedRootResourceTypes = Set.of();
    }


    public void setSharedRootResourceTypes(@NotNull Set<Class<?>> resourceClasses,
                                           @NotNull BiFunction<ResourceIdPath.Builder, Object, ResourceIdPath.Builder> addSharedRootParents) {
        // Each class is resolved through getResourceType, which can throw; the set is replaced as
        // a whole, not added to.
        this.sharedRootResourceTypes = resourceClasses.stream()
                .map(resourceClass -> getResourceType(resourceClass)).collect(Collectors.toSet());
        this.addSharedRootParents = addSharedRootParents;
    }

    @Override
    public Domain resolveDomain(@NotNull Class<?> resourceClass) {
        String searchName = resourceClass.getName();

        // Hits a class registered with setDomain(Class) or one resolved earlier.
        Domain domain = domainByResourceClassPackage.get(searchName);
        if (domain != null) { return domain; }

        // With keys "" and "com.a." and the class "com.a.B", the floor is "com.a.", which is a
        // prefix ending in '.', so the loop is skipped; with keys "", "com.a." and "com.a.X" and
        // the class "com.a.Y", the floor "com.a.X" shares 6 chars, the name becomes "com.a.", and
        // that floor matches.
        Map.Entry<String, Domain> domainEntry = domainByResourceClassPackage.floorEntry(searchName);

        // shorten the name to the common prefix with the nearest key until a configured prefix matches;
        // only a package key (ending in '.') or the "" default counts, a class key matches exactly above
        while (! searchName.startsWith(domainEntry.getKey())
                || ! (domainEntry.getKey().isEmpty() || domainEntry.getKey().endsWith("."))) {

            int m = 0;
            // Stays in bounds: the floor key sorts at or below searchName, so unless it is a prefix
            // the two differ before either one ends.
            while(m < domainEntry.getKey().length() && searchName.charAt(m) == domainEntry.getKey().charAt(m)) { m++; }

            // A class key that is a prefix loses its last char, so the next floor sorts below it.
            searchName = searchName.substring(0, Math.min(m, domainEntry.getKey().length() - 1));
            domainEntry = domainByResourceClassPackage.floorEntry(searchName);
        }
        domain = domainEntry.getValue();
        // Memoized under the full class name so the next call hits the exact lookup above; a later
        // setDomain for a package does not change classes already memoized here.
        domainByResourceClassPackage.put(resourceClass.getName(), domain);

        return domain;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ResourceType getResourceType(@NotNull Class<?> resourceClass) {
        ResourceType resourceType = resourceClassToType.get(resourceClass);
        if (resourceType != null) { return resourceType; }

        AuthResourceType authResourceType = AnnotationUtils.findAnnotation(resourceClass, AuthResourceType.class);
        // With no annotation, each class from resourceClass up to but not including Object is
        // tried by a code made from its simple name, until one matches.
        if (authResourceType == null) {
            Domain domain = resolveDomain(resourceClass);

            Class testClass = resourceClass;

            do {
                String code = AuthResourceType.codeFromSimpleClassName.convert(testClass.getSimpleName());
                // The domain stays the one resolved for resourceClass itself, even while
                // superclass names are tried.
                Optional<ResourceType> optResourceType = authEntityResolver.getResourceType(code, domain.getId());
                if (optResourceType.isPresent()) {
                    resourceType = optResourceType.get();
                }

                testClass = testClass.getSuperclass();
            } while (resourceType == null && testClass != null && ! testClass.equals(Object.class));

            // A failure is not memoized, so each later call for this class repeats the lookups and
            // throws again.
            if (resourceType == null) {
                log.warn("Failed to resolve {} java class into a ResourceType.  " +
                                "The class must either be pre-configured to map to a Resource Type, " +
                                "annotated with @AuthResourceType, " +
                                "be named like the ResourceType, " +
                                "or extend a class which is itself annotated or name convention based." +
                                "  Currently configured resource class to resource type mapping " +
                                "contains keys (classes): {}",
                        resourceClass, resourceClassToType.keySet());

                throw new IllegalStateException("No ResourceType found for " + resourceClass + " in domain '" + domain.getCode() + "'");
            }

        } else {
            // findAnnotation also searches superclasses and interfaces, so the annotation may come
            // from an ancestor, while the fallback code still uses resourceClass's own simple
            // name.
            String code = (! StringUtils.isEmpty(authResourceType.code()))
                    ? authResourceType.code()
                    : AuthResourceType.codeFromSimpleClassName.convert(resourceClass.getSimpleName());

            Domain domain = resolveDomain(resourceClass);

            resourceType = authEntityResolver.getResourceType(code, domain.getId()).orElseThrow(() -> {
                log.warn("Failed to resolve {} java class, with @AuthResourceType code of {}, into a ResourceType.  " +
                                "Resource Class to Type contains keys (classes): {}",
                        resourceClass, code, resourceClassToType.keySet());

                return new IllegalStateException("No such ResourceType with code '" + code + "' in domain '" + domain.getCode() + "'");
            });
        }

        // Both branches memoize, so later calls for this class skip annotation and store lookups.
        resourceClassToType.put(resourceClass, resourceType);

        return resourceType;
    }

    @Override
    public ResourceAction getResourceAction(@NotNull String actionCode, @NotNull ResourceType resourceType) {
        // Key order is (actionCode, resourceType); flushResourceActionCache builds the key the
        // same way.
        BiKey key = new BiKey(actionCode, resourceType);

        ResourceAction resourceAction = resourceActionCache.getIfPresent(key);
        if (resourceAction != null) { return resourceAction; }

        // A missing action throws and is not cached, so each call for it asks authEntityResolver
        // again.
        resourceAction = authEntityResolver.getAction(actionCode, resourceType.getId())
                .orElseThrow(() -> new IllegalStateException("No such ResourceAction with code '" + actionCode +
                        "' on resource type '" + resourceType.getCode() + "'"));

        resourceActionCache.put(key, resourceAction);

        return resourceAction;
    }

    @Override
    public UUID getOwnerIdentityId(@NotNull ResourceType resourceType, @NotNull UUID id) {
        return getOwnerIdentityId(resourceType, id, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public UUID getOwnerIdentityId(@NotNull ResourceType resourceType, @NotNull UUID id, @Nullable Object resource) {

        // The first call for a type decides its owner extractor from that resource's runtime class
        // and stores it, even as null; containsKey tells a stored null apart from a type not yet
        // seen.
        if (! getOwnerIdentityId.containsKey(resourceType)) {
            if (resource == null) {
                resource = getResource(resourceType, id);
            }

            AuthResourceType authResourceType = AnnotationUtils.findAnnotation(resource.getClass(), AuthResourceType.class);

            String propertyName = (authResourceType == null)
                    ? AuthResourceType.DEFAULT_OWNER_IDENTITY_ID
                    : authResourceType.ownerIdentityId();

            // If the class lacks the property, null is stored, and every later call for the type
            // returns null without loading the resource.
            Function<Object, UUID> getIdMethod = (! EntityUtil.hasProperty(propertyName, resource.getClass()))
                    ? null
                    : (entity -> (UUID)EntityUtil.getProperty(propertyName, entity));

            getOwnerIdentityId.put(resourceType, getIdMethod);
        }

        Function<Object, UUID> getIdMethod = (Function<Object, UUID>)getOwnerIdentityId.get(resourceType);
        // A null extractor means the type has no owner identity id.
        if (getIdMethod == null) { return null; }

        // The resource may already be loaded by the block above; it is loaded here only if it is
        // still null.
        if (resource == null) {
            resource = getResource(resourceType, id);
        }
        return getIdMethod.apply(resource);
    }

    @Override
    public ResourceIdPath getResourceIdPath(@NotNull ResourceType resourceType, @NotNull UUID id) {
        return getResourceIdPath(resourceType, id, null);
    }

    @Override
    public ResourceIdPath getResourceIdPath(@NotNull ResourceType resourceType, @NotNull UUID id, @Nullable Object resource) {
        ResourceIdPath.Builder builder = ResourceIdPath.to(resourceType, id);

        // Each step maps (type, id) to the parent id; a cache hit avoids loading the resource at
        // all.
        while (! resourceType.isRoot() && ! sharedRootResourceTypes.contains(resourceType)) {
            BiKey cacheKey = new BiKey(resourceType, id);

            UUID parentId = parentIdCache.getIfPresent(cacheKey);

            if (parentId == null) {
                // Only the first step can use a resource passed in by the caller.
                if (resource == null) {
                    resource = getResource(resourceType, id);
                }

                parentId = getParentId(resourceType, resource);

                // The key is the child, but whether to cache depends on the parent; with
                // addDoNotCachePaths(T), a link from any child to a parent of type T is looked up
                // afresh on every call.
                cacheParentId(cacheKey, resourceType.getParent(), parentId);
            }
            builder.withParent(resourceType.getParent(), parentId);

            resourceType = resourceType.getParent();
            id = parentId;
            // The passed resource describes only the starting (type, id), so it is cleared;
            // parents are loaded through getById when the cache misses.
            resource = null; // not applicable yet
        }

        // The walk ends either at a root type or at a shared-root type; only the latter gets extra
        // parents from the callback, using the resource passed in when the starting type is itself
        // a shared root.
        if (sharedRootResourceTypes.contains(resourceType)) {
            if (resource == null) {
                resource = getResource(resourceType, id);
            }
            builder = this.addSharedRootParents.apply(builder, resource);
        }

        return builder.build();
    }

    /**
     * Both a missing registration and a lookup that returns null throw IllegalStateException, so
     * callers never receive null.
     */
    private Object getResource(@NotNull ResourceType resourceType, @NotNull UUID id) {
        @SuppressWarnings("unchecked")
        Function<UUID,?> getByIdFunction = getById.get(resourceType);

        if (getByIdFunction == null) {
            throw new IllegalStateException(StandardResourceResolver.class + " missing configuration." +
                    "  Use setTypeResolution() to declare a function that can resolve an id of resource of type "
                    + resourceType + " into an instance.");
        }

        Object resource = getByIdFunction.apply(id);
        if (resource == null) {
            throw new IllegalStateException("Could not find a " + resourceType + " with id " + id + ".  Does a resource with that id exist?");
        }
        return resource;
    }

    private <R> UUID getParentId(@NotNull ResourceType resourceType, @NotNull R resource) {
        @SuppressWarnings("unchecked")
        Function<R, UUID> getParentIdFunction = (Function<R, UUID>)getParentId.get(resourceType);

        // A type registered with setTypeResolution always has an entry here, so this branch
        // applies to types that were never registered.
        if (getParentIdFunction == null) {
            throw new IllegalStateException(StandardResourceResolver.class + " missing configuration." +
                    "  Use setTypeResolution() to configure a function that can get the parent id from a resource instance of the resource type "
                    + resourceType);
        }
        UUID parentId = getParentIdFunction.apply(resource);
        // A null parent id throws instead of ending the path, because the walk only stops on
        // isRoot or a shared-root type.
        if (parentId == null) {
            throw new IllegalStateException("Failed to get parent id off of the " + resourceType + ": " + resource +
                    "  Is its parent id reference null?");
        }
        return parentId;
    }

    private void cacheParentId(BiKey cacheKey, ResourceType parentResourceType, UUID parentId) {
        // Either a listed parent id or a listed parent type skips caching; the lookup result is
        // still returned and used.
        if(doNotCacheResourceIds.contains(parentId)) return;
        if(doNotCacheResourceTypes.contains(parentResourceType)) return;
        
        parentIdCache.put(cacheKey, parentId);
    }

    public StandardResourceResolver setDomain(Package basePackage, Domain domain) {
        // trailing dot so we are explicit about package boundaries
        domainByResourceClassPackage.put(basePackage.getName() + ".", domain);
        return this;
    }

    public StandardResourceResolver setDomain(Class<?> resourceClass, Domain domain) {
        // A class key is matched only by the exact lookup in resolveDomain, never as a prefix.
        domainByResourceClassPackage.put(resourceClass.getName(), domain);
        return this;
    }

    public StandardResourceResolver setResourceType(Class<?> resourceClass, ResourceType resourceType) {
        // Overwrites any memoized type and takes precedence over annotation and name lookups for
        // this class.
        resourceClassToType.put(resourceClass, resourceType);
        return this;
    }

    public <R> StandardResourceResolver setOwnerIdentityIdResolution(Class<R> resourceClass,
                                                    Function<? extends R, UUID> getOwnerIdentityIdFromResource) {
        // Storing an entry makes containsKey true, so getOwnerIdentityId uses this function
        // instead of the property-based one it would build.
        ResourceType resourceType = getResourceType(resourceClass);

        getOwnerIdentityId.put(resourceType, getOwnerIdentityIdFromResource);
        return this;
    }

    public <R> StandardResourceResolver setTypeResolution(Class<R> resourceClass,
                                            Function<UUID,? extends R> getResourceById,
                                            Function<? extends R, UUID> getParentIdByResource) {
        ResourceType resourceType = getResourceType(resourceClass);

        // Both maps are keyed by type, so a later registration for the same type replaces the
        // earlier one.
        getById.put(resourceType, getResourceById);
        getParentId.put(resourceType, getParentIdByResource);
        return this;
    }

    public <R> StandardResourceResolver setTypeResolution(Class<R> resourceClass,
                                                          Function<UUID,? extends R> getResourceById) {

        // Resolving the type can throw before the annotation is checked.
        ResourceType resourceType = getResourceType(resourceClass);

        AuthResourceType authResourceType = AnnotationUtils.findAnnotation(resourceClass, AuthResourceType.class);

        if (authResourceType == null) {
            throw new IllegalStateException("Can not use this version of 'setTypeResolution()' for " + resourceClass +
                    ".  Either add AuthResourceType annotations to it or specify a 'getParentIdByResource' argument to the " +
                    "'setTypeResolution()' method.");
        }

        // the ResourceType and the annotation must agree on whether the resource has a parent
        if (! sharedRootResourceTypes.contains(resourceType) && ((resourceType.getParent() == null) ^ (authResourceType.parent() == Object.class)) ) {

            throw new IllegalStateException(resourceClass + " declares @AuthResourceType.parent='" + authResourceType.parent() + "' " +
                    "which conflicts with the parent declared by the ResourceType " + resourceType);
        }

        // root and shared-root types have no parent reference; otherwise read the parent id field by reflection
        if (resourceType.getParent() == null || sharedRootResourceTypes.contains(resourceType)) {
            // The stored function returns null for every resource of these types.
            setTypeResolution(resourceClass, getResourceById, id -> null);
            return this;
        }

        String parentIdFieldNameOnLocal = authResourceType.parentId();
        try {
            // getDeclaredField sees only fields declared on resourceClass itself, so a parent id
            // field inherited from a superclass ends in the NoSuchFieldException branch.
            final Field field = resourceClass.getDeclaredField(parentIdFieldNameOnLocal);
            if (! UUID.class.isAssignableFrom(field.getType())) {
                throw new IllegalStateException(resourceClass + " declares @AuthResourceType.parentId='" + parentIdFieldNameOnLocal + "' " +
                        "but that field is not a UUID type.");
            }
            // Allows reading a private field; any failure inside the reflective read is rethrown
            // as IllegalStateException.
            field.setAccessible(true);
            Function<R,UUID> getParentIdByResource = child -> {
                try { return (UUID)field.get(child); } catch (Exception e) { throw new IllegalStateException(e); }
            };

            setTypeResolution(resourceClass, getResourceById, getParentIdByResource);

            return this;

        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(resourceClass + " declares @AuthResourceType.parentId='" + parentIdFieldNameOnLocal + "' " +
                    "but there is no field on this type by that name.");
        }
    }
    
    public <R> StandardResourceResolver setOptTypeResolution(Class<R> resourceClass,
                                                           Function<UUID,Optional<R>> getOptResourceById) {
        // An empty Optional becomes null, which getResource turns into its "Could not find"
        // exception; this path still needs the annotation that the one-argument setTypeResolution
        // requires.
        return setTypeResolution(resourceClass, id -> getOptResourceById.apply(id).orElse(null));
    }
    
    public StandardResourceResolver addDoNotCachePaths(UUID resourceId) {
        doNotCacheResourceIds.add(resourceId);
        return this;
    }
    
    /**
     * Parent ids that point to a resource of this type will not be stored in the path cache.
     */
    public StandardResourceResolver addDoNotCachePaths(ResourceType resourceType) {
        doNotCacheResourceTypes.add(resourceType);
        return this;
    }

    /**
     * Clears only parent-id links; the domain and type memos and the action cache stay.
     */
    public void flushPathCache() {
        parentIdCache.invalidateAll();
    }
    
    public void flushPathCache(@NotNull ResourceType resourceType, @NotNull UUID id) {
        // Key order is (resourceType, id), matching how getResourceIdPath stores a child's link,
        // so this drops only the link from that child to its parent.
        BiKey cacheKey = new BiKey(resourceType, id);
        parentIdCache.invalidate(cacheKey);
    }
    
    public void flushResourceActionCache() {
        resourceActionCache.invalidateAll();
    }
    
    public void flushResourceActionCache(@NotNull String actionCode, @NotNull ResourceType resourceType) {
        // Key order is (actionCode, resourceType), matching getResourceAction.
        BiKey cacheKey = new BiKey(actionCode, resourceType);
        resourceActionCache.invalidate(cacheKey);
    }
}
