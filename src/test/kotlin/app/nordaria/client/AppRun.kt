/*
 * Reads a plain-text script and plays it against one AppHost after warmup, printing one line per
 * command. Channel commands go through AppHost.call. The camera command pushes a PNG into the
 * camera from the latest getUserMedia and writes the outgoing frame back as a PNG beside the
 * script.
 */
package app.nordaria.client

import android.graphics.BitmapFactory
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: `mvn -q test -Dtest=AppRun -Dscript=FILE` launches MainActivity under
 * Robolectric and runs FILE line by line, one printed line per command:
 * `CHANNEL METHOD [JSON object]`, `camera IN.png OUT.png [ROTATION] [COUNT]`, `wait MS`, `#` comments.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val script = System.getProperty("script").orEmpty()
        require(script.isNotBlank()) { "give the script: -Dscript=FILE" }
        // Picture paths in camera commands are resolved against the script's own directory.
        val base = File(script).absoluteFile.parentFile
        val host = AppHost()
        host.awaitWarmup()
        var camera: String? = null
        for (raw in File(script).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // limit = 3 keeps a JSON argument that contains spaces in one piece.
            val parts = line.split(Regex("\\s+"), limit = 3)
            val out = when {
                parts[0] == "wait" -> { Thread.sleep(parts[1].toLong()); "waited ${parts[1]} ms" }
                parts[0] == "camera" -> {
                    // Split again without a limit to reach the optional fourth and fifth words,
                    // rotation and count.
                    val args = line.split(Regex("\\s+"))
                    val id = camera ?: error("camera: no camera open (call FlutterWebRTC.Method getUserMedia)")
                    val picture = File(base, args[1]).inputStream().use { BitmapFactory.decodeStream(it) } ?: error("camera: can't read ${args[1]}")
                    val rotation = args.getOrNull(3)?.toInt() ?: 0
                    val count = args.getOrNull(4)?.toInt() ?: 1
                    val last = host.pushFrames(id, picture, rotation, count)
                    if (last == null) "camera: no frame left the track" else {
                        FileOutputStream(File(base, args[2])).use { AppHost.toBitmap(last).compress(Bitmap.CompressFormat.PNG, 100, it) }
                        "camera ${args[1]} x$count rotation $rotation -> ${args[2]} ${last.buffer.width}x${last.buffer.height}"
                    }
                }
                else -> {
                    val reply = host.call(parts[0], parts[1], parts.getOrNull(2)?.let { toMap(JSONObject(it)) })
                    // A failed getUserMedia sets camera back to null, since its reply is not a
                    // String.
                    if (parts[0] == "FlutterWebRTC.Method" && parts[1] == "getUserMedia") camera = reply.value as? String
                    val extra = if (parts[0] == MainActivity.KEEP_ALIVE_CHANNEL) " (${host.keepAliveState()})" else ""
                    "$line -> $reply$extra"
                }
            }
            println(out)
        }
    }

    /**
     * JSONObject.NULL becomes null; every other value, nested objects included, passes through as
     * the parser made it.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { k -> json.get(k).takeUnless { it == JSONObject.NULL } }
}
