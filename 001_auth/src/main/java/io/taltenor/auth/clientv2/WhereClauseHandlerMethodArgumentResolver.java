/*
 * Supplies a WhereClause argument to Spring MVC handler methods. It checks that the parameter
 * carries an @Auth* annotation and that the declaring class is @Validated. It then resolves the
 * annotation's resource class to a resource type and domain, and reads the request's
 * AuthorizationContext. It returns FALSE when there is no context or no grant for the action. It
 * returns TRUE when a non-owner grant path is empty. Any other case goes to a
 * ResourceWhereClauseResolver, and a null result from that resolver is rejected.
 */
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.AuthorizationSet;
import io.taltenor.auth.domainv2.PathSet;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.jdbc.sql.LogicalWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.lang.annotation.Annotation;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Implementation of {@link HandlerMethodArgumentResolver} that resolves a {@link WhereClause} parameter based on the requests
 * associated Authorization Context and method level annotations.
 */
@Slf4j
public final class WhereClauseHandlerMethodArgumentResolver
        implements HandlerMethodArgumentResolver
{
    private final ResourceResolver resourceResolver;

    private final ResourceWhereClauseResolver resourceWhereClauseResolver;



    /**
     * Create an instance.
     *
     * @param resourceResolver used to resolve resource classes to resource types.
     * @param resourceWhereClauseResolver used to build the where clause for a resource class and its authorized paths.
     */
    public WhereClauseHandlerMethodArgumentResolver(
            ResourceResolver resourceResolver,
            ResourceWhereClauseResolver resourceWhereClauseResolver
    ) {
        this.resourceResolver = resourceResolver;
        this.resourceWhereClauseResolver = resourceWhereClauseResolver;
    }



    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // An exact class match, so parameters declared as a subtype or supertype of WhereClause
        // are not handled here.
        return parameter.getParameterType().equals(WhereClause.class);
    }



    @Override
    public Object resolveArgument(
            MethodParameter parameter,
            ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory
    ) {
        // Both annotation checks run before the authorization context is read, so a misconfigured
        // handler fails on every request, even ones with no context.
        Annotation annotation = AuthAnnotationUtil.getAuthAnnotation(parameter);
        if(annotation == null) {
            throw new IllegalStateException(parameter + " is missing a required @Auth* annotation.");
        }
        Validated validated = AnnotationUtils.findAnnotation(parameter.getDeclaringClass(), Validated.class);
        if(validated == null) {
            throw new IllegalStateException(parameter.getDeclaringClass() + " is missing an @Validated annotation, which is required when using an @Auth### annotated WhereClause.");
        }
        String actionCode = AuthAnnotationUtil.getAction(annotation);
        Class<?> resourceClass = AuthAnnotationUtil.getOn(annotation);
        ResourceType resourceType = resourceResolver.getResourceType(resourceClass);
        Domain domain = resourceResolver.resolveDomain(resourceClass);


        // A missing context yields no rows rather than an error.
        AuthorizationContext authorizationContext = AuthorizationContext.getContext();
        // Without an authorization context, return a logically false where clause.
        if(authorizationContext == null) {
            return LogicalWhere.FALSE();
        }
        AuthorizationSet authorizationSet = authorizationContext.getAuthorizationSet();

        // Grants are looked up by domain code, resource type code and action code from the
        // annotation.
        PathSet pathSet = authorizationSet.getAuthorizedGrantPaths(domain.getCode(), resourceType.getCode(), actionCode);
        if(pathSet.isEmpty()) {
            log.trace("Building an always FALSE authorization WhereClause.  The clients authorization context contains no authorized resource paths for this requests action.");
            return LogicalWhere.FALSE();
        }

        Set<ResourceIdPath> nonOwnerDynamicPaths = pathSet.getNonOwnerDynamicPaths();
        // An empty path grants every resource of the type. It must be handled here, since the
        // standard resolver would fail on a size-0 path when it indexes the last element.
        Optional<ResourceIdPath> superUserPath = nonOwnerDynamicPaths.stream().filter(ResourceIdPath::isEmpty).findAny();
        if(superUserPath.isPresent()) {
            log.trace("Building an always TRUE authorization WhereClause.  The clients authorization context contains an empty resource path, meaning it has access to all resources of the target type.");
            return LogicalWhere.TRUE();
        }

        // Owner paths are passed separately so the resolver can also require the row's owner
        // column to match the caller's identity id.
        Set<ResourceIdPath> ownerIdentityDynamicPaths = pathSet.getOwnerDynamicPaths();

        WhereClause whereClause = resourceWhereClauseResolver.getWhereClause(
                    resourceClass,
                    nonOwnerDynamicPaths,
                    authorizationContext.getIdentityId(),
                    ownerIdentityDynamicPaths
        );
        // A null clause could mean no filter at all, so it is treated as a hard failure rather
        // than passed to the handler.
        if(whereClause == null) {
            log.error("The application server's ResourceWhereClauseResolver returned a null where clause, which is explicitly forbidden.  NEVER PERMIT THIS.  A null where clause is equivalent to no where clause, which will result in ALL data being returned.  Change the application server's ResourceWhereClauseResolver to return a LogicalWhere.TRUE() or LogicalWhere.FALSE() if there are no constraints or there should be no results (respectively.)");
            throw new IllegalStateException(resourceWhereClauseResolver.getClass() + " returned a null where clause, which is explicitly forbidden.");
        }
        return whereClause;
    }


    /**
     * Interface used by resolver implementations to return resource specific where clauses
     */
    public interface ResourceWhereClauseResolver {

        /**
         * Called only after the TRUE and FALSE short-cuts above. It must return a non-null clause
         * limiting rows of resourceClass to the given paths. Owner-identity paths must also be
         * limited to rows owned by ownerIdentityId.
         */
        @NotNull
        WhereClause getWhereClause(
            @NotNull Class<?> resourceClass,
            @NotNull Set<ResourceIdPath> paths,
            @NotNull UUID ownerIdentityId,
            @NotNull Set<ResourceIdPath> ownerIdentityDynamicPaths
        );
    }
}
