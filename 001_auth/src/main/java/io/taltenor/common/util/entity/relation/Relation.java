package io.taltenor.common.util.entity.relation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an id field of an entity. Without arguments the field is the entity's own id; with them it
 * refers to the entity of class {@link #to()}, whose resource name is {@link #name()}.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Relation {

    /**
     * @return the resource name of the related entity, for example "resource-type"
     */
    String name() default "";

    /**
     * @return the class of the related entity
     */
    Class<?> to() default Object.class;
}
