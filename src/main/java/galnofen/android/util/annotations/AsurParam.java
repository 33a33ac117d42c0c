package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source retention, so it marks a single parameter and is gone after compilation.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface AsurParam {
	/**
	 * true if you wish to ignore the method param when generating iOS native header.
	 * @return
	 */
	boolean ignore() default false;
}
