package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention, unlike the other Asur annotations, so this one can be read by reflection on
 * the class. Nothing here stops both platform-only flags being set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AsurClass {
	
	/**
	* Name of class 
	* @return
	*/
	String asurName() default "";	
	
	/**
	 * Name of class 
	 * @return
	 */
	String iosName() default "";			
	
	/**
	 * boolean indicate if the class/interface/enum is only for Android 
	 * @return
	 */
	boolean isAndroidOnly() default false;
	
	/**
	 * boolean indicate if the class/interface/enum is only for IOS 
	 * @return
	 */
	boolean isIOSOnly() default false;
	
	/**
	 * boolean indicate if generate IOS bridge
	 * @return
	 */
	boolean generateIOSBridge() default true;	
}
