/*
 * Runtime-retained field annotation describing a table column: its storage type, key, unique and
 * not-null flags, the schema version it appears in (default 1), and extra constraint text.
 */
package common.simpleprovider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {
    FieldType value();

    boolean primaryKey() default false;
    boolean unique() default false;
    boolean notNull() default false;

    int since() default 1;
    String constraints() default "";

    static enum FieldType {
        NULL,
        INTEGER,
        FLOAT,
        TEXT,
        BLOB,
        REAL,
    }
}
