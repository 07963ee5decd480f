/*
 * Runtime-retained marker for types and fields, so reflection can read its name and index values
 * while the app runs.
 */
package me.mivador.video.polymerization.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface NeedStore {
    String name() default ""; // 表名，列名

    boolean index() default false;
}
