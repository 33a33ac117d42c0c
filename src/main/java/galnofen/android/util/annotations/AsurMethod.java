package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source retention, so none of these values, runOnUIThread included, are visible at runtime. It
 * applies to constructors as well as methods.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface AsurMethod {
	
	/**
	* Name of method 
	* @return
	*/
	String asurName() default "";
	
	/**
	 * Name of method 
	 * @return
	 */
	String iosName() default "";		
	
	/**
	 * String array for native method params (IOS only) (i.e.,{int,String,long})
	 * @return
	 */
	String[] iosParams() default {};				
	
	/**
	 * Return type (IOS only)
	 * @return
	 */
	String iosReturnType() default "";
	
	/**
	 * boolean indicate if the method is only for Android 
	 * @return
	 */
	boolean isAndroidOnly() default false;
	
	/**
	 * boolean indicate if the method is only for IOS 
	 * @return
	 */
	boolean isIOSOnly() default false;
	
	/**
	 * boolean indicate if the method should run on UI thread
	 * @return
	 */
	boolean runOnUIThread() default false;
		
	/**
	 * boolean true if method is static for IOS
	 * @return
	 */
	boolean isStaticOnIOS() default false;			
}
