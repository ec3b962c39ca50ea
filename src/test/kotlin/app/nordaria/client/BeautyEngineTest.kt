/*
 * Drives BeautyEngine frame by frame, and GpuBeauty on its own, checking the output's Y, U and V
 * bytes and the GPU filters' properties. Each test starts from a new engine on the in-house path
 * with enabled true, and releases it afterwards. run waits for the face thread after every frame
 * so detection keeps pace with the frames.
 */
package app.nordaria.client

import android.graphics.Bitmap
import com.pixpark.gpupixel.GPUPixelFilter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.VideoFrame

/** BeautyEngine and GpuBeauty used directly, as BeautyBridge drives them. */
@RunWith(RobolectricTestRunner::class)
class BeautyEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = BeautyEngine(context).apply { useTormeria = false; enabled = true }
    /**
     * Frame counter; timestamps rise by 33 ms per frame.
     */
    private var ts = 0L

    @After
    fun release() = engine.release()

    private fun frame(bmp: Bitmap, rotation: Int = 0) = VideoFrame(AppHost.toI420(bmp), rotation, ++ts * 33_000_000L)

    /** Runs [count] frames of [bmp], leaving the face thread time after each. */
    private fun run(bmp: Bitmap, count: Int, each: (VideoFrame) -> Unit = {}): VideoFrame {
        var out: VideoFrame? = null
        // each sees every output frame, for example to read filter properties right after that
        // frame.
        repeat(count) { out = engine.process(frame(bmp)).also(each); AppHost.awaitFaceThread(engine) }
        return out!!
    }

    private fun bytes(frame: VideoFrame, plane: Char): IntArray {
        val i = frame.buffer.toI420()!!
        // I420 chroma planes are half size: 160x120 for a 320x240 frame.
        val (buf, stride, w, h) = when (plane) {
            'Y' -> listOf(i.dataY, i.strideY, i.width, i.height)
            'U' -> listOf(i.dataU, i.strideU, i.width / 2, i.height / 2)
            else -> listOf(i.dataV, i.strideV, i.width / 2, i.height / 2)
        }
        buf as java.nio.ByteBuffer
        // k walks the plane row by row, skipping any padding past w in each stride.
        return IntArray((w as Int) * (h as Int)) { k -> buf.get((k / w) * (stride as Int) + k % w).toInt() and 0xFF }
    }

    /**
     * Population variance over the half-open rectangle x0..x1, y0..y1 of a plane w values wide.
     */
    private fun variance(v: IntArray, w: Int, x0: Int, y0: Int, x1: Int, y1: Int): Double {
        val s = (y0 until y1).flatMap { y -> (x0 until x1).map { x -> v[y * w + x].toDouble() } }
        val m = s.average()
        return s.sumOf { (it - m) * (it - m) } / s.size
    }

    @Test
    fun gateOnSlidersAndSmallFramesPassFramesThrough() {
        val f = frame(AppHost.face())
        // With every slider off, the engine returns its input object.
        assertSame(f, engine.process(f))
        // Values this small still count as off.
        engine.white = 0.01f; engine.smooth = 0.009f
        assertSame(f, engine.process(f))
        engine.white = 0.5f
        val small = frame(AppHost.plain(30, 40))
        // A 30x40 frame passes through even with white at 0.5.
        assertSame(small, engine.process(small))
        engine.enabled = false
        assertSame(f, engine.process(f))
        // On the Tormeria path only "enabled" decides: no sliders, yet the frame is processed.
        engine.useTormeria = true; engine.enabled = true; engine.white = 0f
        assertNotSame(f, engine.process(f))
    }

    @Test
    fun cpuFallbackSmoothsSkinAndWhitensTheFace() {
        // Skin in two tones, alternating per 2x2 block: luma and chroma noise to smooth away.
        val face = AppHost.face()
        val px = IntArray(320 * 240).also { face.getPixels(it, 0, 320, 0, 0, 320, 240) }
        // Recolours skin on a checkerboard of 2x2 blocks: x/2 + y/2 is even for x,y in 0..1 and
        // odd for x = 2, y = 0, so neighbouring blocks alternate tone.
        for (i in px.indices) if (px[i] == AppHost.SKIN && ((i % 320) / 2 + (i / 320) / 2) % 2 == 0) px[i] = 0xFFBE826E.toInt()
        val noisy = Bitmap.createBitmap(px, 320, 240, Bitmap.Config.ARGB_8888)
        engine.smooth = 0.8f; engine.white = 0.8f
        val input = frame(noisy)
        val out = run(noisy, 8)
        // warmup was never called, so this runs on the CPU path.
        assertFalse(engine.gpuReady())
        assertTrue(engine.faceHits() > 0)
        // Forehead: rows 70..88, columns 145..175 of the face.
        assertTrue(variance(bytes(out, 'Y'), 320, 145, 70, 175, 88) < variance(bytes(input, 'Y'), 320, 145, 70, 175, 88) / 4)
        for (p in listOf('U', 'V')) {
            // The rectangle 72..88 by 35..44 in the 160-wide planes is the forehead at half scale;
            // its chroma variance must at least halve.
            assertTrue(variance(bytes(out, p), 160, 72, 35, 88, 44) < variance(bytes(input, p), 160, 72, 35, 88, 44) / 2)
        }
        fun forehead(f: VideoFrame) = bytes(f, 'Y').let { y -> (70 until 88).flatMap { r -> (145 until 175).map { y[r * 320 + it] } } }.average()
        assertTrue("whiter", forehead(out) > forehead(input) + 2)
        // The background keeps its luma.
        assertEquals(bytes(input, 'Y')[5], bytes(out, 'Y')[5])
    }

    @Test
    fun rotationLockHoldsThroughShortMissesAndClearsAfterSix() {
        engine.white = 0.5f
        // Four face frames lock the rotation at 0.
        run(AppHost.face(), 4)
        assertEquals(0, engine.usedRot())
        assertTrue(engine.hasLandmarker())
        // Two misses keep the lock; eight more, ten in all, clear it.
        run(AppHost.plain(), 2)
        assertEquals(0, engine.usedRot())
        run(AppHost.plain(), 8)
        assertNull(engine.usedRot())
        // A turned face is searched for and locked at its angle.
        run(AppHost.face(sideways = true), 4)
        assertEquals(90, engine.usedRot())

        // After release the landmarker is gone, and processing does not bring it back; the @After
        // hook then releases a second time.
        engine.release()
        assertFalse(engine.hasLandmarker())
        run(AppHost.face(), 2)
        assertFalse(engine.hasLandmarker())
    }

    @Test
    fun warpFadesInWithTheFaceAndIsCutWithoutIt() {
        engine.warmup()
        assertTrue(engine.gpuReady())
        engine.slim = 0.5f; engine.smooth = 0.3f
        val gpu = AppHost.field(engine, "gpu")!!
        val reshape = AppHost.field(gpu, "reshape") as GPUPixelFilter
        val beauty = AppHost.field(gpu, "beauty") as GPUPixelFilter
        val thin = ArrayList<Float>()
        // thin_face is read after every frame; zero or missing values are filtered out below.
        run(AppHost.face(), 8) { thin.add(reshape.getProperty("thin_face") as Float? ?: 0f) }
        val full = LandmarkMap.gpuThinFace(0.5f)
        val seen = thin.filter { it > 0f }
        // The first face frame warps at fade 0.22, then the warp rises toward full strength.
        assertEquals(LandmarkMap.gpuThinFace(0.5f * 0.22f), seen.first(), 1e-4f)
        assertTrue(seen.zipWithNext().all { (a, b) -> b >= a } && seen.last() < full)
        // face_landmark holds 212 values while a face is known.
        assertEquals(212, (reshape.getProperty("face_landmark") as FloatArray).size)
        assertEquals(LandmarkMap.gpuSmooth(0.3f), beauty.getProperty("skin_smoothing") as Float, 0f)
        // white was never set, so whiteness stays 0.
        assertEquals(0f, beauty.getProperty("whiteness") as Float, 0f)
        // The face gone for six detections: landmarks cleared, warp cut to 0.
        run(AppHost.plain(), 9)
        assertEquals(0f, reshape.getProperty("thin_face") as Float, 0f)
        assertEquals(0, (reshape.getProperty("face_landmark") as FloatArray).size)
    }

    @Test
    fun gpuChainPassesFramesThroughAndBypassesOddSizes() {
        val gpu = GpuBeauty(context)
        val face = AppHost.toI420(AppHost.face())
        // Before warmup, GpuBeauty returns null instead of a frame.
        assertNull("not warmed up", gpu.process(face, null, 0.5f, 0f, 0f, 0f, 0f, 0f, 0, 0))
        gpu.warmup()
        // Rotation and timestamp come from the arguments, not from the buffer; with these
        // arguments the planes must match the input byte for byte.
        val out = gpu.process(face, null, 0.5f, 0f, 0f, 0f, 0f, 0f, 90, 7)!!
        assertEquals(listOf<Any>(90, 7L), listOf<Any>(out.rotation, out.timestampNs))
        for (p in listOf('Y', 'U', 'V')) {
            assertArrayEquals(bytes(VideoFrame(face, 0, 0), p), bytes(out, p))
        }
        // A 34x33 frame also gets null.
        assertNull(gpu.process(AppHost.toI420(AppHost.plain(34, 33)), null, 0.5f, 0f, 0f, 0f, 0f, 0f, 0, 0))
        // meanY of an all-zero plane is 0, and of an all-200 plane is 200.
        assertEquals(0, GpuBeauty.meanY(ByteArray(64 * 64), 64, 64))
        assertEquals(200, GpuBeauty.meanY(ByteArray(64 * 64) { 200.toByte() }, 64, 64))
        gpu.release()
        // After release it returns null again.
        assertNull(gpu.process(face, null, 0.5f, 0f, 0f, 0f, 0f, 0f, 0, 0))
    }
}
