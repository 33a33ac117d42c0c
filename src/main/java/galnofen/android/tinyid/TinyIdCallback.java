package galnofen.android.tinyid;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.tinyid.exception.TinyIdException;
import galnofen.android.util.annotations.AsurClass;

/**
 * The handlers deliver either a tinyId with a null exception, or a null tinyId with an exception.
 */
@AsurClass
public interface TinyIdCallback extends GalnofenCallback {
    /**
     * Callback for create
     * @param tinyId
     * @param tinyIdException
     */
    public void onTinyIdCreate(String tinyId, TinyIdException tinyIdException);
    
    /**
     * Callback for find
     * @param tinyId
     * @param tinyIdException
     */
    public void onTinyIdFind(String tinyId, TinyIdException tinyIdException);
}
