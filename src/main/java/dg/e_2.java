package dg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a persisted field, as ORMLite's DatabaseField does. DBHelper turns it into the field's
 * column config.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface e_2 {

    String columnName() default "";

    boolean generatedId() default false;
}
