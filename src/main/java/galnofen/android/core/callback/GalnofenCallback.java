package galnofen.android.core.callback;

import galnofen.android.util.annotations.AsurClass;

/**
 * Empty interface, used for Generic Typing. It Associate with @see
 * {@link CallbackCenter} for the invocation.
 * 
 */
@AsurClass
public interface GalnofenCallback {

}
