/*
 * Mutable style shared by reference between a configuration and the activity showing it; setters
 * and JSON updates change what the next applyStyle uses.
 */
package galnofen.android.core.ui;

import org.json.JSONObject;

/**
 * How GalnofenActivity shows its view: the theme, the size ("dim": "100%", "N%" of the screen, or
 * "WxH" in dp), the exit animation (0 = none) and whether the view scrolls.
 */
public class GalnofenViewStyle {
    /**
     * The defaults are translucent without a title bar and a window filling the whole screen.
     */
    private int theme = android.R.style.Theme_Translucent_NoTitleBar;
    private String dim = "100%";
    private int exitAnimation;
    private boolean scrollable;

    public GalnofenViewStyle() {
    }

    /**
     * Applies the keys a "setStyle" call or the envars "style" object carries.
     */
    public void update(JSONObject style) {
        // Only dim and scrollable come from JSON: absent keys keep the current value, and a null
        // object changes nothing. Theme and exit animation are set only in code.
        if (style != null) {
            dim = style.optString("dim", dim);
            scrollable = style.optBoolean("scrollable", scrollable);
        }
    }

    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public int getExitAnimation() {
        return exitAnimation;
    }

    public void setExitAnimation(int exitAnimation) {
        this.exitAnimation = exitAnimation;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
