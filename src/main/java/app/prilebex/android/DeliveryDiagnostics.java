/*
 * Reports connectivity events and recent process exits to PushService.diagnostic under the
 * "network" key. start registers one default-network callback per process. That callback logs
 * availability, loss, blocked status and capability changes, skipping repeats. networkState
 * reduces capabilities to a small JSON summary, and exits collects the last few process exit
 * reasons as a JSON array.
 */
package app.prilebex.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeliveryDiagnostics {
    /**
     * Set only after registration succeeds, so a failed start is retried on the next call.
     */
    private static boolean observing;

    static synchronized void start(Context context) {
        if (observing) return;
        Context appContext = context.getApplicationContext();
        try {
            ConnectivityManager manager = appContext.getSystemService(ConnectivityManager.class);
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                // Holds the last capability summary that was logged. It is reset on availability
                // and on loss, so the first capabilities of a new network are always logged even
                // if they match the old ones.
                private String last = "";
                @Override public void onAvailable(Network network) {
                    last = "";
                    PushService.diagnostic(appContext, "network", "network-available");
                }
                @Override public void onLost(Network network) {
                    last = "";
                    PushService.diagnostic(appContext, "network", "network-lost");
                }
                @Override public void onCapabilitiesChanged(Network network,
                                                            NetworkCapabilities caps) {
                    JSONObject state = networkState(caps);
                    String value = state.toString();
                    // Capability callbacks often repeat with the same values, so only a change in
                    // the summarised fields produces an entry.
                    if (!value.equals(last)) {
                        last = value;
                        PushService.diagnostic(appContext, "network", "network-changed", 0L, state);
                    }
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    try {
                        PushService.diagnostic(appContext, "network", "network-blocked",
                            0L, new JSONObject().put("blocked", blocked));
                    } catch (JSONException ignored) { }
                }
            });
            observing = true;
        } catch (RuntimeException e) {
            PushService.diagnostic(appContext, "network", "network-observer-unavailable");
        }
    }

    static JSONObject networkState(NetworkCapabilities caps) {
        JSONObject state = new JSONObject();
        try {
            // Cellular is tested before Wi-Fi, so a network with both transports reports cellular.
            // A null caps gives "none" and false for every flag.
            state.put("network", caps == null ? "none"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : "other")
                .put("validated", caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                .put("vpn", caps != null
                    && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                .put("metered", caps != null
                    && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        } catch (JSONException ignored) { }
        return state;
    }

    static JSONArray exits(Context context) {
        JSONArray result = new JSONArray();
        // Exit reasons need API 30; older devices and any lookup failure return an empty array.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                for (ApplicationExitInfo info : context.getSystemService(ActivityManager.class)
                    .getHistoricalProcessExitReasons(context.getPackageName(), 0, 3)) {
                    result.put(new JSONObject().put("time", info.getTimestamp())
                        .put("reason", info.getReason())
                        .put("importance", info.getImportance()));
                }
            } catch (Exception ignored) { }
        }
        return result;
    }
}
