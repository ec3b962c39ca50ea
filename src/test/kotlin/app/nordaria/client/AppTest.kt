/*
 * Runs the app end to end through AppHost. Each test gets a freshly launched activity with warmup
 * awaited, and detaches the beauty processor afterwards. The tests cover status and unknown
 * methods, how attach picks a track, how update settings show in frames and in the engine's
 * sliders, a face at a quarter turn, the licence fallback and the keep-alive service.
 */
package app.nordaria.client

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Color
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app as Android starts it: MainActivity, Dart's channel calls, camera frames, the service. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var host: AppHost

    @Before
    fun launch() {
        host = AppHost()
        host.awaitWarmup()
    }

    @After
    fun detach() {
        host.beauty("detach")
    }

    /**
     * The bridge's private engine, read by reflection, so slider values can be checked directly.
     */
    private fun engine() = AppHost.field(BeautyBridge, "engine") as BeautyEngine

    /**
     * Mean red, green and blue over the half-open rectangle x0..x1, y0..y1; for example, 0,0,40,40
     * averages 1600 pixels.
     */
    private fun meanRgb(bmp: Bitmap, x0: Int, y0: Int, x1: Int, y1: Int): FloatArray {
        val sum = FloatArray(3)
        for (y in y0 until y1) for (x in x0 until x1) {
            val c = bmp.getPixel(x, y)
            sum[0] += Color.red(c); sum[1] += Color.green(c); sum[2] += Color.blue(c)
        }
        val n = (x1 - x0) * (y1 - y0)
        return floatArrayOf(sum[0] / n, sum[1] / n, sum[2] / n)
    }

    @Test
    fun availableStatusAndUnknownMethod() {
        assertEquals(true, host.beauty("available").value)
        assertTrue(host.beauty("nosuch").notImplemented)
        val s = host.status()
        assertEquals(false, s["attached"])
        // Before any attach, the track id is reported as an empty string.
        assertEquals("", s["trackId"])
        assertEquals(true, s["landmarker"])
        assertEquals(false, s["mh"])
    }

    @Test
    fun attachResolvesTracksAndInstallsTheProcessor() {
        // With no camera open, attach to an unknown id answers false.
        assertEquals(false, host.beauty("attach", mapOf("trackId" to "x")).value)
        val first = host.openCamera()
        val second = host.openCamera()
        // Exact id first, then a part of an id, then the first local video track.
        for ((asked, want) in listOf(second to second, second.takeLast(3) to second, null to first)) {
            // Each pass detaches at its end, because while attached a different trackId is
            // ignored, as checked at the end.
            assertEquals(true, host.beauty("attach", asked?.let { mapOf("trackId" to it) }).value)
            assertEquals(want, host.status()["trackId"])
            val source = host.source(want)
            // The attached track is installed as its source's video processor.
            assertSame(FlutterWebRTCPlugin.sharedSingleton!!.getLocalTrack(want), source.videoProcessor)
            host.beauty("detach")
        }
        // 1280x720@30 is asked of the capture source once only.
        assertEquals("1280x720@30", host.source(second).outputFormat)
        assertEquals("0x0@0", host.source(first).outputFormat)
        // While attached, another trackId keeps the current track.
        host.beauty("attach", mapOf("trackId" to first))
        assertEquals(true, host.beauty("attach", mapOf("trackId" to second)).value)
        assertEquals(first, host.status()["trackId"])
    }

    @Test
    fun updateWarmsFramesAndDetachLeavesThemUntouched() {
        val id = host.openCamera()
        host.beauty("attach", mapOf("trackId" to id))
        // Only blush is set and the frame is plain grey with no face, yet the output must come out
        // warmer.
        host.beauty("update", mapOf("engine" to "inhouse", "enabled" to true, "blush" to 0.6))
        val plain = AppHost.plain()
        val inRgb = meanRgb(plain, 0, 0, 320, 240)
        val out = AppHost.toBitmap(host.pushFrames(id, plain, count = 2)!!)
        val outRgb = meanRgb(out, 0, 0, 320, 240)
        // On average, red must rise and blue must fall by more than 5 levels.
        assertTrue("warmer: ${outRgb.toList()}", outRgb[0] > inRgb[0] + 5 && outRgb[2] < inRgb[2] - 5)
        val s = host.status()
        assertEquals(listOf(true, id, true, 0), listOf(s["attached"], s["trackId"], s["enabled"], s["faces"]))
        // frames counts at least the two pushed frames.
        assertEquals(true, (s["frames"] as Int) >= 2)

        host.beauty("detach")
        assertEquals(false, host.status()["attached"])
        // After detach, a frame leaves the source as the very same object.
        val frame = org.webrtc.VideoFrame(AppHost.toI420(plain), 0, 1L)
        host.source(id).onFrameCaptured(frame)
        assertSame(frame, host.lastOut)
    }

    @Test
    fun tormeriaLooksMapOntoTheInHouseSliders() {
        val e = engine()
        host.beauty("update", mapOf("engine" to "tormeria", "mhEnabled" to true))
        // Floats are rounded to three decimals before comparing; for example, 0.7379 becomes
        // 0.738.
        assertEquals(listOf(true, true, 0.78f, 0.738f, 0.30f, 0.30f, 0.308f, 0f),
            listOf(e.useTormeria, e.enabled, e.smooth, e.white, e.slim, e.eye, e.blush, e.lipstick).map { if (it is Float) Math.round(it * 1000) / 1000f else it })
        assertEquals(1004, e.mhLooks.filter)
        // Toggles: blush is raised to at least 0.4, lipstick is 0.5; values are clamped to 0..1.
        host.beauty("update", mapOf("mhEnabled" to true, "mhBlush" to true, "mhLipstick" to true, "mhRosy" to 0.1, "mhWhite" to 5, "mhBright" to -1))
        // mhRosy 0.1 still gives blush 0.4, and the out-of-range mhWhite 5 and mhBright -1 give
        // white 0.8.
        assertEquals(listOf(0.4f, 0.5f, 0.8f), listOf(e.blush, e.lipstick, e.white))
        // In-house: sliders as sent, missing ones off, clamped.
        host.beauty("update", mapOf("engine" to "inhouse", "enabled" to true, "smooth" to 2, "eye" to 0.25))
        // white was not sent, so it goes back to 0; smooth 2 is clamped to 1.
        assertEquals(listOf(false, 1f, 0.25f, 0f), listOf(e.useTormeria, e.smooth, e.eye, e.white))
    }

    @Test
    fun gpuPathWhitensTheFaceAndPaintsCheeksAndMouth() {
        val id = host.openCamera()
        host.beauty("attach", mapOf("trackId" to id))
        host.beauty("update", mapOf("engine" to "inhouse", "enabled" to true, "white" to 0.8, "blush" to 0.8,
            "lipstick" to 0.8, "slim" to 0.5, "eye" to 0.5, "smooth" to 0.6))
        val face = AppHost.face()
        // Ten frames give detection time to find the face before the last frame is checked.
        val out = AppHost.toBitmap(host.pushFrames(id, face, count = 10)!!)
        val s = host.status()
        assertEquals(listOf(true, true, 0), listOf(s["landmarker"], s["gpu"], s["usedRot"]))
        assertTrue((s["faces"] as Int) > 0)
        fun lum(rgb: FloatArray) = rgb.sum()
        // A patch inside the oval above the eyes: the default face is centred at 160,120, with its
        // eyes on row 100.
        val foreheadIn = meanRgb(face, 150, 80, 170, 90)
        val foreheadOut = meanRgb(out, 150, 80, 170, 90)
        assertTrue("lighter face", lum(foreheadOut) > lum(foreheadIn) + 6)
        fun redness(rgb: FloatArray) = rgb[0] - rgb[1]
        // Cheek patch below the left eye, to the left of the mouth.
        val cheekIn = meanRgb(face, 130, 128, 140, 138)
        val cheekOut = meanRgb(out, 130, 128, 140, 138)
        assertTrue("cheek ${cheekIn.toList()} -> ${cheekOut.toList()}", redness(cheekOut) > redness(cheekIn) + 5)
        // Inside the mouth ellipse, which is centred at 160,155 with radii 14 and 5.
        assertTrue("mouth", redness(meanRgb(out, 152, 153, 168, 158)) > redness(meanRgb(face, 152, 153, 168, 158)) + 3)
        val bgIn = meanRgb(face, 0, 0, 40, 40)
        // The grey background must come back exactly; grey 128 survives the I420 round trip
        // unchanged.
        assertEquals(bgIn.toList(), meanRgb(out, 0, 0, 40, 40).toList())
    }

    @Test
    fun sidewaysFaceIsFoundAtAQuarterTurn() {
        val id = host.openCamera()
        host.beauty("attach", mapOf("trackId" to id))
        host.beauty("update", mapOf("engine" to "inhouse", "enabled" to true, "white" to 0.8))
        // The picture is sideways and the frame says rotation 90, so detection must lock at 90.
        host.pushFrames(id, AppHost.face(sideways = true), rotation = 90, count = 6)
        assertEquals(90, host.status()["usedRot"])
        assertTrue((host.status()["faces"] as Int) > 0)
    }

    @Test
    fun tormeriaPathStaysBehindItsLicence() {
        val id = host.openCamera()
        host.beauty("attach", mapOf("trackId" to id))
        host.beauty("update", mapOf("engine" to "tormeria", "mhEnabled" to true))
        val plain = AppHost.plain()
        val frame = host.pushFrames(id, plain, count = 2)!!
        val s = host.status()
        // With no licence, both the mh and mhLicensed flags stay false.
        assertEquals(listOf(false, false), listOf(s["mh"], s["mhLicensed"]))
        // The in-house path beautified it instead: blush 0.308 tints the faceless frame.
        assertTrue(rednessOf(AppHost.toBitmap(frame)) > rednessOf(plain) + 3)
        // With the tormeria engine chosen but mhEnabled false, frames pass through as the same
        // object.
        host.beauty("update", mapOf("engine" to "tormeria", "mhEnabled" to false))
        val next = org.webrtc.VideoFrame(AppHost.toI420(plain), 0, 1L)
        host.source(id).onFrameCaptured(next)
        assertSame(next, host.lastOut)
    }

    private fun rednessOf(b: Bitmap) = meanRgb(b, 0, 0, b.width, b.height).let { it[0] - it[1] }

    @Test
    fun keepAliveStartsAndStopsTheForegroundService() {
        val keepAlive = MainActivity.KEEP_ALIVE_CHANNEL
        assertEquals(true, host.call(keepAlive, "start").value)
        // The second start reaches the same service instance, so only one notification is posted.
        host.call(keepAlive, "start")
        val posted = host.notifications()
        assertEquals(1, posted.size)
        assertEquals(KeepAliveService.CHANNEL_ID, posted[0].channelId)
        assertTrue(host.wakeLockHeld())
        assertEquals(true, host.call(keepAlive, "stop").value)
        // stop destroys the service, which releases the lock and removes its notification.
        assertFalse(host.wakeLockHeld())
        assertTrue(host.notifications().isEmpty())
        assertTrue(host.call(keepAlive, "nosuch").notImplemented)
    }

    @Test
    fun keepAliveServiceIsStickyAndHoldsItsLockUntilDestroyed() {
        // Built directly, without the activity or an intent.
        val controller = Robolectric.buildService(KeepAliveService::class.java).create()
        // onStartCommand with a null intent still returns START_STICKY.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
        assertTrue(host.wakeLockHeld())
        controller.destroy()
        assertFalse(host.wakeLockHeld())
    }
}
