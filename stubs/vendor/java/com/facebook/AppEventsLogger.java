// Stand-in for the Facebook Android SDK 3.x AppEventsLogger; plain own code. The events an app logs are
// posted, as Facebook keeps them, to "<appId>/activities" in the graph Request holds: each with
// "_eventName" and its parameters; a purchase is "fb_mobile_purchase" with "_valueToSum" and
// "fb_currency"; activateApp is "fb_mobile_activate_app".
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

	private final String appId;

	private AppEventsLogger(String appId) {
		this.appId = appId;
	}

	public static void activateApp(Context context, String applicationId) {
		new AppEventsLogger(applicationId).logEvent("fb_mobile_activate_app", new Bundle());
	}

	public static AppEventsLogger newLogger(Context context, String applicationId, Session session) {
		return new AppEventsLogger(applicationId);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
		event.putString("_eventName", eventName);
		try {
			// Posts each event at once on the calling thread, where the Facebook SDK queues events
			// and sends them in batches.
			Request.post(appId + "/activities", event);
		} catch (Exception e) {
			throw new FacebookException(e);
		}
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Bundle event = new Bundle();
		event.putDouble("_valueToSum", purchaseAmount.doubleValue());
		event.putString("fb_currency", currency.getCurrencyCode());
		logEvent("fb_mobile_purchase", event);
	}
}
