/*
 * Checks the stored map from notified prompt id to a millisecond time: which entries loading
 * keeps, that a kept id stops showNotification from notifying again, and that unreadable text
 * loads as an empty map.
 */
package tr.com.syveza.yaknet_authenticator

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import push.PushPrefs

class NotificationRulesTest : AppTest() {
    @Test
    fun notifiedPromptsAreRememberedForFiveMinutes() {
        val now = System.currentTimeMillis()
        // Only recent survives loading: 299 000 ms ago is inside five minutes, 301 000 ms ago is
        // not, and the future time and the text value are dropped as well.
        val stored = JSONObject().put("recent", now - 299_000).put("old", now - 301_000)
            .put("future", now + 60_000).put("bad", "x")
        prefs.edit().putString("notified_prompts_map", stored.toString()).commit()
        assertEquals(listOf("recent"), PushPrefs.INSTANCE.loadNotifiedPrompts(app).keys().asSequence().toList())
        assertEquals(listOf("result showNotification: true"), play(call("showNotification", "promptId" to "recent")))
        assertTrue(play(call("showNotification", "promptId" to "old")).any { it.startsWith("notify ") })
    }

    @Test
    fun unreadableNotifiedMapCountsAsEmpty() {
        prefs.edit().putString("notified_prompts_map", "not json").commit()
        assertEquals(0, PushPrefs.INSTANCE.loadNotifiedPrompts(app).length())
    }
}
