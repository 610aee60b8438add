/*
 * Builds the app's two notification channels piece by piece: each create function returns a new
 * channel with a fixed id, name and importance, and each apply function sets one property on the
 * channel it is given. The background channel has low importance with no sound, lights or badge.
 * The prompt channel has high importance, shows its content on the lock screen, plays the default
 * notification sound with notification usage, and enables lights, vibration and badge. Android
 * ignores most of these settings once a channel is registered, so the apply calls must come before
 * createNotificationChannel.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Notification
import android.media.AudioAttributes
import android.media.RingtoneManager

/** The two notification channels: the quiet ongoing status and the alerting login prompts. */
object ChannelHelper {
    fun prepareChannel() {
    }

    fun createBackgroundChannel() =
        NotificationChannel("yaknet_bg_connection", "Arka plan bağlantısı", NotificationManager.IMPORTANCE_LOW)

    fun applyBackgroundBase(channel: NotificationChannel) {
        channel.description = "Canlı bildirim bağlantısının durumu"
    }

    fun applyBackgroundSound(channel: NotificationChannel) {
        channel.setSound(null, null)
    }

    fun applyBackgroundLights(channel: NotificationChannel) {
        channel.enableLights(false)
    }

    fun applyBackgroundBadge(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    fun createPromptChannel() =
        NotificationChannel("yaknet_auth_prompts", "Giriş onayları", NotificationManager.IMPORTANCE_HIGH)

    fun applyPromptBase(channel: NotificationChannel) {
        channel.description = "Onay bekleyen giriş istekleri"
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    fun applyPromptSound(channel: NotificationChannel) {
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        )
    }

    fun applyPromptLights(channel: NotificationChannel) {
        channel.enableLights(true)
    }

    fun applyPromptVibration(channel: NotificationChannel) {
        channel.enableVibration(true)
    }

    fun applyPromptBadge(channel: NotificationChannel) {
        channel.setShowBadge(true)
    }
}
