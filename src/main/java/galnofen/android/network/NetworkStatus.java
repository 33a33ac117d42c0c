package galnofen.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the information of network connectivity status.
 */
@AsurClass
public class NetworkStatus {

    private boolean isWWANAvailable = false;
    private boolean isWifiAvailable = false;
    private NetworkInfo networkInfo;
    private NetworkInfo.State state;
    private Context context;

    /**
     * The status is read once here. It stays a snapshot until update() is called again.
     */
    public NetworkStatus(Context context) {
        this.context = context;
        update();
    }

    public void update() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm.getActiveNetworkInfo();
        // Only an active network that is connected or connecting sets a flag. Wifi and mobile
        // exclude each other, and a network of another type clears both.
        if (networkInfo != null) {
            if (networkInfo.isConnectedOrConnecting()) {
                isWifiAvailable = false;
                isWWANAvailable = false;
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifiAvailable = true;
                    isWWANAvailable = false;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    isWifiAvailable = false;
                    isWWANAvailable = true;
                }
            } else {
                isWifiAvailable = false;
                isWWANAvailable = false;
            }
        } else {
            isWifiAvailable = false;
            isWWANAvailable = false;
        }
    }

    /**
     * Check the device is online.
     *
     * @return Online = true
     */
    public boolean isOnline() {
        // True for any connected or connecting network. It can be true while both the wifi and
        // WWAN flags are false.
        return networkInfo != null ? networkInfo.isConnectedOrConnecting() : false;
    }

    /**
     * Check the device is working on mobile network.
     *
     * @return true if working on mobile network
     */
    public boolean isWWANAvailable() {
        return isWWANAvailable;
    }

    /**
     * Check the device is working on wifi network.
     *
     * @return true if working on wifi network
     */
    public boolean isWifiAvailable() {
        return isWifiAvailable;
    }

    /**
     * Get the json representation of the current network connectivity status
     *
     * @return JSONOject representation of the connection status
     */
    public JSONObject toJson() {
        JSONObject network = new JSONObject();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // With neither flag set, the result has no "type" key.
            if (this.isWifiAvailable()) {
                network.put("type", "wifi");
            }

            if (this.isWWANAvailable()) {
                int telephonyType = telephonyManager.getNetworkType();
                // Stored as the raw TelephonyManager network-type int.
                network.put("telephonyType", telephonyType);

                // UMTS, HSDPA, CDMA, EVDO_0 and EVDO_A map to 3g. LTE maps to 4g. GPRS and EDGE
                // map to 2g. Every other type is plain "mobile".
                if (telephonyType == TelephonyManager.NETWORK_TYPE_UMTS
                        || telephonyType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || telephonyType == TelephonyManager.NETWORK_TYPE_CDMA
                        || telephonyType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || telephonyType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                    network.put("type", "mobile.3g");
                } else if (telephonyType == TelephonyManager.NETWORK_TYPE_LTE) {
                    network.put("type", "mobile.4g");
                } else if (telephonyType == TelephonyManager.NETWORK_TYPE_GPRS
                        || telephonyType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    network.put("type", "mobile.2g");
                } else {
                    network.put("type", "mobile");
                }
            }

            // The carrier is added whenever the operator name is non-empty, even on wifi or when
            // offline.
            String carrierName = telephonyManager.getNetworkOperatorName();
            if (carrierName != null && !carrierName.equals("")) {
                network.put("carrier", carrierName);
            }

        } catch (JSONException e) {
            // On a JSON error, whatever keys were already put are still returned.
            e.printStackTrace();
        }
        return network;
    }
}
