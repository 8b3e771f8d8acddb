package io.taltenor.auth.clientv2.annotation;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity for authorization processing and determines its ResourceType.
 *
 * <p>In the absence of a value for {@link #code()}, the simple class name is converted to lower-hyphen and
 * used as the value.</p>
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AuthResourceType {
    // This derives the default ResourceType code when code() is empty. For example, a class named
    // NetworkGroup gets the code "network-group".
    Converter<String, String> codeFromSimpleClassName = CaseFormat.UPPER_CAMEL.converterTo(CaseFormat.LOWER_HYPHEN);

    // This is the default property name that ownerIdentityId() falls back to. Interface fields are
    // implicitly public static final.
    static final String DEFAULT_OWNER_IDENTITY_ID = "ownerIdentityId";

    /**
     * For Entities whose classes follow UpperCamelCase naming, this can be omitted and
     * the code will be derived from the Simple Class Name.
     *
     * @return code the ResourceType code
     */
    String code() default "";

    /**
     * @return the parent type as a Class
     */
    Class<?> parent() default Object.class;

    /**
     * @return the method name of the parent id property
     */
    String parentId() default "";

    /**
     * The owner identity id property name
     *
     * @return the property name
     */
    String ownerIdentityId() default DEFAULT_OWNER_IDENTITY_ID;

}
