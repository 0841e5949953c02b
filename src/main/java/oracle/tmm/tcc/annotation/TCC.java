/*
 * Marks resource methods or classes that take part in a TCC transaction; as a name binding, it
 * ties them to the filters that carry the same annotation.
 */
package oracle.tmm.tcc.annotation;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.temporal.ChronoUnit;

@NameBinding
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TCC {
    long timeLimit() default 0; // time in terms of timeUnit
    ChronoUnit timeUnit() default ChronoUnit.SECONDS;
}
