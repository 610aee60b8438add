/*
 * Base class for tests that drive the app through Start and check the lines it prints. Every test
 * gets a fresh launch before it and a finish after it, so a running service is destroyed between
 * tests. out is redirected into two buffers. lines is cleared by each play and so returns only
 * that call's output. sinceAwait keeps growing until await consumes it.
 */
package tr.com.syveza.yaknet_authenticator

import example.Start
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs the app through the start: MainActivity's channel, the device and the host, reading what it prints. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file that holds the app's settings, opened here so tests can read stored
     * values directly.
     */
    val prefs = app.getSharedPreferences("yaknet_push_prefs_v1", 0)
    private val lines = mutableListOf<String>()
    private val sinceAwait = mutableListOf<String>()
    val start = Start().also { it.out = { line -> lines += line; sinceAwait += line } }

    @Before
    fun launchApp() = start.launch()

    @After
    fun finishApp() = start.finish()

    /**
     * Builds one script line; call("getCacheDir") gives {"call":"getCacheDir","args":{}}, an empty
     * args map rather than none.
     */
    fun call(method: String, vararg args: Pair<String, Any?>): String =
        JSONObject().put("call", method).put("args", JSONObject(mapOf(*args))).toString()

    /**
     * Builds a one-key step line such as {"wait":0.2}.
     */
    fun step(key: String, value: Any): String = JSONObject().put(key, value).toString()

    /** Plays the steps and returns what the start printed for them. */
    fun play(vararg steps: String): List<String> {
        lines.clear()
        start.play(steps.toList())
        return lines.toList()
    }

    /**
     * Lets the app run until it has printed the expected line since the last await (failing after the given
     * seconds), returning all it printed since then.
     */
    fun await(expected: String, seconds: Int = 10): List<String> {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        // Each round advances real and looper time by at least 0.2 seconds, so the default limit
        // of 10 seconds allows about fifty rounds at most.
        while (expected !in sinceAwait && System.currentTimeMillis() < deadline) {
            play(step("wait", 0.2))
        }
        val seen = sinceAwait.toList()
        // Clearing here makes the next await look only at output printed after this one returned.
        sinceAwait.clear()
        assertTrue("no '$expected' in $seen", expected in seen)
        return seen
    }

    /**
     * The exact line Start prints for an onServiceState event, with running before status, in the
     * order MainActivity builds the map.
     */
    fun state(running: Boolean, status: String) = "event onServiceState: {\"running\":$running,\"status\":\"$status\"}"
}
