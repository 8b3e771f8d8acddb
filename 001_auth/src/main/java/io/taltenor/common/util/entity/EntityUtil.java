package io.taltenor.common.util.entity;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Reads bean properties of entities by reflection.
 */
public final class EntityUtil {

    private EntityUtil() {
    }

    /**
     * @return true when the class has a readable property of that name
     */
    public static boolean hasProperty(final String propertyName, final Class<?> entityClass) {
        final PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(entityClass, propertyName);
        return pd != null && pd.getReadMethod() != null;
    }

    /**
     * @return the value of the named property of the entity, which must have it
     */
    public static Object getProperty(final String propertyName, final Object entity) {
        final Method getter = BeanUtils.getPropertyDescriptor(entity.getClass(), propertyName).getReadMethod();
        ReflectionUtils.makeAccessible(getter);
        return ReflectionUtils.invokeMethod(getter, entity);
    }
}
