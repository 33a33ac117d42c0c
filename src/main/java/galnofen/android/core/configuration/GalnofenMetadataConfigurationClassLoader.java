package galnofen.android.core.configuration;

import java.lang.reflect.Constructor;

import galnofen.android.GalnofenException;

/**
 * Loads and instantiates a Configuration class by its class name.
 * 
 */
public class GalnofenMetadataConfigurationClassLoader {

    Configuration configuration;

    String className;

    public GalnofenMetadataConfigurationClassLoader(String className) {
        this.className = className;
    }

    /**
     * Instantiates the class once through its public no-argument constructor, then returns the
     * cached instance; any failure is wrapped in a GalnofenException naming the class.
     */
    public Configuration getConfiguration() throws GalnofenException {
        if (this.configuration == null) {
            try {
                Class<?> clz = Class.forName(this.className);
                Constructor<?> cons = clz.getConstructor();
                Object obj = cons.newInstance();
                if (Configuration.class.isInstance(obj)) {
                    this.configuration = (Configuration) obj;
                } else {
                    // This throw is caught by the catch below and wrapped again, with this
                    // exception as the cause.
                    throw new GalnofenException("Configuration class " + this.className
                            + " not an instance of interface : "
                            + Configuration.class.getName());
                }

            } catch (Throwable e) {
                throw new GalnofenException("Cannot load configuration class with name : "
                        + this.className, e);
            }
        }
        return this.configuration;
    }
}
