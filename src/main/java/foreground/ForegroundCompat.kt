/*
 * Both functions make the identical call. The three-argument startForeground exists only from API
 * 29, and the type must be among the foreground service types declared for the service.
 */
package foreground

import android.app.Notification
import android.app.Service

/** Puts the service in the foreground under the status notification's id 10001 with the given type. */
object ForegroundCompat {
    fun startForeground34(service: Service, notification: Notification, type: Int) {
        service.startForeground(10001, notification, type)
    }

    fun startForeground29(service: Service, notification: Notification, type: Int) {
        service.startForeground(10001, notification, type)
    }
}
