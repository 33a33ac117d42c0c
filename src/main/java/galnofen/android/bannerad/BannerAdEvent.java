/*
 * Carries the state of one banner ad request: event name, activity, cargo, chosen size, feature
 * and param strings, and the exceptions gathered along the way. It also keeps the channels used to
 * look up the BannerAdCallback that receives its results.
 */
package galnofen.android.bannerad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.ui.Dimension;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class BannerAdEvent {
    private CallbackCenter callbackCenter;
    private Channel[] channels;
    private String event;
    private Activity activity;
    private JSONObject cargo;
    private BannerSize bannerSize;
    private Dimension dimension;
    private List<BannerAdException> exceptions;
    private String feature;
    private String param;


    public BannerAdEvent(CallbackCenter callbackCenter, String event, Activity activity, JSONObject cargo, Channel... channels) {
        this.callbackCenter = callbackCenter;
        this.event = event;
        this.activity = activity;
        this.channels = channels;
        // A null cargo is replaced by an empty object, so getCargo never returns null.
        this.cargo = cargo == null ? new JSONObject() : cargo;
        // Starts with an empty mutable list so addException works without a prior setter call.
        this.setExceptions(new ArrayList<BannerAdException>());
    }

    public BannerAdCallback getCallback() {
        // Looks the callback up on each call, over the channels fixed at construction.
        return callbackCenter.getCallback(BannerAdCallback.class, channels);
    }

    public List<BannerAdException> getExceptions() {
        return this.exceptions;
    }

    public Activity getActivity() {
        return this.activity;
    }


    public BannerSize getBannerSize(){
       return this.bannerSize;
    }

    public Dimension getBannerSizeDimension() {
        // An explicit Dimension wins; otherwise one is built from the enum text, so Size320x50
        // gives Dimension("320x50"). One of the two setters must have been called first.
        return dimension == null ? new Dimension(this.bannerSize.toString()): dimension;
    }

    public JSONObject getCargo() {
        return this.cargo;
    }

    public void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * This overload sets only the Dimension; getBannerSize still returns the enum value, if any.
     */
    public void setBannerSize(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getEvent() {
        return event;
    }

    public void setExceptions(List<BannerAdException> exceptions) {
        this.exceptions = exceptions;
    }

    public void addException(BannerAdException e) {
        exceptions.add(e);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }


}
