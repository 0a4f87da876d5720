/*
 * A single static connectivity check built on ConnectivityManager, usable with any Context.
 */
package vigilant.com.auxlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Comprueba si hay conexión por WIFI o por datos móviles
 */
public class NetUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A null NetworkInfo, as on a device without that radio, counts as disconnected. Only
        // TYPE_WIFI and TYPE_MOBILE are checked, so a link of any other type, such as Ethernet,
        // yields false.
        return (wifi != null && wifi.isConnected()) || (network != null && network.isConnected());
    }

}
