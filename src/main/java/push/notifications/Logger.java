/*
 * Writes one fixed debug line that includes nothing about the request or the listeners.
 */
package push.notifications;

import android.util.Log;

public final class Logger {
    public static void log() {
        Log.d("SessionTask", "notifying listeners");
    }
}
