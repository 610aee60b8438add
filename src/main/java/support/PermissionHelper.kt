/*
 * Passes straight through to the framework: checkPermission answers PERMISSION_GRANTED or
 * PERMISSION_DENIED, and requests report back to the activity's onRequestPermissionsResult with
 * the given code.
 */
package support

import android.app.Activity
import android.content.Context

object PermissionHelper {
    fun checkPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
