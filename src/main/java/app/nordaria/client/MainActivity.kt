/*
 * Wires the Flutter engine for the app's only activity. After the default setup, BeautyBridge gets
 * the engine, and a keep-alive method channel turns "start" and "stop" into starting or stopping
 * KeepAliveService as a foreground service.
 */
package app.nordaria.client

import android.content.Intent
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: the Flutter activity, with the beauty and keep-alive channels. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        BeautyBridge.bind(flutterEngine, this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, KEEP_ALIVE_CHANNEL)
            .setMethodCallHandler { call, result ->
                val service = Intent(this, KeepAliveService::class.java)
                // Both branches answer true as soon as the request is made, not once the service
                // is running or gone; any other method gets notImplemented.
                when (call.method) {
                    "start" -> { ContextCompat.startForegroundService(this, service); result.success(true) }
                    "stop" -> { stopService(service); result.success(true) }
                    else -> result.notImplemented()
                }
            }
    }

    companion object {
        const val KEEP_ALIVE_CHANNEL = "app.nordaria.client/keepalive"
    }
}
