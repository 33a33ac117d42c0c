package galnofen.android.core.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines plugin meta data such as version, preload and so on
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Plugin {

    /**
     * Ensure plugin are created in order
     */
    public String ensureExist() default "";

    /**
     * Semantic Ver. eg. 1.0.0
     */
    public String version();

    /**
     * Preload plugin at start up
     * @return True if should preload this plugin
     */
    public boolean preload() default false;

    /**
     * Minimum OS version that this plugin can support
     */
    public int minimumOSVersion() default Integer.MIN_VALUE;

    /**
     * Maximum OS version that this plugin can support
     */
    public int maximumOSVersion() default Integer.MAX_VALUE;
}
