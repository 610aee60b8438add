/*
 * Answers calls from the Flutter side of a method channel, choosing a branch by method name:
 * push-service status and control, battery-optimization exemption, prompt notifications, the
 * notification permission, app version, cache path, APK install and a one-time launch prompt id.
 * Branches reply through result.success, result.error or notImplemented, mostly with true or false
 * rather than throwing. The sync branch writes the backend URL, enabled flag, optional email and
 * an AES-GCM encrypted token into shared preferences while holding the PushPrefs.INSTANCE lock,
 * then starts or stops the service through PushServiceLauncher. State is shared with
 * YakNetPushService's static fields, PushPrefs and the activity's initialPromptId.
 */
package app.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import compat.PackageFlags
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import push.PushPrefs
import support.PermissionHelper
import push.notifications.NotificationHelper
import support.PushServiceLauncher
import tr.com.syveza.yaknet_authenticator.MainActivity
import tr.com.syveza.yaknet_authenticator.YakNetPushService

/**
 * Holds the activity, which supplies context and system services, launches settings and installer
 * screens, and provides the permission request code and the pending prompt id.
 */
class PushMethodHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getBackgroundServiceStatus" -> {
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // True when the package is exempt from battery optimization, so Dart can decide
                // whether to ask for the exemption.
                val ignoringBatteryOpt = powerManager.isIgnoringBatteryOptimizations(activity.packageName)

                result.success(mapOf(
                    "isRunning" to YakNetPushService.running,
                    "connectionState" to YakNetPushService.connectionState,
                    "serviceEnabled" to PushPrefs.isServiceEnabled(activity),
                    "hasCredentials" to PushPrefs.INSTANCE.hasToken(activity),
                    "isBatteryOptimizationIgnored" to ignoringBatteryOpt,
                    "androidSdkInt" to Build.VERSION.SDK_INT
                ))
            }

            "syncBackgroundService" -> {
                // A missing token becomes the empty string, which clears the stored token below
                // and leads to the stop path.
                val token = call.argument<String>("token").orEmpty()
                val backendUrl = call.argument<String>("backendUrl") ?: "https://push-backend.example"
                val enabled = call.argument<Boolean>("enabled") ?: true
                val userEmail = call.argument<String>("userEmail")

                // All preference edits happen while holding the PushPrefs.INSTANCE monitor, so
                // they cannot interleave with other code that locks the same object.
                synchronized(PushPrefs.INSTANCE) {
                    val normalizedUrl = backendUrl.trim().trimEnd('/').ifEmpty { "https://push-backend.example" }
                    val trimmedToken = token.trim()
                    // Every change goes into one editor and is applied together, so the URL, flag,
                    // email and token are published as a single update.
                    val editor = activity.applicationContext
                        .getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE).edit()
                        .putString("backend_url", normalizedUrl)
                        .putBoolean("service_enabled", enabled)
                    // A missing or blank email leaves any previously stored email in place instead
                    // of clearing it.
                    if (!userEmail.isNullOrBlank()) {
                        editor.putString("user_email", userEmail.trim())
                    }
                    if (trimmedToken.isNotEmpty()) {
                        // The token is stored AES-GCM encrypted together with its IV
                        try {
                            // No IV is passed to init, so the cipher generates a fresh one; it is
                            // read back through cipher.iv and stored next to the ciphertext,
                            // because decryption needs the same IV.
                            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                            cipher.init(Cipher.ENCRYPT_MODE, PushPrefs.INSTANCE.getOrCreateAesKey())
                            val encrypted = cipher.doFinal(trimmedToken.toByteArray(StandardCharsets.UTF_8))
                            val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
                            editor.putString("enc_token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                            editor.putString("enc_token_iv", iv)
                        } catch (e: Exception) {
                            // On any encryption failure both entries are removed, so an old
                            // ciphertext can never remain paired with a different IV.
                            editor.remove("enc_token")
                            editor.remove("enc_token_iv")
                        }
                    } else {
                        editor.remove("enc_token")
                        editor.remove("enc_token_iv")
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply()
                }

                // The service runs only when it is enabled and a token was given; for example,
                // enabled=true with no token takes the stop path.
                if (enabled && token.isNotEmpty()) {
                    try {
                        PushServiceLauncher.start(activity)
                        result.success(true)
                    } catch (e: Exception) {
                        // A failed start is reported as false rather than as a channel error.
                        result.success(false)
                    }
                } else {
                    PushServiceLauncher.stop(activity)
                    result.success(true)
                }
            }

            "stopBackgroundService" -> {
                PushPrefs.stopService(activity)
                PushServiceLauncher.stop(activity)
                result.success(true)
            }

            "requestIgnoreBatteryOptimizations" -> {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // If the package is already exempt, the branch replies true without opening any
                // settings screen.
                if (pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                    result.success(true)
                    return
                }
                try {
                    // Asks for the exemption for this package directly. If that screen cannot be
                    // started, the catch opens the general battery-optimization list. True means a
                    // screen opened, not that the exemption was granted.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    try {
                        activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        result.success(true)
                    } catch (ex: Exception) {
                        result.success(false)
                    }
                }
            }

            "showNotification" -> {
                val promptId = call.argument<String>("promptId")
                // Id precedence is promptId, then the numeric id as text, then "default"; for
                // example, {id: 7} gives "7".
                val id = promptId ?: call.argument<Int>("id")?.toString() ?: "default"
                val title = call.argument<String>("title") ?: "YakNet Giriş Onayı"
                val body = call.argument<String>("body") ?: "Yeni bir giriş isteği bekliyor."
                NotificationHelper.showPromptNotification(activity, id, title, body)
                result.success(true)
            }

            "cancelNotification" -> {
                val promptId = call.argument<String>("promptId")
                val idInt = call.argument<Int>("id")
                // A non-empty promptId cancels through the helper, otherwise a numeric id is
                // cancelled directly on NotificationManager. With neither, nothing is cancelled
                // and the reply is still true.
                if (!promptId.isNullOrEmpty()) {
                    NotificationHelper.cancelPromptNotification(activity, promptId)
                } else if (idInt != null) {
                    val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(idInt)
                }
                result.success(true)
            }

            "requestPermission" -> {
                // Only Android 13 and newer need the runtime grant; older versions report true. If
                // a request is started, the reply is false, because the user's answer arrives
                // later through the activity under notificationPermissionRequestCode.
                val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val perm = Manifest.permission.POST_NOTIFICATIONS
                    val isGranted = PermissionHelper.checkPermission(activity, perm) == PackageManager.PERMISSION_GRANTED
                    if (!isGranted) {
                        PermissionHelper.requestPermissions(
                            activity,
                            arrayOf(perm),
                            activity.notificationPermissionRequestCode
                        )
                    }
                    isGranted
                } else {
                    true
                }
                result.success(granted)
            }
            // === GÜNCELLEME (Update) METOTLARI ===

            "getAppVersion" -> {
                // Uygulamanın yüklü versiyon bilgisini döner
                try {
                    val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.packageManager.getPackageInfo(
                            activity.packageName,
                            PackageFlags.packageInfoFlags()
                        )
                    } else {
                        @Suppress("DEPRECATION") activity.packageManager.getPackageInfo(
                            activity.packageName,
                            0
                        )
                    }

                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // toInt keeps only the low 32 bits of the long version code.
                        packageInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION") packageInfo.versionCode
                    }
                    // A null versionName is replaced by a fixed fallback string.
                    val versionName = packageInfo.versionName ?: "1.2.0"

                    result.success(mapOf("versionCode" to versionCode, "versionName" to versionName))
                } catch (e: Exception) {
                    result.error("VERSION_ERROR", e.message, null)
                }
            }

            "getCacheDir" -> {
                result.success(activity.cacheDir.absolutePath)
            }

            "installApk" -> {
                val filePath = call.argument<String>("filePath")
                if (filePath != null) {
                    try {
                        val file = File(filePath)
                        // A missing file gets its own error code. Failures from getUriForFile or
                        // startActivity are reported as INSTALL_ERROR.
                        if (!file.exists()) {
                            result.error("FILE_NOT_FOUND", "APK dosyası bulunamadı", null)
                            return
                        }

                        // FileProvider ile güvenli URI oluştur
                        val uri: Uri =
                            FileProvider.getUriForFile(
                            activity,
                            "${activity.applicationContext.packageName}.fileprovider",
                            file
                        )

                        // Kurulum etkinliğini başlat
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // NEW_TASK starts the installer as its own task, and the read grant
                            // lets it open the content URI from the FileProvider.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }
                        activity.startActivity(intent)
                        // True means the installer screen was launched, not that the package was
                        // installed.
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_ERROR", e.message, null)
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "Dosya yolu boş", null)
                }
            }

            "consumeInitialPromptId" -> {
                // The id is read and then cleared, so only the first call after launch receives it
                // and later calls get null.
                val promptId = activity.initialPromptId
                activity.initialPromptId = null
                result.success(promptId)
            }

            else -> result.notImplemented()
        }
    }
}
