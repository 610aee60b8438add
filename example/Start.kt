/*
 * Drives the app inside Robolectric, acting both as the Flutter side and as the Android host.
 * launch prepares the device and builds the activity, play turns each script line into one step
 * followed by settle, and finish destroys any running service. Apart from method results, all
 * output comes from settle. It runs the main looper, starts or destroys the push service as
 * intents ask, and reports Dart events, notification changes and started activities through out.
 * The activity controller, the service controller and the map of notifications last seen are the
 * state these steps share.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import tr.com.syveza.yaknet_authenticator.MainActivity
import tr.com.syveza.yaknet_authenticator.YakNetPushService

/**
 * The app's start: Robolectric is the Android host. It installs the device's keystore and a network
 * with internet, launches MainActivity, then plays the Dart side and the device from a script of
 * one JSON a line (-Dscript=FILE), printing every result, event sent to Dart, notification and
 * started activity.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Connectivity, network and networkInfo are captured once at construction. The !! fails fast
     * when no active network exists, and networkInfo is kept so a later network step can restore
     * it after setting it to null.
     */
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val network = connectivity.activeNetwork!!
    private val networkInfo = connectivity.activeNetworkInfo
    /**
     * Set by launch and replaced by a tap step, so launch must run before play or finish.
     */
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * Incremented before each onStartCommand, so start ids handed to the service run 1, 2, 3
     * across the whole run.
     */
    private var startId = 0
    /**
     * Maps each notification id to the Notification object settle saw last; comparing against it
     * is how settle tells new, reposted and cancelled notifications apart.
     */
    private val shown = HashMap<Int, Notification>()

    /** Where the start prints; the tests read it. */
    var out: (String) -> Unit = ::println
    /**
     * Controller of the one push service instance the host keeps; it is null until a start intent
     * arrives, and again after the service stops itself or finish destroys it.
     */
    var service: ServiceController<YakNetPushService>? = null
        private set

    @Test
    fun run() {
        launch()
        // Falls back to the sample script when no script property is set; a relative path resolves
        // against the working directory.
        play(File(System.getProperty("script") ?: "example/sample.jsonl").readLines())
        finish()
    }

    /** The device's part, then MainActivity launched as Android would. */
    fun launch(intent: Intent? = null) {
        AndroidKeyStoreProvider.install()
        // Android's HttpURLConnection is OkHttp's; a JVM takes one factory, so a second start keeps the first.
        runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient())) }
        // Gives the active network the internet capability, so code that checks capabilities sees
        // a connected device.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // setup takes the activity through create, start and resume, so configureFlutterEngine has
        // run and the channel handler exists before settle or any call.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    fun play(lines: List<String>) {
        // Blank lines are skipped; every other line must be one JSON object, or JSONObject throws
        // and the run stops.
        for (line in lines.filter { it.isNotBlank() }) {
            step(JSONObject(line))
            // Settling after each step keeps the printed lines in step order, each step's
            // consequences right after it.
            settle()
        }
    }

    fun finish() {
        // Destroying the service before the last settle lets its final state events and
        // notification cancels be printed.
        service?.destroy()
        service = null
        settle()
    }

    private fun step(step: JSONObject) {
        when {
            step.has("call") -> call(step.getString("call"), step.optJSONObject("args"))
            step.has("wait") -> {
                // Waits in real time but advances the looper clock only by the time each slice
                // really took, so delayed messages fire as they would on a device; a wait of 0.2
                // runs about four 50 ms slices, each followed by settle.
                var last = System.nanoTime()
                val end = last + (step.getDouble("wait") * 1e9).toLong()
                while (System.nanoTime() < end) {
                    Thread.sleep(50)
                    val now = System.nanoTime()
                    looper.idleFor(Duration.ofNanos(now - last))
                    last = now
                    settle()
                }
            }
            step.has("network") -> {
                // Any value other than available counts as a lost network.
                val available = step.getString("network") == "available"
                // Unavailable clears the active network info and the default-network flag;
                // available restores the info captured at construction.
                shadowOf(connectivity).setActiveNetworkInfo(if (available) networkInfo else null)
                shadowOf(connectivity).setDefaultNetworkActive(available)
                // The callbacks are copied first, since one may register or unregister callbacks
                // while being told, which would change the list being iterated.
                for (callback in shadowOf(connectivity).networkCallbacks.toList()) {
                    if (available) callback.onAvailable(network) else callback.onLost(network)
                }
            }
            // Aiming the broadcast at the app's own package delivers boot completed only to its
            // receivers.
            step.has("boot") -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
            step.has("tap") -> {
                val id = step.getString("tap")
                // Finds the shown notification whose content intent carries the given prompt id;
                // first throws when none matches, which fails the run.
                val tapped = shown.values.first {
                    shadowOf(it.contentIntent).savedIntent.getStringExtra("open_prompt_id") == id
                }
                tapped.contentIntent.send()
                // Peeking leaves the intent queued, so the next settle still prints it as an
                // activity line.
                val intent = shadowOf(app).peekNextStartedActivity()
                settle()
                // The current activity is torn down and a new one built from the tapped intent, so
                // configureFlutterEngine reads the prompt id and replaces the service's static
                // listeners.
                activity.pause().stop().destroy()
                activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            }
            step.has("grant") -> shadowOf(app).grantPermissions(step.getString("grant"))
            // Creates the parent folders, then writes 64 bytes counting 0 to 63, so installApk
            // finds a real, non-empty file.
            step.has("write") -> File(expand(step.getString("write"))).apply { parentFile?.mkdirs() }
                .writeBytes(ByteArray(64) { it.toByte() })
            else -> out("unknown step $step")
        }
    }

    private fun call(method: String, args: JSONObject?) {
        // Builds the map a real MethodCall carries: strings get the cacheDir token expanded, JSON
        // null becomes null, and numbers and booleans pass through; a step without args gives null
        // arguments.
        val arguments = args?.keys()?.asSequence()?.associateWith { key ->
            args.get(key).let { if (it is String) expand(it) else if (it == JSONObject.NULL) null else it }
        }
        // single needs exactly one registered handler, so a second channel registration would fail
        // every call.
        val handler = activity.get().flutterEngine.dartExecutor.handlers.values.single()
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            // JSONObject.wrap leaves a string as it is and turns maps and lists into JSON, so
            // getCacheDir prints a bare path, status prints an object and null prints as null.
            override fun success(result: Any?) = out("result $method: ${JSONObject.wrap(result)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                out("error $method: $errorCode $errorMessage")
            override fun notImplemented() = out("notImplemented $method")
        })
    }

    /**
     * Only the literal ${cacheDir} token is replaced, by the app's cache directory path, so
     * scripts can name files there without knowing that path.
     */
    private fun expand(text: String) = text.replace("\${cacheDir}", app.cacheDir.absolutePath)

    /** The host's part: runs the main looper and the services the app starts or stops, then prints what happened. */
    private fun settle() {
        // Two rounds, so that looper work posted while a service starts, handles an intent or is
        // destroyed also runs, and any service started by that work is handled too.
        repeat(2) {
            looper.idle()
            while (true) {
                // Drains every started-service intent. The first intent creates the service and
                // later ones reuse it, the way repeated starts reach one running instance.
                val intent = shadowOf(app).nextStartedService ?: break
                val controller = service
                    ?: Robolectric.buildService(YakNetPushService::class.java, intent).create().also { service = it }
                controller.get().onStartCommand(intent, 0, ++startId)
            }
            service?.let {
                // A service that called stopSelf is destroyed and forgotten, so the next start
                // intent builds a fresh one.
                if (shadowOf(it.get()).isStoppedBySelf) {
                    it.destroy()
                    service = null
                }
            }
            looper.idle()
        }
        val dart = activity.get().flutterEngine.dartExecutor
        // Printing and clearing under the executor's own lock keeps an event added from another
        // thread meanwhile from being lost or printed twice.
        synchronized(dart) {
            dart.sent.forEach { out("event ${it.method}: ${JSONObject.wrap(it.arguments)}") }
            dart.sent.clear()
        }
        val active = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
            .associate { it.id to it.notification }
        // A notify line is printed when the id is new or its Notification object changed, as after
        // a repost; ids in shown that are no longer active are then reported as cancelled.
        for ((id, notification) in active) {
            if (shown[id] !== notification) {
                val extras = notification.extras
                out("notify $id: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
        (shown.keys - active.keys).forEach { out("cancel $it") }
        // shown is rebuilt from the active set, so the next settle compares against what is
        // showing now.
        shown.clear()
        shown.putAll(active)
        // Each started activity is consumed and printed once with its action, data and type, any
        // of which may print as null.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            out("activity ${intent.action} ${intent.data} ${intent.type}")
        }
    }
}
