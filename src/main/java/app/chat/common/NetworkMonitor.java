/*
 * Keeps the current connection kind in a static field, read with getType. It is updated either
 * from network callbacks through onNetworkChanged or by polling the active network through
 * updateType. Both paths classify a network with resolveType.
 */
package app.chat.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class NetworkMonitor {

    /**
     * Starts as NOT_CONNECTED until one of the update methods runs.
     */
    private static NetworkType currentType = NetworkType.NOT_CONNECTED;

    public static void onNetworkChanged(Context context, Network network, boolean availableStatus) {
        // A lost network sets NOT_CONNECTED directly, without checking whether another network is
        // still up.
        if (!availableStatus) {
            Log.d("AppNetworkConnectivity", "changeConnectedType: disconnected");
            currentType = NetworkType.NOT_CONNECTED;
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        currentType = resolveType(network, connectivityManager);

        Log.e("AppNetworkConnectivity", "changeConnectedType: " + currentType);
    }

    private static NetworkType getActiveType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkType connectedType = resolveType(activeNetwork, connectivityManager);
        Log.e("AppNetworkConnectivity", "connectedTypeOverM connected Type: " + connectedType);
        return connectedType;
    }

    /**
     * A null network or missing capabilities means NOT_CONNECTED, and a cellular transport means
     * MOBILE. Every other network, ethernet included, is reported as WIFI.
     */
    private static NetworkType resolveType(final Network network, final ConnectivityManager connectivityManager) {
        if (network == null) {
            return NetworkType.NOT_CONNECTED;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

        if (capabilities == null) {
            return NetworkType.NOT_CONNECTED;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.MOBILE;
        }

        return NetworkType.WIFI;
    }

    public static void updateType(Context context) {
        currentType = getActiveType(context);
    }

    public static NetworkType getType() {
        return currentType;
    }
}
