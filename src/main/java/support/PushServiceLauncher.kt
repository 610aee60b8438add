/*
 * Both functions reach the push service by explicit intent. start uses startForegroundService,
 * which commits the service to calling startForeground soon after it starts. stop delivers the
 * stop action through a plain startService, so the action reaches the running instance's
 * onStartCommand.
 */
package support

import android.content.Context
import android.content.Intent
import tr.com.syveza.yaknet_authenticator.YakNetPushService

object PushServiceLauncher {
    fun start(context: Context) {
        context.startForegroundService(Intent(context, YakNetPushService::class.java))
    }

    /** Sends the stop action only to a running service, so a stopped one is not started to stop. */
    fun stop(context: Context) {
        if (YakNetPushService.running) {
            context.startService(
                Intent(context, YakNetPushService::class.java)
                    .setAction("tr.com.syveza.yaknet_authenticator.ACTION_STOP")
            )
        }
    }
}
