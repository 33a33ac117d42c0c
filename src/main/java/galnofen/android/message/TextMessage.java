/*
 * A message whose "body" carries a "text" template, filled in by StringInterpolation with the
 * message data and the remaining body fields as variables. The caller's default string is used,
 * and interpolated the same way, when the body has no "text" key.
 */
package galnofen.android.message;

import java.io.Serializable;

import galnofen.android.TextSupport;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.StringInterpolation;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

/**
 * Represent a text message.
 */
@AsurClass
public class TextMessage extends Message implements Serializable, TextSupport {

    public TextMessage(JSONObject data) {
        super(data);
    }

    private String getText() {
        // Reads body.text as is, without interpolation; used by toString and by the public
        // overload.
        return JsonHelper.traverse(getData(), new String[]{"body", "text"}).asString();
    }

    /**
     * Get text of this text message.
     *
     * @param defaultString the default string when text is missing
     * @return text of this text message
     */
    @Override
    public String getText(String defaultString) {
        // A missing body becomes an empty object, so the default string is used.
        JSONObject body = JsonHelper.traverse(getData(), new String[]{"body"}).asJSONObject(new JSONObject());
        JSONObject envars = JsonHelper.mergeJSONObject(new JSONObject(), body);
        // Every body field except "text" becomes an interpolation variable.
        envars.remove("text");
        StringInterpolation interpolation = new StringInterpolation(getData(), envars);
        // The default string is interpolated too, not returned verbatim.
        return interpolation.interpolateString(body.has("text") ? getText() : defaultString);
    }

    @Override
    public String toString() {
        return String.format("TextMessage:%s %s", new Object[]{getText(), super.toString()});
    }
}
