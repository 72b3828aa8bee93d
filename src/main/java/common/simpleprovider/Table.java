/*
 * Runtime-retained class annotation giving a table name, its starting schema version, and a flag
 * marking its schema unmanaged.
 */
package common.simpleprovider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Table {
    String value() default "";

    int since() default 1;

    boolean schemaUnmanaged() default false;
}
