// Stand-in for the screen Tapjoy opens over the game: an event's content, or the offer wall, where
// tapping the offer completes it and earns OFFER_POINTS for the user.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TapjoyAdActivity extends Activity {
    /**
     * Fixed here; in Tapjoy, points come from each completed offer and arrive through Tapjoy's
     * servers.
     */
    static final int OFFER_POINTS = 30;
    private static TJEvent starting;
    private TJEvent event;

    static void start(Context context, TJEvent event) {
        starting = event;
        context.startActivity(new Intent(context, TapjoyAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        event = starting;
        starting = null;
        TextView view = new TextView(this);
        view.setText(event != null ? "Tapjoy " + event.name : "Tapjoy offers");
        if (event == null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TapjoyConnect.balance += OFFER_POINTS;
                    finish();
                }
            });
        }
        setContentView(view);
        if (event != null) {
            event.callback.contentDidShow(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (event != null) {
            event.callback.contentDidDisappear(event);
        }
    }
}
