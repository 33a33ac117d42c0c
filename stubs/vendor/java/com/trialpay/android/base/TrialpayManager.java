// Stand-in for TrialPay's manager (com.trialpay.android.base.TrialpayManager), with only the members
// Galnofen's TrialpayPlugin calls. A touchpoint registered with an integration code opens its offer
// wall as a dialog over the Activity; closing it tells the listeners. Without a code it is not available.
package com.trialpay.android.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrialpayManager {
    private static TrialpayManager instance;
    private Activity activity;
    private String sid;
    private final Map<String, String> vics = new HashMap<String, String>();
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public static class EventListener {
        public void onOpen(String touchpointName) { }
        public void onClose(String touchpointName) { }
        /**
         * Never called in this stub; TrialPay calls it when a touchpoint's balance changes.
         */
        public void onBalanceUpdate(String touchpointName) { }
    }

    public static synchronized TrialpayManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new TrialpayManager();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void registerVic(String touchpointName, String integrationCode) {
        vics.put(touchpointName, integrationCode);
    }

    public boolean isAvailable(String touchpointName) {
        String code = vics.get(touchpointName);
        return code != null && code.length() > 0 && sid != null;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void open(final String touchpointName) {
        if (!isAvailable(touchpointName) || activity == null) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setText("TrialPay offers " + vics.get(touchpointName));
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                for (EventListener l : new ArrayList<EventListener>(listeners)) {
                    l.onClose(touchpointName);
                }
            }
        });
        dialog.show();
        for (EventListener l : new ArrayList<EventListener>(listeners)) {
            l.onOpen(touchpointName);
        }
    }
}
