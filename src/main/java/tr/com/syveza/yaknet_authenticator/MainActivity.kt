/*
 * Connects the Dart side to the push service. configureFlutterEngine reads the prompt id extra
 * from the launching intent and registers a handler for calls on the channel. It also installs
 * three static listeners on the service, which forward its state, its prompts text and its
 * rejection to Dart as onServiceState, onPrompts and onUnauthorized. The listeners are static, so
 * each new activity replaces them and events go to the newest activity's channel.
 */
package tr.com.syveza.yaknet_authenticator

import app.push.PushMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    val notificationPermissionRequestCode = 1001

    /** The prompt id of the notification that opened the app; consumeInitialPromptId clears it. */
    var initialPromptId: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        initialPromptId = intent?.getStringExtra("open_prompt_id")
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yaknet/push")
        channel.setMethodCallHandler(PushMethodHandler(this))
        YakNetPushService.stateListener = coroutines.EventListener { running, status ->
            channel.invokeMethod("onServiceState", mapOf("running" to running, "status" to status))
        }
        YakNetPushService.promptsListener = status.StatusListener { payload ->
            channel.invokeMethod("onPrompts", payload)
        }
        YakNetPushService.unauthorizedListener = state.Stoppable {
            channel.invokeMethod("onUnauthorized", null)
        }
    }
}
