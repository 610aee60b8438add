/*
 * Wraps zero as the typed flags that getPackageInfo takes from API 33 on, requesting no optional
 * details.
 */
package compat

import android.content.pm.PackageManager

object PackageFlags {
    fun packageInfoFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}
