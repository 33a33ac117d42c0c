/*
 * Plain holder that GalnofenActivity reads in onCreate, applyStyle and onDestroy; style is shared
 * by reference, so updates to it reach the activity.
 */
package galnofen.android.core.ui;

import android.view.View;

import java.lang.ref.WeakReference;

import galnofen.android.core.callback.CallbackCenter;

/**
 * What GalnofenActivity shows for one id: the style, the view, and the callback center its
 * callbacks go through.
 */
public class GalnofenActivityMetadata {
    private final GalnofenViewStyle style;
    private final View view;
    private final WeakReference<CallbackCenter> callbackCenterRef;

    public GalnofenActivityMetadata(GalnofenViewStyle style, View view, WeakReference<CallbackCenter> callbackCenterRef) {
        this.style = style;
        this.view = view;
        this.callbackCenterRef = callbackCenterRef;
    }

    public GalnofenViewStyle getStyle() {
        return style;
    }

    public View getView() {
        return view;
    }

    public CallbackCenter getCallbackCenter() {
        // The weak reference does not keep the callback center alive, so this can return null,
        // which onCreate treats as a reason to finish.
        return callbackCenterRef.get();
    }
}
