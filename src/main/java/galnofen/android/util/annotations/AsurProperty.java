package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on methods with source retention, so the property name and type only matter to tools that
 * read source and never change runtime behaviour.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface AsurProperty {
    
    /**
     * the name of the property.
     * default property name is the getter method name minus the prefix get/is
     * e.g getTestProject() == testProject
     * 
     * For more custom name, set the name here. e.g "SPECIAL_NAME"
     * @return
     */
    String iosName() default "";
    
    /**
     * for iosType, please ignore this parameter as it will auto detect from method return type.
     * But in certain case, you will need to explicit set the type, such as when the return type is
     * JsonObject, you need to set it to {id}
     * @return
     */
    String iosType() default "";
    
}
