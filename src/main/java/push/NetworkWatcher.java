package push;

import android.net.ConnectivityManager;
import android.net.Network;

import h3.g_2;

import kotlin.Unit;

import tr.com.syveza.yaknet_authenticator.YakNetPushService;

/**
 * Restarts the worker's connection when a network becomes available. Marks the service offline
 * when no network is left.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final YakNetPushService service;

    public NetworkWatcher(YakNetPushService yakNetPushService) {
        this.service = yakNetPushService;
    }

    @Override
    public final void onAvailable(Network network) {
        g_2.e(network, "network");
        if (this.service.workerActive.get()) {
            boolean isRunning = YakNetPushService.running;
            // A live event stream is left alone. Any other state, including polling or a wait, is
            // cut short so the next cycle starts on the new network.
            if (YakNetPushService.connectionState.equals("connected_sse")) {
                return;
            }
            YakNetPushService yakNetPushService = this.service;
            yakNetPushService.restartRequested = true;
            // restartRequested is set before the close, so the read error this causes is treated
            // as a normal cycle end.
            yakNetPushService.closeConnection();
            YakNetPushService lockOwner = this.service;
            synchronized (lockOwner.lifecycleLock) {
                // Wakes any thread waiting on this lock, ending a pending wait early.
                lockOwner.lifecycleLock.notifyAll();
                Unit unit = Unit.INSTANCE;
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        g_2.e(network, "network");
        YakNetPushService yakNetPushService = this.service;
        // Another network may still be up, so offline is shown only when none is available.
        if (yakNetPushService.workerActive.get() && !yakNetPushService.isNetworkAvailable()) {
            yakNetPushService.updateState("offline", "İnternet bağlantısı bekleniyor...");
        }
    }
}
