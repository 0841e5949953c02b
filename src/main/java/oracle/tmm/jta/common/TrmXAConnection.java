/*
 * Declares a CDI qualifier with no members, kept at runtime, usable on types, methods, fields and
 * parameters.
 */
package oracle.tmm.jta.common;

import jakarta.inject.Qualifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface TrmXAConnection {
}
