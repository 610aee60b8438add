/*
 * Runs a foreground service that keeps one background worker thread, built from PushLoopTask,
 * running while PushPrefs reports a token and an enabled service. onStartCommand starts that
 * thread once. On later starts it sets restartRequested, drops the open HTTP connection and wakes
 * any wait in waitForRetry. stopWorker and onDestroy clear workerActive and wake the worker the
 * same way. lifecycleLock is the monitor for these waits, the single-thread executor runs
 * connection disconnects, and mainHandler carries state and prompt callbacks to the main thread,
 * while companion fields hold process-wide listeners and state.
 */
package tr.com.syveza.yaknet_authenticator

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import foreground.ForegroundCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import push.notifications.NotificationHelper
import org.json.JSONArray
import org.json.JSONObject
import push.CallbackTask
import push.NetworkWatcher
import push.PushLoopTask
import push.PushPrefs
import state.Stoppable
import status.StatusListener
import coroutines.EventListener

class YakNetPushService : Service() {
    /**
     * True from the compareAndSet in onStartCommand until stopWorker or onDestroy clears it; while
     * it is true, further start commands restart the worker instead of creating a second thread.
     */
    @JvmField val workerActive = AtomicBoolean(false)
    /**
     * Monitor for waitForRetry; every wake-up path takes it before calling notifyAll.
     */
    @JvmField val lifecycleLock = Object()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs queued disconnects one after another. onDestroy shuts it down after its last
     * closeConnection, and tasks already queued still run.
     */
    val executor = Executors.newSingleThreadExecutor()
    @Volatile var workerThread: Thread? = null
    /**
     * closeConnection takes this value and clears it; volatile so a read on the main thread sees
     * the latest value.
     */
    @JvmField @Volatile var activeConnection: HttpURLConnection? = null
    /**
     * While set, waitForRetry returns at once without waiting.
     */
    @JvmField @Volatile var restartRequested = false
    var networkCallback: NetworkWatcher? = null
    /**
     * Text of the current status notification; updateState compares against it to skip posting an
     * unchanged message.
     */
    @Volatile var lastForegroundMessage: String = ""

    companion object {
        @JvmField @Volatile var promptsListener: StatusListener? = null
        @JvmField @Volatile var stateListener: EventListener? = null

        @JvmField @Volatile var unauthorizedListener: Stoppable? = null
        /**
         * Written on each updateState call; onDestroy leaves it at disconnected.
         */
        @JvmField @Volatile var connectionState: String = "disconnected"
        /**
         * True between onCreate and onDestroy of an instance.
         */
        @JvmField @Volatile var running: Boolean = false

        @JvmStatic
        @Throws(IOException::class)
        fun openConnection(readTimeout: Int, url: String, token: String, accept: String): HttpURLConnection {
            // Allows overriding the Host header for local endpoints.
            if (url.contains("127.0.0.1") || url.contains("localhost")) {
                // The property is process-wide and stays set for every later connection, not only
                // this one.
                System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
            }

            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = readTimeout
            connection.useCaches = false
            connection.doInput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", accept)
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Non-local URLs return here with the Host taken from the URL itself.
            if (!url.contains("127.0.0.1") && !url.contains("localhost")) {
                return connection
            }
            connection.setRequestProperty("Host", "developer-console.service.example")
            return connection
        }
    }

    /**
     * Marks the instance running, makes sure notification channels exist before the first status
     * notification is built, and enters the foreground at once. A failure to register the network
     * watcher is swallowed, so the service runs without it.
     */
    override fun onCreate() {
        super.onCreate()
        running = true

        NotificationHelper.ensureChannels(this)
        showForegroundNotification("Canl\u0131 bildirim ba\u011flant\u0131s\u0131 ba\u015flat\u0131l\u0131yor...")

        try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkWatcher(this)
            networkCallback = callback
            connectivityManager.registerDefaultNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command re-enters the foreground with the current text before any stop
        // check, so even a stop request posts the notification first.
        showForegroundNotification(lastForegroundMessage.ifEmpty { "Canl\u0131 bildirim ba\u011flant\u0131s\u0131 haz\u0131rlan\u0131yor..." })

        if (intent?.action == "tr.com.syveza.yaknet_authenticator.ACTION_STOP") {
            stopWorker()
            return START_NOT_STICKY
        }

        // A missing token or a disabled service stops the worker and asks the system not to
        // recreate the service.
        if (!PushPrefs.INSTANCE.hasToken(this) || !PushPrefs.isServiceEnabled(this)) {
            stopWorker()
            return START_NOT_STICKY
        }

        // Only the call that flips false to true creates a thread; as a daemon it does not keep
        // the process alive on its own.
        if (workerActive.compareAndSet(false, true)) {
            workerThread = Thread(PushLoopTask(this, 0), "YakNetPushWorker").apply {
                isDaemon = true
                start()
            }
        } else {
            // Restart path: the flag cuts waitForRetry short, disconnecting makes I/O on the
            // connection fail, and notifyAll ends a wait already in progress.
            restartRequested = true
            closeConnection()
            synchronized(lifecycleLock) { lifecycleLock.notifyAll() }
        }
        // START_STICKY lets the system recreate the service after it is killed; the next start
        // then arrives with a null intent and passes the stop-action check.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called when the foreground service exceeds its system time limit; stopping the worker leaves
     * the foreground and stops the service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopWorker()
        super.onTimeout(startId, fgsType)
    }

    /**
     * Teardown order matters: clear the flags, unregister the watcher, queue the disconnect, wake
     * and interrupt the worker, then shut down the executor so the queued disconnect still runs.
     * updateState gets a null message, so it records disconnected and posts the state callback
     * without touching the notification.
     */
    override fun onDestroy() {
        workerActive.set(false)
        running = false
        try {
            val callback = networkCallback
            if (callback != null) {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(callback)
                networkCallback = null
            }
        } catch (_: Exception) {
        }
        closeConnection()
        synchronized(lifecycleLock) { lifecycleLock.notifyAll() }
        workerThread?.interrupt()
        executor.shutdown()
        updateState("disconnected", null)
        super.onDestroy()
    }

    /**
     * Unlike onDestroy, this leaves running set and does not interrupt the thread; stopSelf leads
     * to onDestroy, which completes the teardown.
     */
    fun stopWorker() {
        workerActive.set(false)
        closeConnection()
        synchronized(lifecycleLock) { lifecycleLock.notifyAll() }
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        stopSelf()
    }

    /**
     * Blocks the calling thread for up to timeoutMs or until notified; 0 waits until notified. The
     * flags are checked again under the lock because every notifier changes them before taking it,
     * so a notify cannot fall between the check and the wait. An interrupt from onDestroy also
     * ends the wait, and catching the exception clears the interrupted status.
     */
    fun waitForRetry(timeoutMs: Long) {
        if (!workerActive.get()) return
        synchronized(lifecycleLock) {
            if (!workerActive.get() || restartRequested) return
            try {
                lifecycleLock.wait(timeoutMs)
            } catch (_: InterruptedException) {
            }
        }
    }

    /**
     * Passes the disconnect to the executor so the caller, which is the main thread in
     * onStartCommand and onDestroy, does not run it. A second call finds the field null and
     * returns.
     */
    fun closeConnection() {
        val connection = activeConnection ?: return
        activeConnection = null
        try {
            executor.execute { connection.disconnect() }
        } catch (_: Exception) {
            // Executor can be shutting down.
        }
    }

    /**
     * Example: {"prompts":[{"id":1}]} has length 1, so a 4000 ms wake lock covers the notification
     * sync. {} or a non-array prompts value gives an empty array: no wake lock, notifications are
     * synced against it, and "[]" is posted. Invalid JSON throws before the sync.
     */
    fun dispatchPrompts(json: String) {
        var wakeLock: PowerManager.WakeLock? = null
        try {
            val prompts = JSONObject(json).optJSONArray("prompts") ?: JSONArray()
            val needsWakeLock = prompts.length() > 0
            if (needsWakeLock) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YakNetAuthenticator:PromptDispatch")
                wakeLock.acquire(4000)
            }

            NotificationHelper.syncPrompts(this, prompts)
            val payload = prompts.toString()
            // Mode 1 hands the prompts to the prompts listener; updateState posts mode 0, the state.
            mainHandler.post(CallbackTask(payload, 1))
        } catch (_: Exception) {
            // Malformed prompt payloads are ignored.
        } finally {
            try {
                // The timed acquire may already have expired, so isHeld is checked before
                // releasing.
                if (wakeLock?.isHeld == true) wakeLock.release()
            } catch (_: Exception) {}
        }
    }

    /**
     * Returns false with no active network or no capabilities, and true only for the internet
     * capability; any exception in the lookup counts as available.
     */
    fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(active) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Records the text first, then enters the foreground: on API 34 and up with the remote
     * messaging type, on API 29 to 33 through startForeground29 with type 0, and on older releases
     * with id 10001.
     */
    fun showForegroundNotification(message: String) {
        lastForegroundMessage = message
        val notification = NotificationHelper.buildStatusNotification(this, message)
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> ForegroundCompat.startForeground34(this, notification, foregroundType)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ForegroundCompat.startForeground29(this, notification, foregroundType)
            else -> startForeground(10001, notification)
        }
    }

    /**
     * Always posts the status callback, but rebuilds the notification only for a non-null message
     * that differs from the last one, so two calls with the same message notify once. It uses id
     * 10001, the id the pre-Q foreground path uses.
     */
    fun updateState(status: String, message: String?) {
        connectionState = status
        if (message != null && message != lastForegroundMessage) {
            lastForegroundMessage = message
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(10001, NotificationHelper.buildStatusNotification(this, message))
        }
        mainHandler.post(CallbackTask(status, 0))
    }
}
