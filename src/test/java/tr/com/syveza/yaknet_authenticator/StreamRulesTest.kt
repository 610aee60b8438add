/*
 * Runs the service against an HttpServer inside the test. Its stream answer is scripted by status,
 * content type and body, and every request's path and nanoTime are logged. One test feeds a stream
 * of events and checks which of them reach Dart as onPrompts. The other tests read the request log
 * to check two rules. A stream refused with 404, 405 or a type other than an event stream must
 * fall back to polling at a steady gap. A 500 must be retried with growing delays.
 */
package tr.com.syveza.yaknet_authenticator

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules the worker loop rests on: event-stream parsing, and the fallback and backoff order of PollResult. */
class StreamRulesTest : AppTest() {
    /**
     * The list is synchronized because the server's pool threads append to it while the test
     * thread reads. times locks it to take a consistent copy.
     */
    private val requests = Collections.synchronizedList(mutableListOf<Pair<String, Long>>())
    private var streamStatus = 200
    private var streamType = "text/event-stream"
    private var streamBody = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        // createContext matches by prefix, so this one handler serves both the poll path and its
        // /stream child.
        createContext("/api/authenticator/prompts") { exchange ->
            val path = exchange.requestURI.path
            requests += path to System.nanoTime()
            val stream = path.endsWith("/stream")
            // The scripted stream is served once; later connections end at once with no event.
            val body = (if (stream) streamBody.also { streamBody = "" } else """{"prompts":[]}""").toByteArray()
            exchange.responseHeaders["Content-Type"] = if (stream) streamType else "application/json"
            // A length of -1 sends no body, so a spent script gives an empty reply; a non-empty
            // body is sent with its exact length.
            exchange.sendResponseHeaders(if (stream) streamStatus else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun startService() =
        play(call("syncBackgroundService", "token" to "tok", "backendUrl" to "http://127.0.0.1:${server.address.port}"))

    private fun stopService() = play(call("syncBackgroundService", "token" to "tok", "enabled" to false))

    /**
     * Returns the logged times of requests whose path ends with the suffix. The suffix /prompts
     * leaves out /stream, because that path ends differently.
     */
    private fun times(path: String) = synchronized(requests) { requests.filter { it.first.endsWith(path) }.map { it.second } }

    @Test
    fun eventStreamParsing() {
        // Each part tests one parsing rule. The comment line is skipped. The ping event is ignored
        // even though it carries prompts. Two data lines join into one JSON text for m1. An event
        // named prompts counts like an unnamed one.
        streamBody = """
            |: a comment line
            |event: ping
            |data: {"prompts":[{"id":"ignored","device":"Ping","location":"L"}]}
            |
            |data: {"prompts":
            |data:   [{"id":"m1","device":"Multi","location":"L"}]}
            |
            |event: prompts
            |data: {"prompts":[{"id":"p2","device":"Named","location":"L"}]}
            |
            |data: {"prompts":[]}
            |""".trimMargin()
        startService()
        val printed = await("event onPrompts: [{\"id\":\"p2\",\"device\":\"Named\",\"location\":\"L\"}]")
        // The first stream ends with the script, so waiting for the reconnect makes sure
        // everything it could yield has already been printed.
        val reconnected = await(state(true, "connected_sse"))
        assertEquals(
            listOf("event onPrompts: [{\"id\":\"m1\",\"device\":\"Multi\",\"location\":\"L\"}]",
                "event onPrompts: [{\"id\":\"p2\",\"device\":\"Named\",\"location\":\"L\"}]"),
            // The last event has no closing blank line, so it is dropped.
            (printed + reconnected).filter { it.startsWith("event onPrompts") }
        )
    }

    @Test
    fun anOfferlessStreamFallsBackToPollingEveryFourSecondsAndIsTriedAgainAfterAMinute() {
        // These are three ways of refusing a stream: not found, method not allowed, and a 200 that
        // is not an event stream.
        for ((status, type) in listOf(404 to "text/event-stream", 405 to "text/event-stream", 200 to "application/json")) {
            streamStatus = status
            streamType = type
            requests.clear()
            startService()
            await(state(true, "connected_poll"))
            stopService()
            // In every case the stream is asked first and the poll second.
            assertEquals(listOf("/api/authenticator/prompts/stream", "/api/authenticator/prompts"), requests.map { it.first }.take(2))
        }
        streamStatus = 404
        requests.clear()
        startService()
        // The gap is read from the server's own nanoTime log, so it is real time. The poll
        // interval must be 4 s, give or take half a second.
        while (times("/prompts").size < 2) play(step("wait", 0.2))
        val (first, second) = times("/prompts")
        assertEquals(4.0, (second - first) / 1e9, 0.5)
        // This moves the main looper 61 s ahead, past the one-minute mark, after which a second
        // stream request must appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        while (times("/stream").size < 2) play(step("wait", 0.2))
    }

    @Test
    fun serverErrorsBackOffTwoThenFourSeconds() {
        streamStatus = 500
        startService()
        // A 500 is retried on the stream rather than swapped for polling. The gaps are 2 s and
        // then 4 s, and no poll request is made at all.
        while (times("/stream").size < 3) play(step("wait", 0.2))
        val (first, second, third) = times("/stream")
        assertEquals(2.0, (second - first) / 1e9, 0.5)
        assertEquals(4.0, (third - second) / 1e9, 0.5)
        assertTrue(requests.none { it.first.endsWith("/prompts") })
    }
}
