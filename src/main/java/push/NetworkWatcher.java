/*
 * Reacts to network changes for the push service, and only while its worker is active. When a
 * network becomes available and the state is not "connected_sse", it forces a reconnect: it sets
 * restartRequested, calls closeConnection, and wakes every thread waiting on lifecycleLock. When a
 * network is lost and isNetworkAvailable reports none, it reports the offline state.
 */
package push;

import android.net.ConnectivityManager;
import android.net.Network;

import h3.g_2;

import tr.com.syveza.yaknet_authenticator.YakNetPushService;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final YakNetPushService service;

    public NetworkWatcher(YakNetPushService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        g_2.e(network, "network");
        if (this.service.workerActive.get()) {
            // A live event stream already exists, so a new network does not trigger a reconnect.
            if (YakNetPushService.connectionState.equals("connected_sse")) {
                return;
            }
            // Set before closing, so a read failure in the worker loop is treated as a normal
            // CYCLE_OK end rather than a retryable error.
            this.service.restartRequested = true;
            this.service.closeConnection();
            synchronized (this.service.lifecycleLock) {
                this.service.lifecycleLock.notifyAll();
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        g_2.e(network, "network");
        if (this.service.workerActive.get() && !this.service.isNetworkAvailable()) {
            this.service.updateState("offline", "İnternet bağlantısı bekleniyor...");
        }
    }
}
