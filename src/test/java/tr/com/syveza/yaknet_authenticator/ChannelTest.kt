package tr.com.syveza.yaknet_authenticator

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Calls a method on the app's channel as Dart would and returns what came back. */
    private fun call(method: String, args: Map<String, Any?>? = null): Any? {
        var answer: Any? = null
        val handler = activity.flutterEngine.dartExecutor.handlers.values.single()
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    @Test
    fun getCacheDirAnswersTheAppsCacheDir() {
        assertEquals(activity.cacheDir.absolutePath, call("getCacheDir"))
    }
}
