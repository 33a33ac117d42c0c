/*
 * Carries one takeover request to the app's callbacks. The event name and cargo are fixed when the
 * object is built. The activity, collected exceptions, first/last position and spinner choice are
 * set afterwards through the setters. A null cargo is replaced by an empty JSONObject, so getCargo
 * never returns null.
 */
package galnofen.android.takeover;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

/**
 * Carries one takeover request to the app's callbacks: event name, cargo, activity, the
 * exceptions collected from plugins, its place in the config sequence and the spinner choice.
 */
@AsurClass
public class TakeoverEvent {
    private final String event;
    private final JSONObject cargo;
    private Activity activity;
    /**
     * Starts empty and is handed out live by getExceptions, so entries added through addException
     * and entries added to the returned list go into the same list.
     */
    private final List<TakeoverException> exceptions = new ArrayList<TakeoverException>();
    private boolean first;
    private boolean last;
    /**
     * Boxed so it can hold null, which is its value until setSpinnerEnabled is called.
     */
    private Boolean spinnerEnabled;

    public TakeoverEvent(String event, JSONObject cargo) {
        this.event = event;
        this.cargo = cargo == null ? new JSONObject() : cargo;
    }

    public String getEvent() {
        return event;
    }

    public JSONObject getCargo() {
        return cargo;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public List<TakeoverException> getExceptions() {
        return exceptions;
    }

    public void addException(TakeoverException e) {
        exceptions.add(e);
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    /**
     * Null keeps the current spinner setting.
     */
    public Boolean getSpinnerEnabled() {
        return spinnerEnabled;
    }

    public void setSpinnerEnabled(Boolean spinnerEnabled) {
        this.spinnerEnabled = spinnerEnabled;
    }
}
