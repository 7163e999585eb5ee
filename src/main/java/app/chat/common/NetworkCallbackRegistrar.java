/*
 * Registers a default-network callback at most once per process and forwards each availability
 * gain or loss to ChatCommonHelper.
 */
package app.chat.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

public class NetworkCallbackRegistrar {
    private static final NetworkCallbackRegistrar instance = new NetworkCallbackRegistrar();
    private boolean registered = false;

    private NetworkCallbackRegistrar(){};

    public void registerNetworkCallback(Context context) {
        if(registered) {
            return;
        }

        // The flag is set before registering, so a registration that throws is not attempted again
        // by later calls.
        registered = true;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The anonymous callback captures context and passes it, with the network and an
            // available flag, on every change.
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    ChatCommonHelper.onNetworkAvailabilityChanged(context, network, true);
                }

                @Override
                public void onLost(Network network) {
                    ChatCommonHelper.onNetworkAvailabilityChanged(context, network, false);
                }
            });
        } catch (Exception e) {
            // registration failures are ignored
        }
    }

    public static NetworkCallbackRegistrar getInstance() {
        return instance;
    }
}
