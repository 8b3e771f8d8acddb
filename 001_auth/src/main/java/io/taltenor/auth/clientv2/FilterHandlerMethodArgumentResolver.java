/*
 * Supplies Spring MVC handler parameters of type Predicate with an authorization filter.
 * supportsParameter claims every Predicate parameter. resolveArgument then requires an @Auth*
 * annotation on that parameter and @Validated on its declaring class, throwing
 * IllegalStateException otherwise. It reads the action code and resource class from the annotation
 * and passes them to the injected AuthFilterSupplier.
 */
package io.taltenor.auth.clientv2;

import java.lang.annotation.Annotation;
import java.util.function.Predicate;

import org.springframework.core.MethodParameter;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves arguments annotated with an &#64;Auth* annotation and injects a corresponding Predicate.
 */
public final class FilterHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    private final AuthFilterSupplier authFilterSupplier;

    public FilterHandlerMethodArgumentResolver(final AuthFilterSupplier authFilterSupplier) {
        this.authFilterSupplier = authFilterSupplier;
    }

    @Override
    public boolean supportsParameter(final MethodParameter parameter) {
        // Matching on the declared type alone means every Predicate parameter reaches
        // resolveArgument, so one without an @Auth* annotation fails there instead of being passed
        // to another resolver.
        return parameter.getParameterType().equals(Predicate.class);
    }

    @Override
    public Object resolveArgument(final MethodParameter parameter, final ModelAndViewContainer mavContainer,
                                  final NativeWebRequest webRequest, final WebDataBinderFactory binderFactory) {

        final Annotation annotation = AuthAnnotationUtil.getAuthAnnotation(parameter);
        if (annotation == null) {
            throw new IllegalStateException(parameter + " is missing a required @Auth* annotation.");
        }

        // Checked on each resolution rather than at startup, so a controller missing @Validated
        // fails on its first request that needs this argument.
        if (parameter.getDeclaringClass().getAnnotation(Validated.class) == null) {
            throw new IllegalStateException(parameter.getDeclaringClass() + " is missing an @Validated annotation, " +
                    "which is required for @AuthGet on a WhereClause to be enforced.");
        }

        final String actionCode = AuthAnnotationUtil.getAction(annotation);
        final Class<?> resourceClass = AuthAnnotationUtil.getOn(annotation);

        // The result is whatever the supplier returns for this action and class; this resolver
        // adds no caching of its own.
        return authFilterSupplier.getAuthFilter(actionCode, resourceClass);
    }

}
