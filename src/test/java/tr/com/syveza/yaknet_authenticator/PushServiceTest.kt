/*
 * Drives the push service from its start command. syncBackgroundService points it at a local
 * PushBackend, and the test posts or deletes prompts on that backend over plain HTTP. It then
 * waits for the lines the app prints, such as notifications, connection states and events sent to
 * Dart. Each test covers one path: the stream, polling without a stream, a rejected token, a
 * refused port, network loss and return, the ways the worker ends, boot, and a tapped prompt.
 */
package tr.com.syveza.yaknet_authenticator

import android.content.Intent
import backend.PushBackend
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import push.PushPrefs

/** The push service through its start command, against the backend stand-in on a free port. */
class PushServiceTest : AppTest() {
    /**
     * Every PushBackend a test creates is kept here, so stopBackends can stop each server after
     * the test.
     */
    private val backends = mutableListOf<PushBackend>()

    @After
    fun stopBackends() = backends.forEach { it.server.stop(0) }

    /**
     * Port 0 lets the system pick a free port. The URL is built from the port actually bound, and
     * the token tok is the one sync sends by default.
     */
    private fun backend(stream: Boolean = true) =
        PushBackend(0, "tok", stream).also { backends += it }.let { "http://127.0.0.1:${it.port()}" }

    /**
     * enabled true turns the service on. The wrong-token test passes another token, which the
     * backend answers with 401 because the bearer header does not match.
     */
    private fun sync(url: String, token: String = "tok") =
        play(call("syncBackgroundService", "token" to token, "backendUrl" to url, "enabled" to true, "userEmail" to "a@b.c"))

    /**
     * A body is written only when one is given, so DELETE goes without one. Any status of 300 or
     * more fails the test, for example the 404 the backend gives when deleting an id it does not
     * hold.
     */
    private fun send(method: String, url: String, body: String? = null) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        assertTrue(connection.responseCode < 300)
        connection.disconnect()
    }

    /**
     * This is the notification a prompt from Pixel in Ankara should raise; the cancel line later
     * expects the same id 23521.
     */
    private val prompt = "notify 23521: DemoAuth Giriş Onayı | Pixel (Ankara) cihazından giriş yapılmaya çalışılıyor. Onaylamak için dokunun."

    @Test
    fun startConnectsToTheEventStreamInTheForeground() {
        sync(backend())
        val printed = await(state(true, "connected_sse"))
        assertTrue(printed.contains("notify 10001: DemoAuth Aktif | Canlı giriş onayı bağlantısı aktif"))
    }

    @Test
    fun streamedPromptsNotifyOnceAndCancelWhenGone() {
        val url = backend()
        sync(url)
        await(state(true, "connected_sse"))
        // The backend stores p1, bumps its version and wakes the open stream, which sends the full
        // prompt set as one event.
        send("POST", "$url/api/authenticator/prompts", """{"id":"p1","device":"Pixel","location":"Ankara"}""")
        assertTrue(await(prompt).contains("event onPrompts: [{\"id\":\"p1\",\"device\":\"Pixel\",\"location\":\"Ankara\"}]"))
        // The same id with a changed body replaces the stored entry and is streamed again.
        // onPrompts fires, but the prompt must not be notified a second time.
        send("POST", "$url/api/authenticator/prompts", """{"id":"p1","device":"Pixel","location":"Ankara","again":1}""")
        assertFalse(await("event onPrompts: [{\"id\":\"p1\",\"device\":\"Pixel\",\"location\":\"Ankara\",\"again\":1}]").contains(prompt))
        // The next streamed set no longer holds p1, so its notification 23521 is cancelled.
        send("DELETE", "$url/api/authenticator/prompts/p1")
        await("cancel 23521")
    }

    @Test
    fun withoutAStreamItPolls() {
        val url = backend(stream = false)
        // The prompt is posted before sync, so the first poll already finds it. Built without a
        // stream, the backend answers the stream path with 404.
        send("POST", "$url/api/authenticator/prompts", """{"id":"p1","device":"Pixel","location":"Ankara"}""")
        sync(url)
        assertTrue(await(prompt).contains(state(true, "connected_poll")))
    }

    @Test
    fun unauthorizedClearsTheStoredAuthAndStops() {
        // This fills notified_prompts_map first, so the check below shows that a 401 clears it
        // together with the token and email.
        play(call("showNotification", "promptId" to "p1"))
        sync(backend(), token = "wrong")
        val printed = await(state(false, "disconnected"))
        assertTrue(printed.contains("event onUnauthorized: null"))
        for (key in listOf("enc_token", "enc_token_iv", "user_email", "notified_prompts_map")) {
            assertFalse(key, prefs.contains(key))
        }
        assertNull(start.service)
    }

    @Test
    fun aRefusedConnectionIsRetried() {
        // Port 9 on localhost has nothing listening in this test, so the connection fails and the
        // worker reports reconnecting with its own notification text.
        sync("http://127.0.0.1:9")
        assertTrue(await(state(true, "reconnecting")).contains("notify 10001: DemoAuth Aktif | Bağlantı yeniden kuruluyor..."))
    }

    @Test
    fun networkLossGoesOfflineAndItsReturnReconnectsAtOnce() {
        sync(backend())
        await(state(true, "connected_sse"))
        // The lost network is reported as offline within this single step.
        assertTrue(play(step("network", "lost")).contains(state(true, "offline")))
        play(step("network", "available"))
        // The 3 s limit checks that a returning network reconnects at once rather than after a
        // retry delay.
        await(state(true, "connected_sse"), seconds = 3)
    }

    @Test
    fun stopActionDisabledServiceOrNoTokenEndTheWorker() {
        val url = backend()
        sync(url)
        await(state(true, "connected_sse"))
        // Turning the service off ends the worker straight away; the disconnected state appears in
        // this call's own output.
        assertTrue(play(call("syncBackgroundService", "token" to "tok", "backendUrl" to url, "enabled" to false)).contains(state(false, "disconnected")))
        sync(url)
        await(state(true, "connected_sse"))
        PushPrefs.INSTANCE.clearStoredAuth(app)
        // The service is started directly after the token is cleared. With no stored token, the
        // worker ends within one 0.1 s step.
        app.startForegroundService(Intent(app, YakNetPushService::class.java))
        assertTrue(play(step("wait", 0.1)).contains(state(false, "disconnected")))
    }

    @Test
    fun timeoutStopsTheWorker() {
        sync(backend())
        await(state(true, "connected_sse"))
        // onTimeout is called on the running service by hand. The worker flag must be off as soon
        // as it returns, and the disconnected state follows.
        start.service!!.get().onTimeout(1, 0x200)
        assertFalse(start.service!!.get().workerActive.get())
        await(state(false, "disconnected"))
    }

    @Test
    fun bootNotifiesOnlyWithTheServiceEnabledAndATokenStored() {
        // With nothing stored, boot prints nothing.
        assertEquals(emptyList<String>(), play(step("boot", true)))
        // A stored token with the service off still gives nothing on boot. Only after
        // service_enabled is set does boot raise notification 10002.
        play(call("syncBackgroundService", "token" to "tok", "enabled" to false))
        assertEquals(emptyList<String>(), play(step("boot", true)))
        prefs.edit().putBoolean("service_enabled", true).commit()
        assertEquals(
            listOf("notify 10002: DemoAuth | Cihaz yeniden başlatıldı. Arka plan bildirim korumasını başlatmak için dokunun."),
            play(step("boot", true))
        )
    }

    @Test
    fun tappingAPromptOpensTheAppWithItsId() {
        // A shown notification for p1 is what the tap below acts on.
        play(call("showNotification", "promptId" to "p1"))
        play(step("tap", "p1"))
        // The tapped id is handed to Dart when it asks for the initial prompt id.
        assertEquals(listOf("result consumeInitialPromptId: p1"), play(call("consumeInitialPromptId")))
    }
}
