package oracle.tmm.jta.common;

import jakarta.enterprise.util.Nonbinding;
import jakarta.inject.Qualifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface TrmEntityManager {
    /**
     * The data source name; "" asks for the one registered without a name. Not binding: the producer reads it from the InjectionPoint.
     */
    @Nonbinding
    String name() default "";
}
