/*
 * Builds and posts the app's notifications on two channel ids: yaknet_bg_connection for the reboot
 * reminder and the service status, and yaknet_auth_prompts for prompts. Each method that builds a
 * notification calls ensureChannels first. Prompts are deduplicated through a JSON map of prompt
 * ids in shared preferences, read and written under the PushPrefs.INSTANCE lock. syncPrompts posts
 * each listed prompt, then cancels stored ids the list no longer has, using the same id-to-number
 * formula as posting.
 */
package push.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import channels.ChannelHelper
import org.json.JSONArray
import push.PushPrefs
import tr.com.syveza.yaknet_authenticator.MainActivity
import tr.com.syveza.yaknet_authenticator.R
import tr.com.syveza.yaknet_authenticator.YakNetPushService

object NotificationHelper {

    /**
     * Re-creating a channel with an existing id does not undo user changes, so callers can run
     * this before every post.
     */
    fun ensureChannels(context: Context) {
        // Channels exist only from API 26 (O), so older releases need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        ChannelHelper.prepareChannel()
        val fgChannel = ChannelHelper.createBackgroundChannel().apply {
            ChannelHelper.applyBackgroundBase(this)
            ChannelHelper.applyBackgroundSound(this)
            vibrationPattern = longArrayOf(0, 250, 150, 250)
            ChannelHelper.applyBackgroundLights(this)
            ChannelHelper.applyBackgroundBadge(this)
        }

        ChannelHelper.prepareChannel()
        val alertsChannel = ChannelHelper.createPromptChannel().apply {
            ChannelHelper.applyPromptBase(this)
            ChannelHelper.applyPromptSound(this)
            ChannelHelper.applyPromptLights(this)
            ChannelHelper.applyPromptVibration(this)
            ChannelHelper.applyPromptBadge(this)
        }

        // Both channels are fully configured before registration, since later changes would not
        // reach an existing channel.
        manager.createNotificationChannel(fgChannel)
        manager.createNotificationChannel(alertsChannel)
    }

    /**
     * The fixed id 10002 makes repeated calls replace one notification rather than stack.
     */
    fun showRebootNotification(context: Context) {
        ensureChannels(context)

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Request code 10002 keeps this PendingIntent apart from the status one (10001).
        val pendingIntent = PendingIntent.getActivity(
            context,
            10002,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notifBuilder = Z.h(context, "yaknet_bg_connection")
        notifBuilder.q.icon = R.drawable.ic_launcher_monochrome
        notifBuilder.e = Z.h.b("DemoAuth")
        notifBuilder.f = Z.h.b("Cihaz yeniden başlatıldı. Arka plan bildirim korumasını başlatmak için dokunun.")
        notifBuilder.h = Notification.PRIORITY_LOW
        notifBuilder.c(Notification.FLAG_AUTO_CANCEL)
        notifBuilder.g = pendingIntent

        val notification = notifBuilder.a()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(10002, notification)
    }

    // Ön plan servisi için kalıcı durum bildirimi
    fun buildStatusNotification(service: YakNetPushService, statusText: String): Notification {
        ensureChannels(service)

        val tapIntent = Intent(service, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            service,
            10001,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = Z.h(service, "yaknet_bg_connection")
        builder.q.icon = R.drawable.ic_launcher_monochrome
        builder.e = Z.h.b("DemoAuth Aktif")
        builder.f = Z.h.b(statusText)

        val style = A2.H_2(26, false)
        style.h = Z.h.b(statusText)
        builder.d(style)

        builder.h = Notification.PRIORITY_LOW
        builder.l = Notification.CATEGORY_SERVICE
        builder.c(Notification.FLAG_ONGOING_EVENT)
        builder.r = true
        builder.c(Notification.FLAG_ONLY_ALERT_ONCE)
        builder.i = false
        builder.g = pendingIntent

        return builder.a()
    }

    fun showPromptNotification(context: Context, promptId: String, title: String, body: String) {
        val prefs = PushPrefs.INSTANCE
        // Check and insert share one lock, so two concurrent calls for the same id cannot both
        // pass has(). The id is recorded before posting, so it counts as notified even if posting
        // fails.
        synchronized(prefs) {
            val notifiedMap = prefs.loadNotifiedPrompts(context)
            if (notifiedMap.has(promptId)) return
            // The value is the time in milliseconds; only keys are read back here.
            notifiedMap.put(promptId, System.currentTimeMillis())
            context.applicationContext.getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE).edit()
                .putString("notified_prompts_map", notifiedMap.toString()).apply()
        }

        ensureChannels(context)

        // 20000..99999 aralığında isteğe özgü bildirim kimliği
        val notifId = (20000 + (Math.abs(promptId.hashCode().toLong()) % 80000L).toInt())

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_prompt_id", promptId)
        }

        // Using notifId as request code gives each prompt its own PendingIntent; with one shared
        // code, FLAG_UPDATE_CURRENT would overwrite earlier prompts' open_prompt_id extra, because
        // extras are ignored when matching.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notifId,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = Z.h(context, "yaknet_auth_prompts")
        builder.q.icon = R.drawable.ic_launcher_monochrome
        builder.e = Z.h.b(title)
        builder.f = Z.h.b(body)

        val style = A2.H_2(26, false)
        style.h = Z.h.b(body)
        builder.d(style)

        builder.h = Notification.PRIORITY_HIGH
        builder.l = Notification.CATEGORY_MESSAGE
        builder.q.defaults = Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS
        builder.q.flags = builder.q.flags or Notification.FLAG_SHOW_LIGHTS
        builder.c(Notification.FLAG_AUTO_CANCEL)

        builder.q.apply {
            vibrate = longArrayOf(0, 250, 150, 250)
        }

        builder.n = Notification.VISIBILITY_PUBLIC
        builder.g = pendingIntent

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notifId, builder.a())
    }

    fun cancelPromptNotification(context: Context, promptId: String) {
        val prefs = PushPrefs.INSTANCE
        synchronized(prefs) {
            val notifiedMap = prefs.loadNotifiedPrompts(context)
            if (notifiedMap.has(promptId)) {
                notifiedMap.remove(promptId)
                context.applicationContext.getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE).edit()
                    .putString("notified_prompts_map", notifiedMap.toString()).apply()
            }
        }

        // Must match showPromptNotification's formula. Widening to Long before abs makes
        // Int.MIN_VALUE positive; % 80000 gives 0..79999, so ids span 20000..99999. Example:
        // hashCode -123456 gives 123456 % 80000 = 43456, id 63456.
        val notifId = (20000 + (Math.abs(promptId.hashCode().toLong()) % 80000L).toInt())
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notifId)
    }

    /**
     * Entries lacking a non-blank id are skipped and count as inactive; an empty array cancels
     * every stored prompt.
     */
    fun syncPrompts(service: YakNetPushService, prompts: JSONArray) {
        val currentActiveIds = mutableSetOf<String>()

        for (i in 0 until prompts.length()) {
            val item = prompts.optJSONObject(i) ?: continue
            val id = item.optString("id", "").trim()
            if (id.isEmpty()) continue

            currentActiveIds.add(id)

            val deviceName = item.optString("device", "Bilinmeyen Cihaz")
            val location = item.optString("location", "Bilinmeyen Konum")
            val title = "DemoAuth Giriş Onayı"
            val body = "$deviceName ($location) cihazından giriş yapılmaya çalışılıyor. Onaylamak için dokunun."

            // Ids already stored return early, so repeated syncs or duplicates post once.
            showPromptNotification(service, id, title, body)
        }

        // The snapshot includes ids just posted; currentActiveIds filters them out below.
        val previouslyNotifiedIds = mutableSetOf<String>()
        val prefs = PushPrefs.INSTANCE
        synchronized(prefs) {
            val notifiedMap = prefs.loadNotifiedPrompts(service)
            val keys = notifiedMap.keys()
            while (keys.hasNext()) {
                previouslyNotifiedIds.add(keys.next())
            }
        }

        // Artık aktif olmayan isteklerin bildirimlerini kaldır
        for (oldId in previouslyNotifiedIds) {
            if (!currentActiveIds.contains(oldId)) {
                cancelPromptNotification(service, oldId)
            }
        }
    }
}
