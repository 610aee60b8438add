/*
 * Ignores every broadcast but boot completed, and also needs two stored conditions: the service
 * enabled and a token present. When all hold, it only posts a notification and starts no service
 * itself.
 */
package tr.com.syveza.yaknet_authenticator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import push.PushPrefs
import push.notifications.NotificationHelper

/** After a reboot, asks the user to open the app when the push service was on with a token stored. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED &&
            PushPrefs.isServiceEnabled(context) && PushPrefs.INSTANCE.hasToken(context)
        ) {
            NotificationHelper.showRebootNotification(context)
        }
    }
}
