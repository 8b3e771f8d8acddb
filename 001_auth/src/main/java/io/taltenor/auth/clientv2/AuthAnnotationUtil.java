/*
 * Reads the action code and target class from the five Auth parameter annotations.
 * getAuthAnnotation picks one annotation off a Spring MethodParameter, and callers pass that
 * result to getAction and getOn. Both of those throw IllegalStateException for any other
 * annotation type, and also for null, since a null value fails every instanceof test.
 */
package io.taltenor.auth.clientv2;

import io.taltenor.auth.clientv2.annotation.AuthAction;
import io.taltenor.auth.clientv2.annotation.AuthCreate;
import io.taltenor.auth.clientv2.annotation.AuthDelete;
import io.taltenor.auth.clientv2.annotation.AuthRead;
import io.taltenor.auth.clientv2.annotation.AuthUpdate;

import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.springframework.core.MethodParameter;

/**
 * Common methods for working with Auth annotations.
 */
@UtilityClass
public class AuthAnnotationUtil {

    /**
     * Searches for and returns the first Auth annotation found on the method
     * parameter.
     *
     * @param parameter the method parameter
     * @return the Auth annotation, or {@code null} if none
     */
    @Nullable
    public static Annotation getAuthAnnotation(@NonNull MethodParameter parameter) {
        // The order of this list decides which annotation wins when a parameter carries several.
        // For example, a parameter with both AuthRead and AuthDelete yields AuthRead. Because the
        // stream is lazy, findFirst stops the lookups after the first match.
        return Stream.of(//
                AuthAction.class, //
                AuthCreate.class, //
                AuthRead.class, //
                AuthUpdate.class, //
                AuthDelete.class)//
                .map(parameter::getParameterAnnotation)//
                .filter(Objects::nonNull)//
                .findFirst()//
                .orElse(null);
    }

    /**
     * Only AuthAction and AuthCreate supply their own action string, while read, update and delete
     * map to fixed codes. A new annotation type needs a branch here, one in getOn and an entry in
     * getAuthAnnotation's list.
     */
    public static String getAction(Annotation auth) throws IllegalStateException {

        if (auth instanceof final AuthAction actionAnnotation) {
            return actionAnnotation.action();
        }
        if (auth instanceof final AuthCreate createAnnotation) {
            return createAnnotation.action();
        }
        if (auth instanceof AuthRead) {
            return "read";
        }
        if (auth instanceof AuthUpdate) {
            return "update";
        }
        if (auth instanceof AuthDelete) {
            return "delete";
        }

        throw new IllegalStateException("Unknown auth annotation type: " + auth);
    }

    /**
     * Each of the five types declares its own on() element, so each needs its own branch.
     */
    public static Class<?> getOn(Annotation auth) throws IllegalStateException {
        if (auth instanceof final AuthAction actionAnnotation) {
            return actionAnnotation.on();
        }
        if (auth instanceof final AuthCreate createAnnotation) {
            return createAnnotation.on();
        }
        if (auth instanceof final AuthRead readAnnotation) {
            return readAnnotation.on();
        }
        if (auth instanceof final AuthUpdate updateAnnotation) {
            return updateAnnotation.on();
        }
        if (auth instanceof final AuthDelete deleteAnnotation) {
            return deleteAnnotation.on();
        }

        throw new IllegalStateException("Unknown auth annotation type: " + auth);
    }
}
