/*
 * Contract for objects that expose a JSON cargo object through getCargo.
 */
package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public interface CargoSupport {
    public JSONObject getCargo();
}
