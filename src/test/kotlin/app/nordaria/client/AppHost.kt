/*
 * Drives the real MainActivity under Robolectric as the platform and Dart would. Construction
 * clears BeautyBridge's singleton state and then builds the activity, whose engine setup binds the
 * bridge again. call sends a channel message through the engine's messenger and keeps the reply
 * given during the call; for the keep-alive channel it also runs the service the activity asked
 * for. Frames go straight into a track's capture source, and a sink on that source keeps the last
 * frame leaving it in lastOut.
 */
package app.nordaria.client

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.app.NotificationManager
import android.app.Notification
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.GetUserMediaImpl
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import java.util.concurrent.atomic.AtomicBoolean

/** Reply to a channel call, as Dart would see it. */
data class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false) {
    /**
     * notImplemented is checked before error, so a reply prints as the first kind that matches.
     */
    override fun toString() = when {
        notImplemented -> "notImplemented"
        error != null -> "error $error"
        else -> value.toString()
    }
}

/**
 * The host's part of the app under Robolectric: starts MainActivity as Android does, sends Dart's
 * channel calls through the engine's messenger, feeds camera frames, and runs the services the app
 * asks for.
 */
class AppHost {
    /**
     * This block is declared before activity, and Kotlin runs initializers in order, so the reset
     * happens before MainActivity's setup binds the bridge.
     */
    init {
        // Each launch is a new process: BeautyBridge starts without an engine or a track.
        (field(BeautyBridge, "engine") as BeautyEngine?)?.release()
        // The fields are private, so they are set by reflection. Setting captureAdapted back to
        // false makes the next attach in this launch adapt the capture format again, as AppTest
        // checks.
        for ((name, value) in listOf("engine" to null, "processor" to null, "attached" to null, "attachedId" to null, "captureAdapted" to false)) {
            BeautyBridge.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(BeautyBridge, value)
        }
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application
    /**
     * Controller of the single KeepAliveService instance; it is reused across starts and dropped
     * on stop.
     */
    private var service: ServiceController<KeepAliveService>? = null
    private var frameNo = 0L
    /**
     * The last frame seen by a sink added in source, which is the frame after any processor on
     * that source.
     */
    var lastOut: VideoFrame? = null
        private set

    fun call(channel: String, method: String, args: Map<String, Any?>? = null): Reply {
        var reply: Reply? = null
        // The reply is read as soon as invokeMethod returns, so only an answer given during the
        // call counts; otherwise call falls back to an error reply.
        MethodChannel(activity.flutterEngine.dartExecutor, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(null, "$errorCode: $errorMessage") }
            override fun notImplemented() { reply = Reply(null, notImplemented = true) }
        })
        // Under Robolectric, startForegroundService only records the intent, so the service is
        // started or stopped here, after the activity has answered.
        if (channel == MainActivity.KEEP_ALIVE_CHANNEL) runRequestedServices()
        return reply ?: Reply(null, "no reply")
    }

    fun beauty(method: String, args: Map<String, Any?>? = null) = call(BeautyBridge.CHANNEL, method, args)

    @Suppress("UNCHECKED_CAST")
    fun status() = beauty("status").value as Map<String, Any?>

    /** Opens a camera as Dart's getUserMedia does; returns the new track id. */
    fun openCamera(): String = call("FlutterWebRTC.Method", "getUserMedia", mapOf("video" to true)).value as String

    /**
     * Reaches the plugin's private handler and GetUserMediaImpl by reflection to get the track's
     * capture source; the !! operators make an unknown track id throw.
     */
    fun source(trackId: String): VideoSource {
        val handler = field(FlutterWebRTCPlugin.sharedSingleton!!, "methodCallHandler")!!
        val gum = field(handler, "getUserMediaImpl") as GetUserMediaImpl
        return gum.getCapturerInfo(trackId)!!.videoSource.also { src ->
            if (sinked.add(src)) src.addSink { lastOut = it }
        }
    }
    /**
     * Sources that already have the lastOut sink, so each gets only one sink however often source
     * is called.
     */
    private val sinked = HashSet<VideoSource>()

    /** Pushes [picture] [count] times as camera frames, 33 ms apart, leaving the face thread time. */
    fun pushFrames(trackId: String, picture: Bitmap, rotation: Int = 0, count: Int = 1): VideoFrame? {
        val src = source(trackId)
        repeat(count) {
            // Timestamps step by 33,000,000 ns: frame 1 is at 33 ms, frame 2 at 66 ms, and so on.
            src.onFrameCaptured(VideoFrame(toI420(picture), rotation, ++frameNo * 33_000_000L))
            // Waiting after every frame lets each detection finish before the next frame arrives.
            awaitFaceThread(field(BeautyBridge, "engine") as BeautyEngine)
        }
        // This can be a frame from an earlier push, or null if nothing has yet left any source
        // with a sink.
        return lastOut
    }

    /** Waits for bind's warmup to finish (the GPU chain ready). */
    fun awaitWarmup() {
        val end = System.currentTimeMillis() + 5000
        // Polls the status every 20 ms and returns after 5 s even if the GPU chain never reports
        // ready.
        while (status()["gpu"] != true && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /** Android's part after keepalive start/stop: runs or stops the service the app asked for. */
    private fun runRequestedServices() {
        val shadowApp = shadowOf(app as Application)
        // nextStartedService hands out the next recorded start intent. A second start runs
        // startCommand on the same instance instead of creating another one.
        shadowApp.nextStartedService?.let { intent ->
            val s = service ?: Robolectric.buildService(KeepAliveService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, 1)
        }
        // Any recorded stop destroys the service; the keep-alive checks rely on this to release
        // its wake lock and notification.
        if (shadowApp.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Looks only at the wake lock created most recently in the process.
     */
    fun wakeLockHeld(): Boolean = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    fun keepAliveState(): String {
        // Each notification appears as channelId:title, joined by commas, before the wake-lock
        // word.
        val n = notifications().joinToString { "${it.channelId}:${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" }
        return "notifications=[$n] wakeLock=${if (wakeLockHeld()) "held" else "free"}"
    }

    companion object {
        /** Waits until the detection that the last frame offered to [engine]'s face thread is done. */
        fun awaitFaceThread(engine: BeautyEngine) {
            // detectIdle is read by reflection. The loop polls every 2 ms and stops after 3 s even
            // if detection is still busy.
            val idle = field(engine, "detectIdle") as AtomicBoolean
            val end = System.currentTimeMillis() + 3000
            while (!idle.get() && System.currentTimeMillis() < end) Thread.sleep(2)
        }

        /**
         * Walks up the class chain and returns the first declared field with this name; null means
         * there is no such field or the field holds null.
         */
        fun field(host: Any, name: String): Any? {
            var c: Class<*>? = host.javaClass
            while (c != null) {
                // The return leaves field itself because runCatching is inline; a missing field is
                // caught and the superclass is tried next.
                runCatching { return c.getDeclaredField(name).apply { isAccessible = true }.get(host) }
                c = c.superclass
            }
            return null
        }

        /** BT.601 limited range, chroma from each 2x2 block's mean. */
        fun toI420(bmp: Bitmap): JavaI420Buffer {
            // Worked value: grey 128,128,128 gives Y = ((220*128 + 128) >> 8) + 16 = 126, and U =
            // V = (0 + 128 >> 8) + 128 = 128.
            val w = bmp.width
            val h = bmp.height
            val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
            val buf = JavaI420Buffer.allocate(w, h)
            val y = buf.dataY
            val u = buf.dataU
            val v = buf.dataV
            for (j in 0 until h) for (i in 0 until w) {
                val c = px[j * w + i]
                val r = c shr 16 and 0xFF
                val g = c shr 8 and 0xFF
                val b = c and 0xFF
                y.put(j * buf.strideY + i, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                // The U and V planes are half width and half height, so each gets one write per
                // 2x2 block, at even i and j.
                if (j % 2 == 0 && i % 2 == 0) {
                    u.put((j / 2) * buf.strideU + i / 2, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
                    v.put((j / 2) * buf.strideV + i / 2, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
                }
            }
            return buf
        }

        /**
         * Colours the face and plain helpers paint; the tests compare pixels against them.
         */
        const val SKIN = 0xFFE0AC8C.toInt()
        const val GREY = 0xFF808080.toInt()

        /**
         * A test face: a skin-toned oval, two dark eyes in its upper half and a red mouth, on grey.
         * [sideways] turns the picture a quarter (the upright face rotated counter-clockwise), so
         * it must be turned 90 degrees clockwise to stand upright.
         */
        fun face(w: Int = 320, h: Int = 240, sideways: Boolean = false): Bitmap {
            // A sideways picture is first drawn upright at the swapped size, h wide and w tall,
            // and then turned.
            val uw = if (sideways) h else w
            val uh = if (sideways) w else h
            val up = IntArray(uw * uh) { i ->
                val x = (i % uw).toFloat()
                val y = (i / uw).toFloat()
                // True when x,y lies inside the ellipse centred at cx,cy with radii rx and ry.
                fun inside(cx: Float, cy: Float, rx: Float, ry: Float) =
                    (x - cx) * (x - cx) / (rx * rx) + (y - cy) * (y - cy) / (ry * ry) <= 1f
                val cx = uw / 2f
                val cy = uh / 2f
                // Features scale with the upright height: s is 1 for 240 rows and 4/3 for the
                // default sideways picture, whose upright form is 320 rows tall.
                val s = uh / 240f
                // Eyes and mouth are tested before the oval that contains them, so they paint over
                // the skin.
                when {
                    inside(cx - 20 * s, cy - 20 * s, 6 * s, 6 * s) || inside(cx + 20 * s, cy - 20 * s, 6 * s, 6 * s) -> 0xFF1E1E1E.toInt()
                    inside(cx, cy + 35 * s, 14 * s, 5 * s) -> 0xFFC82832.toInt()
                    inside(cx, cy, 50 * s, 70 * s) -> SKIN
                    else -> GREY
                }
            }
            // Output pixel x,y takes upright row x, column uw-1-y. For 320x240, output 0,0 is
            // upright row 0, column 239, the upright's top-right corner.
            val px = if (!sideways) up else IntArray(w * h) { i -> up[(i % w) * uw + (uw - 1 - i / w)] }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        }

        fun plain(w: Int = 320, h: Int = 240, color: Int = GREY): Bitmap =
            Bitmap.createBitmap(IntArray(w * h) { color }, w, h, Bitmap.Config.ARGB_8888)

        /**
         * Inverse of toI420 with matching coefficients. Grey with Y 126 and U = V = 128 gives c =
         * 298*110 = 32780 and r = g = b = (32780 + 128) >> 8 = 128, so grey survives the round
         * trip exactly.
         */
        fun toBitmap(frame: VideoFrame): Bitmap {
            val b = frame.buffer.toI420()!!
            val out = IntArray(b.width * b.height)
            for (j in 0 until b.height) for (i in 0 until b.width) {
                val c = 298 * ((b.dataY.get(j * b.strideY + i).toInt() and 0xFF) - 16)
                val cu = (b.dataU.get((j / 2) * b.strideU + i / 2).toInt() and 0xFF) - 128
                val cv = (b.dataV.get((j / 2) * b.strideV + i / 2).toInt() and 0xFF) - 128
                val r = ((c + 409 * cv + 128) shr 8).coerceIn(0, 255)
                val g = ((c - 100 * cu - 208 * cv + 128) shr 8).coerceIn(0, 255)
                val bl = ((c + 516 * cu + 128) shr 8).coerceIn(0, 255)
                // Alpha is always set to 0xFF.
                out[j * b.width + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
            }
            return Bitmap.createBitmap(out, b.width, b.height, Bitmap.Config.ARGB_8888)
        }
    }
}
