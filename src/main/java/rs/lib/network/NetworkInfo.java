/*
 * Reports offline as the negation of the system context's network-connected flag.
 */
package rs.lib.network;

import rs.lib.SystemContext;

/**
 * The device's network state.
 */
public class NetworkInfo {
    public static boolean isOffline() {
        return !SystemContext.getInstance().isNetworkConnected();
    }
}
