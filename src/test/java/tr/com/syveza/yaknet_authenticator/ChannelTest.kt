/*
 * Exercises every method on the activity's channel through AppTest and compares the exact printed
 * lines, so a change in result values, event text, notification ids or started activities fails
 * here. Settings tests read the stored preferences directly. Service tests check the service's
 * static running flag after settle has started or stopped the service.
 */
package tr.com.syveza.yaknet_authenticator

import android.content.Intent
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import push.PushPrefs

class ChannelTest : AppTest() {
    /**
     * A local backend address passed wherever a test needs one; the tests look only at what is
     * stored and at the service's state, never at a reply.
     */
    private val refused = "http://127.0.0.1:9"

    @Test
    fun getCacheDirAnswersTheAppsCacheDir() {
        // The path prints without quotes because a string result is not wrapped in JSON.
        assertEquals(listOf("result getCacheDir: ${app.cacheDir.absolutePath}"), play(call("getCacheDir")))
    }

    @Test
    fun statusReadsTheAppsRealState() {
        // Before any sync, the service counts as enabled but has no credentials, is not running
        // and reports disconnected.
        assertEquals(
            "result getBackgroundServiceStatus: {\"isRunning\":false,\"connectionState\":\"disconnected\",\"serviceEnabled\":true," +
                "\"hasCredentials\":false,\"isBatteryOptimizationIgnored\":false,\"androidSdkInt\":35}",
            play(call("getBackgroundServiceStatus")).single()
        )
        // With enabled false, the token is stored without starting the service, which the next
        // status reflects.
        play(call("syncBackgroundService", "token" to "t", "backendUrl" to refused, "enabled" to false))
        assertTrue(play(call("getBackgroundServiceStatus")).single().contains("\"serviceEnabled\":false,\"hasCredentials\":true"))
    }

    @Test
    fun syncStoresTheSettingsAndStartsTheService() {
        // Every value comes with surrounding spaces, and the backend URL with a trailing slash, to
        // show that each is trimmed before storing.
        val printed = play(call("syncBackgroundService", "token" to " s3cret ", "backendUrl" to " $refused/ ", "userEmail" to " a@b.c "))
        assertTrue(printed.contains("result syncBackgroundService: true"))
        // Running after a single play, because that play's settle already handed the queued start
        // intent to the service.
        assertTrue(YakNetPushService.running)
        assertEquals(refused, prefs.getString("backend_url", null))
        assertEquals("a@b.c", prefs.getString("user_email", null))
        assertTrue(prefs.getBoolean("service_enabled", false))
        assertEquals("s3cret", PushPrefs.INSTANCE.readToken(app))
    }

    @Test
    fun tokenIsKeptOnlyEncryptedAndABlankTokenClearsIt() {
        play(call("syncBackgroundService", "token" to "s3cret", "enabled" to false))
        // Checks every stored value, not just the token's own key, for the plain text.
        assertFalse(prefs.all.values.any { it.toString().contains("s3cret") })
        assertTrue(prefs.contains("enc_token_iv"))
        // A token of only spaces counts as blank and removes both the ciphertext and its IV.
        play(call("syncBackgroundService", "token" to "   ", "enabled" to false, "userEmail" to " "))
        assertFalse(prefs.contains("enc_token") || prefs.contains("enc_token_iv"))
        assertFalse(PushPrefs.INSTANCE.hasToken(app))
    }

    @Test
    fun backendUrlIsTrimmedWithItsDefault() {
        // Trailing slashes and spaces are stripped; a value that is empty after stripping, or no
        // value at all, stores the default.
        for ((given, stored) in listOf(" https://b.example/api// " to "https://b.example/api", " / " to "https://push-backend.example", null to "https://push-backend.example")) {
            play(call("syncBackgroundService", "backendUrl" to given, "enabled" to false))
            assertEquals(stored, prefs.getString("backend_url", null))
        }
    }

    @Test
    fun stopTurnsTheServiceOffAndStopsIt() {
        play(call("syncBackgroundService", "token" to "t", "backendUrl" to refused))
        // The stop result arrives together with the service's final not-running state event in the
        // same play.
        val printed = play(call("stopBackgroundService"))
        assertTrue(printed.contains("result stopBackgroundService: true"))
        assertTrue(printed.contains(state(false, "disconnected")))
        assertFalse(PushPrefs.isServiceEnabled(app))
        assertFalse(YakNetPushService.running)
    }

    @Test
    fun batteryOptimizationOpensTheSettingsScreenUnlessExempt() {
        // Without an exemption, the call still answers true but opens the settings screen for this
        // package.
        assertEquals(
            listOf("result requestIgnoreBatteryOptimizations: true",
                "activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:${app.packageName} null"),
            play(call("requestIgnoreBatteryOptimizations"))
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the app is exempt, no screen opens.
        assertEquals(listOf("result requestIgnoreBatteryOptimizations: true"), play(call("requestIgnoreBatteryOptimizations")))
    }

    @Test
    fun showNotificationPostsOncePerIdAndCancelRemovesIt() {
        // Id precedence: promptId, then the numeric id as text ("7".hashCode() is 55), then "default".
        assertTrue(play(call("showNotification", "promptId" to "p1", "title" to "T", "body" to "B")).contains("notify 23521: T | B"))
        // No notify line appears: the notification at that id is still the object settle saw, so
        // showing the same prompt again did not replace it.
        assertEquals(listOf("result showNotification: true"), play(call("showNotification", "promptId" to "p1")))
        // Without a title or body, the default texts are shown.
        assertTrue(play(call("showNotification", "id" to 7)).contains("notify 20055: YakNet Giriş Onayı | Yeni bir giriş isteği bekliyor."))
        assertTrue(play(call("cancelNotification", "promptId" to "p1")).contains("cancel 23521"))
        assertTrue(play(call("cancelNotification", "id" to 20055)).contains("cancel 20055"))
        // With neither promptId nor id, the cancel still answers true and removes nothing.
        assertEquals(listOf("result cancelNotification: true"), play(call("cancelNotification")))
        // After its cancel, the same prompt is posted again as a new notification.
        assertEquals(listOf("result showNotification: true", "notify 23521: T | B"), play(call("showNotification", "promptId" to "p1", "title" to "T", "body" to "B")))
    }

    @Test
    fun requestPermissionAsksUntilGranted() {
        // Until the permission is granted, the call answers false and starts the system permission
        // request.
        assertEquals(
            listOf("result requestPermission: false", "activity android.content.pm.action.REQUEST_PERMISSIONS null null"),
            play(call("requestPermission"))
        )
        assertEquals(listOf("result requestPermission: true"), play(step("grant", "android.permission.POST_NOTIFICATIONS"), call("requestPermission")))
    }

    @Test
    fun getAppVersionReadsThePackage() {
        // The version code and name come from the app's package info.
        assertEquals(listOf("result getAppVersion: {\"versionCode\":12,\"versionName\":\"1.2.0\"}"), play(call("getAppVersion")))
    }

    @Test
    fun installApkOpensTheInstallerOrSaysWhatIsWrong() {
        val apk = "\${cacheDir}/downloads/update.apk"
        // The written file gets a content URI from the app's file provider and the APK type, so
        // the installer opens on it.
        assertEquals(
            listOf("result installApk: true",
                "activity android.intent.action.VIEW content://${app.packageName}.fileprovider/cache/downloads/update.apk application/vnd.android.package-archive"),
            play(step("write", apk), call("installApk", "filePath" to apk))
        )
        // A missing file and a missing path are reported as errors with distinct codes rather than
        // thrown.
        assertEquals(listOf("error installApk: FILE_NOT_FOUND APK dosyası bulunamadı"), play(call("installApk", "filePath" to "\${cacheDir}/none.apk")))
        assertEquals(listOf("error installApk: INVALID_ARGUMENT Dosya yolu boş"), play(call("installApk")))
        val outside = app.filesDir.resolve("update.apk").apply { writeText("apk") }.path
        // A real file outside the cache directory fails with INSTALL_ERROR instead of opening the
        // installer.
        assertTrue(play(call("installApk", "filePath" to outside)).single().startsWith("error installApk: INSTALL_ERROR"))
    }

    @Test
    fun initialPromptIdIsConsumedOnce() {
        // Launching again with the extra replaces the activity set up before the test, so the new
        // activity's handler holds p9.
        start.launch(Intent(app, MainActivity::class.java).putExtra("open_prompt_id", "p9"))
        // The first call answers the id and clears it, so the second gets null.
        assertEquals(
            listOf("result consumeInitialPromptId: p9", "result consumeInitialPromptId: null"),
            play(call("consumeInitialPromptId"), call("consumeInitialPromptId"))
        )
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        // Any method name the handler doesn't know gets notImplemented.
        assertEquals(listOf("notImplemented reboot"), play(call("reboot")))
    }
}
