/*
 * Source-only annotation that gives a field an optional iOS name.
 */
package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention drops this annotation at compile time, so it is never visible through runtime
 * reflection.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface AsurField {
	/**
	 * Name of field 
	 * @return
	 */
	String iosName() default "";
}
