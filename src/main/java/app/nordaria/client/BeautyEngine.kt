/*
 * Applies face beauty effects to WebRTC I420 frames and returns either a new VideoFrame or the
 * input frame unchanged. When useTormeria is on and MhBeauty is verified, process gives
 * MhBeauty.processI420 an upright copy of the frame and rotates the packed result back. Otherwise
 * it calls GpuBeauty and then runs CPU passes on the I420 planes, with a plain CPU copy as the
 * last fallback. Landmarks for that second path come from a MediaPipe FaceLandmarker on one
 * background thread, which publishes them through the volatile landmarks111 for later frames to
 * smooth and use. landmarkerLock guards the landmarkers, the detection bitmap and the rotation
 * search state, and release is meant to be the last call.
 */
package app.nordaria.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import app.nordaria.mhbeauty.MhBeauty
import app.nordaria.mhbeauty.MhLooksNative
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.YuvHelper

/**
 * Tormeria SDK first when [useTormeria] and license verify OK; otherwise GPUPixel (CPU/GPU) fallback.
 * MediaPipe landmarks drive GPUPixel only.
 */
class BeautyEngine(context: Context) {
    /**
     * Holds the application context, so the engine does not keep a reference to the caller's
     * Context.
     */
    private val app = context.applicationContext
    private val gpu = GpuBeauty(app)
    /**
     * Held for every landmarker create, use and close, and for detectBmp, so release cannot close
     * a landmarker while the detection thread is inside a call.
     */
    private val landmarkerLock = ReentrantLock()
    /**
     * Created lazily by ensureImageLocked and used both for rotation search and as the fallback
     * when VIDEO mode is unusable; it stays null if every delegate fails.
     */
    private var imageLm: FaceLandmarker? = null
    /**
     * Volatile because hasLandmarker and videoDetect read it without the lock.
     */
    @Volatile private var videoLm: FaceLandmarker? = null
    @Volatile private var released = false
    /**
     * Once set, no code in this class clears it, so landmark detection stays off for the life of
     * the engine.
     */
    @Volatile private var landmarkerDisabled = false
    /**
     * Slider values are read afresh on every frame; each effect treats a value below 0.02 as off.
     */
    @Volatile var enabled: Boolean = false
    @Volatile var smooth: Float = 0f
    @Volatile var slim: Float = 0f
    @Volatile var eye: Float = 0f
    @Volatile var white: Float = 0f
    @Volatile var blush: Float = 0f
    @Volatile var lipstick: Float = 0f

    /** Tormeria beauty via MhBeauty.processI420 instead of the GPUPixel path. */
    @Volatile var useTormeria: Boolean = true
        set(value) {
            // Equal writes are ignored; a real switch restarts the faceHit count so it reflects
            // only the path now in use.
            if (field == value) return
            field = value
            faceHit = 0
        }

    /**
     * Passed to MhBeauty.setLooks at the start of every MhBeauty frame, so replacing it takes
     * effect on the next frame.
     */
    @Volatile var mhLooks: MhLooksNative = MhLooksNative()

    /**
     * A single thread means at most one detection runs at a time; the daemon flag keeps it from
     * holding the process open.
     */
    private val detectPool: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nordaria-face").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
    }
    /**
     * Gate for offerDetect: a frame claims it with compareAndSet and the detection task releases
     * it in finally, so frames that arrive during a detection skip detection instead of queuing.
     */
    private val detectIdle = AtomicBoolean(true)
    /**
     * Reused between detections and only touched under landmarkerLock; it is replaced when the
     * size changes.
     */
    private var detectBmp: Bitmap? = null
    /**
     * Rotation in degrees at which the last full search found an upright face; null until then and
     * after six misses in a row.
     */
    @Volatile private var lockedRot: Int? = null
    /**
     * Temporal smoothing of the published landmarks, driven by the frame interval dt from process.
     */
    private val landmarkSmoother = LandmarkSmoother()

    /** Temporal envelope for mesh warp gain only (not skin / white depth). */
    private var reshapeGainHat = 1f
    /**
     * Ramps from 0 to 1 while a face is tracked and multiplies the warp gain, so reshaping fades
     * in rather than appearing at once.
     */
    private var reshapeFade = 0f
    private var lastFrameNs = 0L

    /**
     * Consecutive failed detections; two or more force a full search, and six clear the face and
     * the rotation lock.
     */
    private var missStreak = 0
    /**
     * Turns false for good once the VIDEO landmarker cannot be created or throws, after which
     * tracking uses IMAGE mode only.
     */
    @Volatile private var videoUsable = true
    /**
     * Written by the detection thread and read by process; the volatile write makes each newly
     * published array visible to the next frame.
     */
    @Volatile private var landmarks111: FloatArray? = null
    /**
     * frameIndex and faceHit are updated only on the processing path and are exposed for
     * diagnostics and log throttling.
     */
    private var frameIndex = 0
    private var faceHit = 0
    /**
     * Last timestamp given to detectForVideo, kept strictly increasing; it resets to 0 whenever
     * the VIDEO landmarker is created or dropped.
     */
    private var videoTs = 0L

    fun warmup() {
        // A landmarker failure during warmup turns detection off for good. GPU and Tormeria failures
        // are only logged.
        if (!landmarkerDisabled) {
            try {
                // Builds the IMAGE landmarker early, so the first detection does not pay for
                // loading the model.
                landmarkerLock.withLock { ensureImageLocked() }
            } catch (e: Throwable) {
                landmarkerDisabled = true
                Log.w(TAG, "warmup landmarker: ${e.message}")
            }
        }
        runCatching { gpu.warmup() }.onFailure { Log.w(TAG, "warmup gpu: ${it.message}") }
        runCatching {
            MhBeauty.warmup(app, "", "")
            if (!MhBeauty.verified) Log.w(TAG, "Tormeria unavailable reason=${MhBeauty.reason}; GPUPixel fallback")
        }.onFailure { Log.w(TAG, "warmup mh: ${it.message}") }
    }

    fun hasLandmarker(): Boolean = imageLm != null || videoLm != null
    fun frameCount(): Int = frameIndex
    fun faceHits(): Int = faceHit
    fun gpuReady(): Boolean = gpu.ready && !gpu.failed
    fun gpuFailed(): Boolean = gpu.failed
    /**
     * mhReady also needs the useTormeria toggle, while mhLicensed reports the library's state
     * whatever the toggle says.
     */
    fun mhReady(): Boolean = useTormeria && MhBeauty.ready && MhBeauty.verified
    fun mhLicensed(): Boolean = MhBeauty.licensed && MhBeauty.verified
    fun mhHasFace(): Boolean = useTormeria && MhBeauty.hasFace
    fun usedRot(): Int? = lockedRot
    fun videoDetect(): Boolean = videoUsable && videoLm != null

    fun release() {
        // Set first, so a queued or starting detection task returns at once; the worker shutdown
        // and a wait of up to 400 ms follow.
        released = true
        detectPool.shutdown()
        try {
            detectPool.awaitTermination(400, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // A detection still running after the wait holds this lock, so closing the landmarkers
        // blocks until it finishes.
        landmarkerLock.withLock {
            dropVideoLocked()
            runCatching { imageLm?.close() }
            imageLm = null
            detectBmp?.takeIf { !it.isRecycled }?.recycle()
            detectBmp = null
        }
        // Resets temporal state, so a frame processed after release starts with no smoothing
        // history.
        landmarkSmoother.reset()
        lastFrameNs = 0L
        reshapeGainHat = 1f
        reshapeFade = 0f
        gpu.release()
    }

    /**
     * Caller must hold landmarkerLock; a null result leaves imageLm null, and the next call tries
     * again.
     */
    private fun ensureImageLocked() {
        if (imageLm != null) return
        imageLm = createLandmarker(RunningMode.IMAGE)
    }

    /**
     * Caller must hold landmarkerLock; creation is tried only while videoUsable is true, and a
     * single failure makes IMAGE mode permanent.
     */
    private fun ensureVideoLocked(): FaceLandmarker? {
        if (videoLm != null) return videoLm
        if (!videoUsable) return null
        videoLm = createLandmarker(RunningMode.VIDEO)
        // A new VIDEO landmarker gets its own timestamp sequence, so the counter restarts.
        videoTs = 0L
        if (videoLm == null) {
            videoUsable = false
            Log.w(TAG, "video landmarker unavailable, stay IMAGE")
        } else Log.i(TAG, "video landmarker ready")
        return videoLm
    }

    /**
     * Caller must hold landmarkerLock; errors from close are swallowed, so the field is always
     * cleared.
     */
    private fun dropVideoLocked() {
        runCatching { videoLm?.close() }
        videoLm = null
        videoTs = 0L
    }

    /**
     * Tries the CPU delegate first and the GPU delegate second, returns the first landmarker that
     * builds, and returns null when both throw.
     */
    private fun createLandmarker(mode: RunningMode): FaceLandmarker? {
        // Each option set asks for one face, with 0.4 as the detection, presence and tracking
        // threshold.
        for (delegate in arrayOf(Delegate.CPU, Delegate.GPU)) {
            try {
                val opt = FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL).setDelegate(delegate).build())
                    .setRunningMode(mode)
                    .setNumFaces(1)
                    .setMinFaceDetectionConfidence(0.4f)
                    .setMinFacePresenceConfidence(0.4f)
                    .setMinTrackingConfidence(0.4f)
                    .build()
                return FaceLandmarker.createFromOptions(app, opt).also {
                    Log.i(TAG, "landmarker ready mode=$mode delegate=$delegate")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "landmarker $mode $delegate failed: ${e.message}")
            }
        }
        return null
    }

    fun process(frame: VideoFrame): VideoFrame {
        // On the Tormeria path only enabled decides. Otherwise the sliders' total must reach 0.02
        // before a frame is touched.
        val strengthBusy = if (useTormeria) enabled else enabled && !(smooth + slim + eye + white + blush + lipstick < 0.02f)
        // A frame that needs no work is returned as is, with no I420 conversion.
        if (!strengthBusy) return frame
        // srcI420 belongs to this method from here on; every later path releases it, either
        // directly or in a finally block.
        val srcI420 = frame.buffer.toI420() ?: return frame
        val w = srcI420.width
        val h = srcI420.height
        // Frames smaller than 32 pixels on a side pass through unchanged.
        if (w < 32 || h < 32) {
            srcI420.release()
            return frame
        }
        // MhBeauty path: any exception returns the original frame, and srcI420 is released in
        // either case.
        if (useTormeria && MhBeauty.verified) {
            return try {
                processTormeria(frame, srcI420)
            } catch (e: Throwable) {
                Log.w(TAG, "process mh: ${e.javaClass.simpleName} ${e.message}")
                frame
            } finally {
                srcI420.release()
            }
        }
        // Saves the EGL display, surfaces and context current on entry and makes them current
        // again in finally, whatever the calls below leave current.
        val eglSave = EglGuard.capture()
        try {
            frameIndex++
            val doLog = frameIndex == 1 || frameIndex % 90 == 0
            // Timing and state are logged on the first frame and every 90th.
            val t0 = if (doLog) System.nanoTime() else 0L

            // Smoothing alone needs no face, so detection runs only when a slider that uses
            // landmarks is at 0.02 or more.
            val wantLandmarks = slim + eye + blush + lipstick + white >= 0.02f
            // Detection is asynchronous, so its landmarks are used from a later frame onward.
            if (wantLandmarks && !landmarkerDisabled) offerDetect(frame, w, h)

            val ts = frame.timestampNs
            // Seconds since the last frame, clamped to 0.008–0.12: frames 33 ms apart give 0.033,
            // a 1 s stall gives 0.12, and the first frame assumes 1/30.
            val dt = if (lastFrameNs == 0L) 1f / 30f else ((ts - lastFrameNs) / 1_000_000_000f).coerceIn(0.008f, 0.12f)
            lastFrameNs = ts

            // With no landmark sliders active, the smoother and the warp envelope are reset, so
            // turning a slider back on starts fresh.
            val markers = if (wantLandmarks) landmarkSmoother.apply(landmarks111, dt) else {
                landmarkSmoother.reset()
                reshapeGainHat = 1f
                reshapeFade = 0f
                null
            }
            // faceHit counts frames that reach the effects with smoothed landmarks.
            if (markers != null) faceHit++
            val rawGain = if (markers != null) reshapeGain(landmarkSmoother.motion()) else 1f
            // Exponential smoothing of the motion-based gain: from 1.0 toward a raw 0.5, one step
            // gives 1 + (0.5 − 1)·0.28 = 0.86.
            val gainAlpha = 0.28f
            reshapeGainHat += (rawGain - reshapeGainHat) * gainAlpha
            val fadeTarget = if (markers != null) 1f else 0f
            // Rises at 0.22 per frame, so from 0 the fade goes 0.22, 0.39, 0.52 over three face
            // frames.
            val fadeAlpha = if (fadeTarget > reshapeFade) 0.22f else 0.45f
            reshapeFade += (fadeTarget - reshapeFade) * fadeAlpha
            // Without a face, both values snap back at once: gain to 1 and fade to 0.
            if (markers == null) {
                reshapeGainHat = 1f
                reshapeFade = 0f
            }
            // For example, a gain of 0.86 times a fade of 0.39 scales the slim and eye warps by
            // about 0.34.
            val warpGain = reshapeGainHat * reshapeFade
            // Eye openness from the landmarks scales only the eye warp; it is 1 when there is no
            // face.
            val open = markers?.let { LandmarkMap.eyeOpen(it) } ?: 1f

            // When the MhBeauty condition holds at this read, GpuBeauty is not called and the CPU
            // copy below handles the frame.
            val gpuOut = if (useTormeria && MhBeauty.verified) {
                null
            } else {
                // Slim is scaled by warpGain, and eye by warpGain and openness; a null result
                // sends the frame to the CPU copy below.
                gpu.process(
                    srcI420,
                    markers,
                    smooth,
                    white,
                    slim * warpGain,
                    eye * warpGain * open,
                    blush,
                    lipstick,
                    frame.rotation,
                    frame.timestampNs
                )
            }
            if (gpuOut != null) {
                // White goes through LandmarkMap.gpuWhite before the CPU face lift on the
                // GpuBeauty output.
                val gpuWhite = LandmarkMap.gpuWhite(white)
                // The whole-frame tint applies only without a face; with one, blush and lipstick
                // are painted at landmark spots instead.
                val face = if (markers != null) 0f else maxOf(blush, lipstick)
                // The CPU passes need direct plane access, so output of any other buffer type is
                // returned without them.
                val out = gpuOut.buffer as? JavaI420Buffer
                if (out != null) {
                    toneFace(out, w, h, gpuWhite, markers)
                    if (face >= 0.02f) tintChroma(out, w, h, face)
                    if (markers != null && (blush >= 0.02f || lipstick >= 0.02f)) {
                        makeupChroma(out, w, h, markers, blush, lipstick)
                    }
                }
                if (doLog) {
                    Log.i(TAG, "process gpu=true frame=$frameIndex ${w}x${h} ${(System.nanoTime() - t0) / 1e6f}ms metaRot=${frame.rotation} usedRot=$lockedRot face=${markers != null} gain=${"%.2f".format(warpGain)} open=${"%.2f".format(open)} video=$videoUsable")
                }
                return gpuOut
            }

            // CPU fallback writes into a new buffer, because srcI420 is released in finally.
            val dst = JavaI420Buffer.allocate(w, h)
            copyI420(srcI420, dst, w, h)
            // Here blush and lipstick act only as a whole-frame tint, even when a face is found.
            val face = maxOf(blush, lipstick)
            if (smooth >= 0.02f || white >= 0.02f || face >= 0.02f) {
                toneFrame(dst, w, h, white, smooth, face, markers)
            }
            // Warns every 30 frames while landmarks are wanted but no face has been published.
            if (wantLandmarks && markers == null && frameIndex % 30 == 0) {
                Log.w(TAG, "no face yet frames=$frameIndex rot=${frame.rotation}")
            }
            if (doLog) {
                Log.i(TAG, "process gpu=false fallback=true frame=$frameIndex ${w}x${h} ${(System.nanoTime() - t0) / 1e6f}ms metaRot=${frame.rotation} usedRot=$lockedRot face=${markers != null} gain=${"%.2f".format(warpGain)}")
            }
            // The new frame keeps the rotation and timestamp of the input.
            return VideoFrame(dst, frame.rotation, frame.timestampNs)
        } catch (e: Throwable) {
            // Any failure on this path returns the input frame untouched; EGL restore and release
            // of srcI420 still run.
            Log.w(TAG, "process: ${e.message}")
            return frame
        } finally {
            eglSave.restore()
            srcI420.release()
        }
    }

    private fun processTormeria(frame: VideoFrame, srcI420: VideoFrame.I420Buffer): VideoFrame {
        MhBeauty.setLooks(mhLooks)
        // Normalises the rotation to 0–359, so −90 becomes 270.
        val metaRot = ((frame.rotation % 360) + 360) % 360
        val w = srcI420.width
        val h = srcI420.height
        var upright: VideoFrame.I420Buffer? = null
        var packed: ByteArray? = null
        try {
            // MhBeauty is given an upright image; rotateI420 returns null for angles other than
            // 90, 180 and 270, which leaves packed null and returns the input frame.
            upright = when (metaRot) {
                0 -> srcI420
                else -> rotateI420(srcI420, metaRot)
            }
            if (upright != null) {
                packed = MhBeauty.processI420(
                    upright.dataY, upright.strideY,
                    upright.dataU, upright.strideU,
                    upright.dataV, upright.strideV,
                    upright.width, upright.height
                )
            }
        } finally {
            // Only the rotated copy is released here; srcI420 belongs to process.
            if (upright !== srcI420) upright?.release()
        }
        // The frame count advances only after MhBeauty has run, whether or not it produced output.
        frameIndex++
        val doLog = frameIndex == 1 || frameIndex % 90 == 0
        // No output from MhBeauty passes the input frame through.
        if (packed == null) {
            if (doLog) Log.w(TAG, "process mh miss frame=$frameIndex reason=${MhBeauty.reason}")
            return frame
        }
        if (MhBeauty.hasFace) faceHit++
        if (doLog) {
            Log.i(TAG, "process mh=true frame=$frameIndex ${w}x${h} rot=$metaRot face=${MhBeauty.hasFace} reason=${MhBeauty.reason}")
        }
        // Packed I420 output: Y plane, then U, then V.
        if (metaRot == 0) {
            return wrapPackedI420(packed, w, h, frame.rotation, frame.timestampNs)
        }
        return restoreRotatedI420(packed, metaRot, w, h, frame.rotation, frame.timestampNs)
    }

    /**
     * Snapshot of the current EGL display, draw and read surfaces, and context, taken by capture
     * and reapplied by restore.
     */
    private class EglGuard(
        private val display: EGLDisplay,
        private val draw: EGLSurface,
        private val read: EGLSurface,
        private val context: EGLContext
    ) {
        /**
         * Does nothing if no display, context or surface was current at capture; a failed
         * eglMakeCurrent is logged, not thrown.
         */
        fun restore() {
            if (display == EGL14.EGL_NO_DISPLAY || context == EGL14.EGL_NO_CONTEXT) return
            if (draw == EGL14.EGL_NO_SURFACE || read == EGL14.EGL_NO_SURFACE) return
            if (!EGL14.eglMakeCurrent(display, draw, read, context)) {
                Log.w(TAG, "restore egl failed err=${EGL14.eglGetError()}")
            }
        }

        companion object {
            fun capture(): EglGuard {
                return EglGuard(
                    EGL14.eglGetCurrentDisplay(),
                    EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW),
                    EGL14.eglGetCurrentSurface(EGL14.EGL_READ),
                    EGL14.eglGetCurrentContext()
                )
            }
        }
    }

    /**
     * slice gives YuvHelper views of the same memory with their own position and limit, so the
     * callers' buffer positions are unchanged.
     */
    private fun copyI420(src: VideoFrame.I420Buffer, dst: JavaI420Buffer, w: Int, h: Int) {
        YuvHelper.I420Copy(
            src.dataY.slice(), src.strideY,
            src.dataU.slice(), src.strideU,
            src.dataV.slice(), src.strideV,
            dst.dataY.slice(), dst.strideY,
            dst.dataU.slice(), dst.strideU,
            dst.dataV.slice(), dst.strideV,
            w, h
        )
    }

    /**
     * d2 is a squared normalised distance: full weight up to 0.45, none from 1, and a smoothstep
     * between; d2 = 0.725 gives t = 0.5 and a weight of 0.5.
     */
    private fun faceFalloff(d2: Float): Float {
        if (d2 >= 1f) return 0f
        if (d2 <= 0.45f) return 1f
        val t = (1f - d2) / 0.55f
        return t * t * (3f - 2f * t)
    }

    /** Blush and lipstick as Gaussian chroma spots at packed landmark points. */
    private fun makeupChroma(buf: JavaI420Buffer, w: Int, h: Int, marks: FloatArray, blush: Float, lip: Float) {
        // Needs a full packed array and chroma planes of at least 8×8; paintSpot scales the
        // normalised points to chroma coordinates.
        if (marks.size < LandmarkMap.PACKED111) return
        val cw = w shr 1
        val ch = h shr 1
        if (cw < 8 || ch < 8) return
        // Face width in luma pixels, measured between the points at offsets 148/149 and 154/155;
        // below 24 pixels nothing is painted.
        val faceW = hypot(((marks[154] - marks[148]) * w).toDouble(), ((marks[155] - marks[149]) * h).toDouble()).toFloat()
        if (faceW < 24f) return
        // duplicate gives independent positions over the same memory, so writes land in the frame
        // while the buffers' own positions stay put.
        val uMap = buf.dataU.duplicate()
        val vMap = buf.dataV.duplicate()
        if (blush >= 0.02f) {
            // For a face 200 pixels wide, blush uses sigma 34 and, at blush 0.5, peaks at 9 levels
            // of V shift; lipstick uses a tighter sigma of 0.09·faceW.
            val sigma = faceW * 0.17f
            val amt = blush * 18f
            paintSpot(uMap, vMap, buf.strideU, buf.strideV, cw, ch, marks, LandmarkMap.CHEEK_L, sigma, amt)
            paintSpot(uMap, vMap, buf.strideU, buf.strideV, cw, ch, marks, LandmarkMap.CHEEK_R, sigma, amt)
        }
        if (lip >= 0.02f) {
            paintSpot(uMap, vMap, buf.strideU, buf.strideV, cw, ch, marks, LandmarkMap.MOUTH, faceW * 0.09f, lip * 26f)
        }
    }

    /** Pushes V up and U down around packed point [index], with a Gaussian weight of [sigma]. */
    private fun paintSpot(
        u: ByteBuffer,
        v: ByteBuffer,
        us: Int,
        vs: Int,
        cw: Int,
        ch: Int,
        marks: FloatArray,
        index: Int,
        sigma: Float,
        amount: Float,
    ) {
        // Skips spots too small to matter; the window below spans 2.2 sigma each way, clipped to
        // the plane.
        if (sigma < 1.5f) return
        // Landmarks are normalised to 0..1, so multiplying by the chroma size puts the centre in
        // chroma-plane pixels.
        val cx = marks[index * 2] * cw
        val cy = marks[index * 2 + 1] * ch
        val r = (sigma * 2.2f).toInt()
        val x0 = maxOf(0, (cx - r).toInt())
        val x1 = minOf(cw - 1, (cx + r).toInt())
        val y0 = maxOf(0, (cy - r).toInt())
        val y1 = minOf(ch - 1, (cy + r).toInt())
        if (x0 > x1 || y0 > y1) return
        // Gaussian exponent factor: at distance sigma the weight is exp(−0.5) ≈ 0.61, and at the
        // 2.2-sigma edge it is about 0.089.
        val k = -1f / (2f * sigma * sigma)
        for (y in y0..y1) {
            val uRow = y * us
            val vRow = y * vs
            val dy = y - cy
            for (x in x0..x1) {
                val dx = x - cx
                val w01 = exp(((dx * dx + dy * dy) * k).toDouble()).toFloat()
                // Weights below 0.02 are skipped.
                if (w01 < 0.02f) continue
                val a = w01 * amount
                // V rises by the weighted amount and U falls by 0.45 of it; both are clamped to
                // the 16–240 chroma range.
                val v2 = (v.get(vRow + x).toInt() and 0xFF) + a
                val u2 = (u.get(uRow + x).toInt() and 0xFF) - a * 0.45f
                v.put(vRow + x, v2.roundToInt().coerceIn(16, 240).toByte())
                u.put(uRow + x, u2.roundToInt().coerceIn(16, 240).toByte())
            }
        }
    }

    /**
     * Order is smoothing, then face lift, then tint, so the tint works on chroma that has already
     * been smoothed.
     */
    private fun toneFrame(out: JavaI420Buffer, w: Int, h: Int, white: Float, smooth: Float, skin: Float, marks: FloatArray?) {
        if (smooth >= 0.02f) {
            smoothLuma(out, w, h, smooth)
            smoothChroma(out, w, h, smooth)
        }
        if (white >= 0.02f) {
            toneFace(out, w, h, white, marks)
        }
        if (skin >= 0.02f) {
            tintChroma(out, w, h, skin)
        }
    }

    /** Scratch planes for the downscaled luma smoothing. */
    private var smallSrc = IntArray(0)
    /**
     * These buffers only grow, so one allocation serves every later frame of the same or a smaller
     * size.
     */
    private var smallTmp = IntArray(0)
    private var smallBlur = IntArray(0)
    /**
     * Per-column source cell and fraction for upsampling, rebuilt only when the width changes.
     */
    private var upX0 = IntArray(0)
    private var upTx = FloatArray(0)

    /**
     * Separable box blur with running sums: rows into tmp, then columns into dst, repeating the
     * edge value past the borders. For the row [10, 20, 30] with r = 1 it gives 13, 20, 26 under
     * integer division.
     */
    private fun boxBlurPlane(src: IntArray, dst: IntArray, tmp: IntArray, w: Int, h: Int, r: Int) {
        // A radius of 0 or less copies the plane unchanged.
        if (r <= 0) { System.arraycopy(src, 0, dst, 0, w * h); return }
        val diam = r * 2 + 1
        var row = 0
        // The sum starts as the clamped window around x = 0, then slides one step: it adds the
        // entering sample and subtracts the leaving one, both clamped to the row.
        while (row < h) {
            val base = row * w
            var sum = 0
            var i = -r
            while (i <= r) {
                sum += src[base + min(max(i, 0), w - 1)]
                i++
            }
            var x = 0
            while (x < w) {
                tmp[base + x] = sum / diam
                val add = min(x + r + 1, w - 1)
                val sub = max(x - r, 0)
                sum += src[base + add] - src[base + sub]
                x++
            }
            row++
        }
        // The same sliding pass runs down each column of the row-blurred tmp.
        var col = 0
        while (col < w) {
            var sum = 0
            var i = -r
            while (i <= r) {
                sum += tmp[min(max(i, 0), h - 1) * w + col]
                i++
            }
            var y = 0
            while (y < h) {
                dst[y * w + col] = sum / diam
                val add = min(y + r + 1, h - 1)
                val sub = max(y - r, 0)
                sum += tmp[add * w + col] - tmp[sub * w + col]
                y++
            }
            col++
        }
    }

    /** Skin-weighted Y smoothing: 4x4 block means, box blur, bilinear upsample. */
    private fun smoothLuma(buf: JavaI420Buffer, w: Int, h: Int, smooth: Float) {
        // The Y plane is written in place through a duplicate view; the buffer's own position is
        // untouched.
        val yMap = buf.dataY.duplicate()
        val sy = buf.strideY
        val cell = 4
        // Ceiling division counts partial cells: a width of 640 gives 160 cells, and 642 gives
        // 161.
        val sw = (w + cell - 1) / cell
        val sh = (h + cell - 1) / cell
        val cells = sw * sh
        if (smallSrc.size < cells) {
            smallSrc = IntArray(cells); smallTmp = IntArray(cells); smallBlur = IntArray(cells)
        }
        for (by in 0 until sh) {
            val y0 = by * cell
            val y1 = min(y0 + cell, h)
            val row = by * sw
            for (bx in 0 until sw) {
                val x0 = bx * cell
                val x1 = min(x0 + cell, w)
                var sum = 0
                var cnt = 0
                for (y in y0 until y1) {
                    val ro = y * sy
                    for (x in x0 until x1) {
                        sum += yMap.get(ro + x).toInt() and 0xFF
                        cnt++
                    }
                }
                smallSrc[row + bx] = if (cnt == 0) 0 else sum / cnt
            }
        }
        // Blur radius in cells grows with frame size and strength: 160×120 cells at smooth 0.5
        // gives 120/26·1.05 ≈ 4.85, rounded to 5 cells (20 pixels), clamped to 1–10.
        val radiusSmall = (minOf(sw, sh) / 26f * (0.55f + smooth)).roundToInt().coerceIn(1, 10)
        boxBlurPlane(smallSrc, smallBlur, smallTmp, sw, sh, radiusSmall)
        if (upX0.size != w) {
            upX0 = IntArray(w); upTx = FloatArray(w)
        }
        for (x in 0 until w) {
            // Maps pixel centres to cell centres, clamped at the borders: x = 0 gives −0.375,
            // clamped to 0; x = 6 gives 1.125, so cell 1 with fraction 0.125.
            val sx = ((x + 0.5f) / cell - 0.5f).coerceIn(0f, (sw - 1).toFloat())
            val x0 = sx.toInt().coerceIn(0, max(0, sw - 1))
            upX0[x] = x0
            upTx[x] = sx - x0
        }
        // Even at full strength, 5% of the original luma is kept.
        val strength = smooth.coerceIn(0f, 1f) * 0.95f
        for (y in 0 until h) {
            val sySmall = ((y + 0.5f) / cell - 0.5f).coerceIn(0f, (sh - 1).toFloat())
            val y0 = sySmall.toInt().coerceIn(0, max(0, sh - 1))
            val y1 = min(y0 + 1, sh - 1)
            val ty = sySmall - y0
            val r0 = y0 * sw
            val r1 = y1 * sw
            var px = y * sy
            for (x in 0 until w) {
                val yy = yMap.get(px).toInt() and 0xFF
                // Very dark and very bright pixels get no blur; see skinWeight.
                val wgt = skinWeight(yy) * strength
                if (wgt <= 0f) { px++; continue }
                val x0 = upX0[x]
                val x1 = min(x0 + 1, sw - 1)
                val tx = upTx[x]
                val t00 = smallBlur[r0 + x0]
                val t10 = smallBlur[r0 + x1]
                val t01 = smallBlur[r1 + x0]
                val t11 = smallBlur[r1 + x1]
                val top = t00 + (t10 - t00) * tx
                val bot = t01 + (t11 - t01) * tx
                val blur = top + (bot - top) * ty
                // The result is clamped to the 16–235 video luma range.
                val out = (yy + (blur - yy) * wgt).roundToInt().coerceIn(16, 235)
                yMap.put(px, out.toByte())
                px++
            }
        }
    }

    /**
     * Chroma scratch buffers only grow, and the U and V passes share them one after the other.
     */
    private var chromaSrc = IntArray(0)
    private var chromaTmp = IntArray(0)
    private var chromaBlur = IntArray(0)

    /** Box-blurred U/V blended back in by strength. */
    private fun smoothChroma(buf: JavaI420Buffer, w: Int, h: Int, smooth: Float) {
        // Chroma planes are half size; planes under 8×8 are skipped.
        val cw = w shr 1
        val ch = h shr 1
        if (cw < 8 || ch < 8) return
        val cells = cw * ch
        if (chromaSrc.size < cells) {
            chromaSrc = IntArray(cells); chromaTmp = IntArray(cells); chromaBlur = IntArray(cells)
        }
        // For 320×240 chroma at smooth 0.5: 240/90·1.1 ≈ 2.9, so radius 3, clamped to 1–6. The
        // blend strength tops out at 0.8.
        val radius = (minOf(cw, ch) / 90f * (0.6f + smooth)).roundToInt().coerceIn(1, 6)
        val strength = smooth.coerceIn(0f, 1f) * 0.8f
        // Each plane is copied into ints, blurred, then blended back into the same plane.
        for (plane in 0..1) {
            val cMap = (if (plane == 0) buf.dataU else buf.dataV).duplicate()
            val stride = if (plane == 0) buf.strideU else buf.strideV
            for (y in 0 until ch) {
                val row = y * stride
                val si = y * cw
                for (x in 0 until cw) chromaSrc[si + x] = cMap.get(row + x).toInt() and 0xFF
            }
            boxBlurPlane(chromaSrc, chromaBlur, chromaTmp, cw, ch, radius)
            for (y in 0 until ch) {
                val row = y * stride
                val si = y * cw
                for (x in 0 until cw) {
                    val orig = chromaSrc[si + x]
                    val blur = chromaBlur[si + x]
                    val out = (orig + (blur - orig) * strength).roundToInt().coerceIn(16, 240)
                    cMap.put(row + x, out.toByte())
                }
            }
        }
    }

    /**
     * Brightens skin-coloured luma in an ellipse around the face; returns at once without a full
     * packed landmark array or with a face under 24 pixels wide.
     */
    private fun toneFace(buf: JavaI420Buffer, w: Int, h: Int, white: Float, marks: FloatArray?) {
        if (marks == null || marks.size < LandmarkMap.PACKED111) return
        val faceW = hypot(((marks[154] - marks[148]) * w).toDouble(), ((marks[155] - marks[149]) * h).toDouble()).toFloat()
        if (faceW < 24f) return
        // The ellipse is 1.9 face widths wide and 2.6 tall on each side of a centre 0.55 face
        // widths below the midpoint of the two packed points.
        val rx = faceW * 1.9f
        val ry = faceW * 2.6f
        val cx = (marks[148] + marks[154]) * 0.5f * w
        val cy = (marks[149] + marks[155]) * 0.5f * h + faceW * 0.55f

        val whiteAmt = white.coerceIn(0f, 1f)
        // At white 1 the largest lift is 52 levels; below about 0.01 nothing is done.
        val gain = whiteAmt * 52f
        if (gain < 0.5f) return

        val yMap = buf.dataY.duplicate()
        val uMap = buf.dataU.duplicate()
        val vMap = buf.dataV.duplicate()
        val sy = buf.strideY
        val su = buf.strideU
        val sv = buf.strideV

        val px0 = maxOf(0, (cx - rx).toInt())
        val px1 = minOf(w - 1, (cx + rx).toInt())
        val py0 = maxOf(0, (cy - ry).toInt())
        val py1 = minOf(h - 1, (cy + ry).toInt())
        for (py in py0..py1) {
            val gy = (py - cy) / ry
            val uRow = py shr 1
            for (px in px0..px1) {
                val gx = (px - cx) / rx
                val fall = faceFalloff(gx * gx + gy * gy)
                if (fall <= 0f) continue
                val crU = uMap.get(uRow * su + (px shr 1)).toInt() and 0xFF
                val crV = vMap.get(uRow * sv + (px shr 1)).toInt() and 0xFF
                val skin = skinChroma(crU, crV)
                if (skin <= 0f) continue
                val idx = py * sy + px
                val yy = yMap.get(idx).toInt() and 0xFF
                // Lift is limited as luma approaches the top of the video range.
                val limit = ((235 - yy) / 195f).coerceIn(0f, 1f)
                // Example: at Y = 135 the limit is 100/195 ≈ 0.51, so with full white, skin and
                // falloff the lift is about 27, giving 162; the chroma sample comes from pixel
                // (px/2, py/2).
                yMap.put(idx, (yy + limit * gain * (skin * fall)).roundToInt().coerceIn(16, 235).toByte())
            }
        }
    }

    /** Warm rosy tint over the whole chroma plane. */
    private fun tintChroma(buf: JavaI420Buffer, w: Int, h: Int, skin: Float) {
        // Chroma planes under 2×2 are left alone.
        val cw = w shr 1
        val ch = h shr 1
        if (cw < 2 || ch < 2) return
        val uMap = buf.dataU.duplicate()
        val vMap = buf.dataV.duplicate()
        val su = buf.strideU
        val sv = buf.strideV
        val k = skin.coerceIn(0f, 1f)
        val gain = 15f * k
        // Scales each sample's distance from neutral 128, then shifts V up and U down; at skin
        // 0.5, U 110 becomes 104 and V 150 becomes 160.
        val sat = skin * 0.24f + 1f
        for (py in 0 until ch) {
            val uRow = py * su
            val vRow = py * sv
            for (px in 0 until cw) {
                val uu = (uMap.get(uRow + px).toInt() and 0xFF) - 128
                val vv = (vMap.get(vRow + px).toInt() and 0xFF) - 128
                val u2 = (uu * sat + 128f - gain * 0.45f).roundToInt().coerceIn(16, 240)
                val v2 = (vv * sat + 128f + gain).roundToInt().coerceIn(16, 240)
                uMap.put(uRow + px, u2.toByte())
                vMap.put(vRow + px, v2.toByte())
            }
        }
    }

    /**
     * Trapezoid over luma: 0 at 40 or below and at 232 or above, ramping over 42 levels at each
     * end; Y = 61 gives 0.5.
     */
    private fun skinWeight(yy: Int): Float {
        if (yy <= 40 || yy >= 232) return 0f
        val lo = ((yy - 40) / 42f).coerceIn(0f, 1f)
        val hi = ((232 - yy) / 42f).coerceIn(0f, 1f)
        return lo * hi
    }

    /** Soft skin mask from the chroma distance to a skin tone centre. */
    private fun skinChroma(u: Int, v: Int): Float {
        // Elliptical distance from U 120, V 145 with radii 26 and 24; U 133, V 145 gives d = 0.25
        // and a weight of 0.75² ≈ 0.56.
        val du = (u - 120) / 26f
        val dv = (v - 145) / 24f
        val d = du * du + dv * dv
        if (d >= 1f) return 0f
        val t = 1f - d
        return t * t
    }

    /**
     * Never blocks the frame: it either hands one downscaled copy to the detection thread or
     * returns.
     */
    private fun offerDetect(frame: VideoFrame, w: Int, h: Int) {
        if (released || landmarkerDisabled) return
        // The Tormeria path does its own face work, so no landmark detection is offered.
        if (useTormeria && MhBeauty.verified) return
        // Only one detection is in flight at a time; every early return after this point sets
        // detectIdle back to true.
        if (!detectIdle.compareAndSet(true, false)) return
        // Downscaled copy for detection: fixed width 320, even height of at least 64.
        val dw = BeautyBudget.DETECT_WIDTH
        // 1280×720 gives 320×180, and 640×480 gives 320×240; an odd result is bumped up by one.
        val dh = max(64, (dw * h.toFloat() / w).roundToInt()).let { if (it % 2 == 0) it else it + 1 }
        val cropped = try {
            frame.buffer.cropAndScale(0, 0, w, h, dw, dh)
        } catch (_: Exception) {
            detectIdle.set(true)
            return
        }
        val smallI420 = try {
            cropped.toI420()
        } catch (_: Exception) {
            cropped.release()
            detectIdle.set(true)
            return
        }
        if (smallI420 == null) {
            cropped.release()
            detectIdle.set(true)
            return
        }
        // Millisecond timestamp for VIDEO mode, which detectVideoOrImage keeps strictly
        // increasing.
        val tsMs = frame.timestampNs / 1_000_000L
        val metaRot = ((frame.rotation % 360) + 360) % 360
        // The frame number is captured now, because frameIndex keeps changing while the task runs.
        val idx = frameIndex
        try {
            // The task takes ownership of smallI420 and cropped and releases both, whatever
            // happens.
            detectPool.execute {
                try {
                    runDetect(smallI420, dw, dh, w, h, metaRot, tsMs, idx)
                } finally {
                    smallI420.release()
                    cropped.release()
                    detectIdle.set(true)
                }
            }
        } catch (_: RejectedExecutionException) {
            // A task rejected after shutdown releases the buffers here instead.
            smallI420.release()
            cropped.release()
            detectIdle.set(true)
        }
    }

    /**
     * Runs on the detection thread and holds landmarkerLock for the whole detection.
     */
    private fun runDetect(smallI420: VideoFrame.I420Buffer, dw: Int, dh: Int, fw: Int, fh: Int, metaRot: Int, tsMs: Long, frameNo: Int) {
        if (released || landmarkerDisabled) return
        landmarkerLock.withLock {
            try {
                ensureImageLocked()
                if (imageLm == null) return
                val src = bitmapFromI420(smallI420, dw, dh) ?: return
                val rot = lockedRot
                // With a locked rotation and fewer than two misses in a row, it tries the cheaper
                // tracked pass; a failure falls through to a full search in the same call.
                if (rot != null && missStreak < 2) {
                    if (detectTracked(src, rot, dw, dh, fw, fh, tsMs, frameNo, metaRot)) return
                }
                detectSearch(src, dw, dh, fw, fh, metaRot, frameNo)
            } catch (e: Throwable) {
                // Any failure inside detection turns it off for good and closes both landmarkers;
                // the frame path then runs without new landmarks.
                landmarkerDisabled = true
                runCatching { imageLm?.close() }
                imageLm = null
                runCatching { videoLm?.close() }
                videoLm = null
                Log.e(TAG, "detect disabled after ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * Reused ARGB scratch, reallocated only when the detection size changes.
     */
    private var detectArgb = IntArray(0)

    /**
     * Returns the shared detectBmp filled with this frame; callers must not recycle it.
     */
    private fun bitmapFromI420(smallI420: VideoFrame.I420Buffer, dw: Int, dh: Int): Bitmap? {
        if (detectArgb.size != dw * dh) detectArgb = IntArray(dw * dh)
        i420ToArgb(smallI420, detectArgb)
        var bmp = detectBmp
        if (bmp != null && bmp.isRecycled) {
            detectBmp = null
            bmp = null
        }
        // A size change or a recycled bitmap gets a new ARGB_8888 bitmap.
        if (bmp == null || bmp.width != dw || bmp.height != dh) {
            bmp?.takeIf { !it.isRecycled }?.recycle()
            bmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
            detectBmp = bmp
        }
        if (bmp.isRecycled) return null
        bmp.setPixels(detectArgb, 0, dw, 0, 0, dw, dh)
        return bmp
    }

    /**
     * Limited-range BT.601 fixed-point conversion, with each chroma sample shared by a 2×2 block;
     * Y 16 with neutral chroma gives black, and Y 235 gives (298·219 + 128) >> 8 = 255.
     */
    private fun i420ToArgb(buf: VideoFrame.I420Buffer, argb: IntArray) {
        val yMap = buf.dataY.duplicate()
        val uMap = buf.dataU.duplicate()
        val vMap = buf.dataV.duplicate()
        val sy = buf.strideY
        val su = buf.strideU
        val sv = buf.strideV
        val w = buf.width
        val h = buf.height
        var o = 0
        for (y in 0 until h) {
            val yRow = y * sy
            val uRow = (y shr 1) * su
            val vRow = (y shr 1) * sv
            for (x in 0 until w) {
                val cy = (yMap.get(yRow + x).toInt() and 0xFF) - 16
                val cx = (x shr 1)
                val cu = (uMap.get(uRow + cx).toInt() and 0xFF) - 128
                val cv = (vMap.get(vRow + cx).toInt() and 0xFF) - 128
                val c = 298 * cy
                var r = (c + 409 * cv + 128) shr 8
                var g = (c - 100 * cu - 208 * cv + 128) shr 8
                var b = (c + 516 * cu + 128) shr 8
                if (r < 0) r = 0 else if (r > 255) r = 255
                if (g < 0) g = 0 else if (g > 255) g = 255
                if (b < 0) b = 0 else if (b > 255) b = 255
                argb[o++] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
    }

    /**
     * Returns true only after publishing landmarks; each failure counts as a miss, and the rotated
     * bitmap is recycled on every exit.
     */
    private fun detectTracked(bmp: Bitmap, rot: Int, dw: Int, dh: Int, fw: Int, fh: Int, tsMs: Long, frameNo: Int, metaRot: Int): Boolean {
        var rotated: Bitmap? = null
        return try {
            // A rotation of 0 uses the shared bitmap as is; any other angle works on a temporary
            // rotated copy.
            val src = if (rot == 0) bmp else rotateBitmap(bmp, rot).also { rotated = it }
            val result = try {
                detectVideoOrImage(src, tsMs)
            } catch (e: Throwable) {
                Log.w(TAG, "tracked detect failed: ${e.message}")
                // The inner return still runs the outer finally, so the rotated copy is recycled.
                missStreak++
                return false
            }
            val marks = result.faceLandmarks().firstOrNull()
            // Six misses in a row drop the face, the rotation lock and the VIDEO landmarker.
            if (marks == null) {
                missStreak++
                if (missStreak >= 6) clearFaceLocked()
                return false
            }
            // Upright score from six fixed mesh points; below 0.05 the face is treated as not
            // upright and counted as a miss.
            val score = LandmarkMap.uprightScore(
                marks[10].x(), marks[10].y(), marks[152].x(), marks[152].y(), marks[33].y(), marks[263].y(),
                marks[33].x(), marks[263].x()
            )
            // Only a score of 0.05 or more resets missStreak and publishes.
            if (score < 0.05f) {
                missStreak++
                return false
            }
            missStreak = 0
            publishMarks(marks, rot, dw, dh, fw, fh, frameNo, metaRot, score)
            true
        } finally {
            rotated?.recycle()
        }
    }

    /**
     * Tries candidate rotations with the IMAGE landmarker, keeps the best upright score, and stops
     * early above 0.35.
     */
    private fun detectSearch(bmp: Bitmap, dw: Int, dh: Int, fw: Int, fh: Int, metaRot: Int, frameNo: Int) {
        val lm = imageLm ?: return
        val landscape = fw >= fh
        // Candidates are normalised and deduplicated, with the locked rotation first; portrait
        // with meta 90 and no lock gives 90, 0, 180, 270, and landscape with meta 0 gives 90, 270,
        // 0, 180.
        val angles = ArrayList<Int>(5)
        fun add(r: Int) {
            val n = ((r % 360) + 360) % 360
            if (n !in angles) angles.add(n)
        }
        lockedRot?.let { add(it) }
        if (landscape) {
            add(90); add(270); add(metaRot); add(0); add(180)
        } else {
            add(metaRot); add(0); add(180); add(90); add(270)
        }
        var bestRot = 0
        var bestScore = -999f
        var bestMarks: List<NormalizedLandmark>? = null
        var rotated: Bitmap? = null
        try {
            for (rot in angles) {
                val (r, bmapForRot) = try {
                    detectImageAt(lm, bmp, rot)
                } catch (_: Exception) {
                    continue
                }
                // The previous rotated bitmap is recycled as soon as a newer one replaces it, and
                // the last one in finally.
                rotated?.recycle()
                rotated = bmapForRot
                val marks = r.faceLandmarks().firstOrNull() ?: continue
                val score = LandmarkMap.uprightScore(
                    marks[10].x(), marks[10].y(), marks[152].x(), marks[152].y(),
                    marks[33].y(), marks[263].y(), marks[33].x(), marks[263].x()
                )
                if (score > bestScore) {
                    bestScore = score
                    bestMarks = marks
                    bestRot = rot
                }
                // A score above 0.35 is taken as good enough, so the remaining angles are skipped.
                if (score > 0.35f) break
            }
        } finally {
            rotated?.recycle()
        }
        val marks = bestMarks
        // Only a score of 0.05 or more counts as a face; anything else is a miss, with six
        // clearing the face.
        if (marks == null || bestScore < 0.05f) {
            missStreak++
            if (missStreak >= 6) clearFaceLocked()
            if (frameNo % 30 == 0) Log.w(TAG, "no upright face ${fw}x$fh meta=$metaRot score=$bestScore lock=$lockedRot")
            return
        }
        missStreak = 0
        // A new or changed rotation drops the VIDEO landmarker, so the next tracked call builds a
        // fresh one with timestamps from 0.
        if (lockedRot == null || lockedRot != bestRot) dropVideoLocked()
        lockedRot = bestRot
        publishMarks(marks, bestRot, dw, dh, fw, fh, frameNo, metaRot, bestScore)
    }

    /**
     * Uses VIDEO mode while it is usable, falls back to IMAGE mode, and throws if neither
     * landmarker exists.
     */
    private fun detectVideoOrImage(src: Bitmap, tsMs: Long): FaceLandmarkerResult {
        val v = if (videoUsable) ensureVideoLocked() else null
        if (v != null) {
            val mpImg = BitmapImageBuilder(src).build()
            try {
                // detectForVideo needs increasing timestamps, so a repeated or older time is
                // bumped: videoTs 1000 with tsMs 1000 becomes 1001.
                videoTs = maxOf(videoTs + 1, tsMs)
                return v.detectForVideo(mpImg, videoTs)
            } catch (e: Throwable) {
                // One VIDEO failure switches tracking to IMAGE mode for good, and the same bitmap
                // is then detected in IMAGE mode.
                Log.w(TAG, "VIDEO detect failed, stay IMAGE: ${e.message}")
                videoUsable = false
                dropVideoLocked()
                // fall through to image
            } finally {
                runCatching { mpImg.close() }
            }
        }
        // The exception here is caught by detectTracked and counted as a miss.
        val lm = imageLm ?: throw IllegalStateException("no image landmarker")
        val mpImg = BitmapImageBuilder(src).build()
        return try {
            lm.detect(mpImg)
        } finally {
            runCatching { mpImg.close() }
        }
    }

    /**
     * Maps each point from the rotated detection bitmap back to full-frame pixels, then normalises
     * by the frame size.
     */
    private fun publishMarks(marks: List<NormalizedLandmark>, rot: Int, dw: Int, dh: Int, fw: Int, fh: Int, frameNo: Int, metaRot: Int, score: Float) {
        // At most 478 points fit in mpScratch.
        val n = minOf(478, marks.size)
        for (i in 0 until n) {
            val p = LandmarkMap.mapUpright(marks[i].x(), marks[i].y(), rot, dw, dh, fw, fh)
            mpScratch[i * 2] = p.x / fw
            mpScratch[i * 2 + 1] = p.y / fh
        }
        // A single volatile write publishes the packed landmarks for process.
        landmarks111 = LandmarkMap.toPacked111(mpScratch)
        if (frameNo <= 6 || frameNo % 90 == 0) Log.i(TAG, "face ${fw}x$fh meta=$metaRot used=$rot score=$score video=$videoUsable")
    }

    /**
     * Caller must hold landmarkerLock.
     */
    private fun clearFaceLocked() {
        lockedRot = null
        landmarks111 = null
        dropVideoLocked()
    }

    /**
     * Interleaved x and y for 478 points, used only under landmarkerLock.
     */
    private val mpScratch = FloatArray(478 * 2)

    /**
     * Returns the rotated bitmap with the result so the caller can recycle it; it is null when no
     * rotation was needed.
     */
    private fun detectImageAt(lm: FaceLandmarker, src: Bitmap, rot: Int): Pair<FaceLandmarkerResult, Bitmap?> {
        val n = ((rot % 360) + 360) % 360
        // Rotated copies are new bitmaps; the source stays untouched.
        val work = if (n == 0) null else rotateBitmap(src, n)
        val input = work ?: src
        val mpImg = BitmapImageBuilder(input).build()
        return try {
            lm.detect(mpImg) to work
        } finally {
            runCatching { mpImg.close() }
        }
    }

    /**
     * 90 and 270 swap the width and height, so a 320×180 bitmap becomes 180×320.
     */
    private fun rotateBitmap(src: Bitmap, rot: Int): Bitmap {
        val dw = if (rot == 180) src.width else src.height
        val dh = if (rot == 180) src.height else src.width
        val out = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        when (rot) {
            // Each case translates first, so the clockwise rotation about the origin lands the
            // image inside the new bitmap.
            90 -> { c.translate(dw.toFloat(), 0f); c.rotate(90f) }
            180 -> { c.translate(dw.toFloat(), dh.toFloat()); c.rotate(180f) }
            270 -> { c.translate(0f, dh.toFloat()); c.rotate(270f) }
        }
        c.drawBitmap(src, 0f, 0f, null)
        return out
    }

    companion object {
        private const val TAG = "NordaRiaBeauty"
        private const val MODEL = "face_landmarker.task"

        /**
         * The caller owns the returned buffer; null means the angle is 0 or not a right angle.
         */
        private fun rotateI420(src: VideoFrame.I420Buffer, rotation: Int): JavaI420Buffer? {
            val rot = ((rotation % 360) + 360) % 360
            // Only exact quarter turns are rotated.
            if (rot != 90 && rot != 180 && rot != 270) return null
            val sw = src.width
            val sh = src.height
            val dw = if (rot == 180) sw else sh
            val dh = if (rot == 180) sh else sw
            // The destination is allocated at the rotated size, with YuvHelper writing all three
            // planes.
            val dst = JavaI420Buffer.allocate(dw, dh)
            YuvHelper.I420Rotate(
                src.dataY.slice(), src.strideY,
                src.dataU.slice(), src.strideU,
                src.dataV.slice(), src.strideV,
                dst.dataY.slice(), dst.strideY,
                dst.dataU.slice(), dst.strideU,
                dst.dataV.slice(), dst.strideV,
                sw, sh, rot
            )
            return dst
        }

        /**
         * Unpacks the upright Tormeria output and rotates it back by [appliedRot]; the frame keeps [frameRot].
         */
        private fun restoreRotatedI420(
            uprightPacked: ByteArray,
            appliedRot: Int,
            origW: Int,
            origH: Int,
            frameRot: Int,
            timestampNs: Long,
        ): VideoFrame {
            // The packed output has the upright size: a 640×480 frame at 90 degrees comes back as
            // 480×640.
            val rotW = if (appliedRot == 180) origW else origH
            val rotH = if (appliedRot == 180) origH else origW
            val rotated = JavaI420Buffer.allocate(rotW, rotH)
            // Y takes w·h bytes, and U and V each take a quarter of that, in that order.
            val ySize = rotW * rotH
            val uSize = ySize / 4
            fillPackedPlane(rotated.dataY, rotated.strideY, uprightPacked, 0, rotW, rotH)
            fillPackedPlane(rotated.dataU, rotated.strideU, uprightPacked, ySize, rotW / 2, rotH / 2)
            fillPackedPlane(rotated.dataV, rotated.strideV, uprightPacked, ySize + uSize, rotW / 2, rotH / 2)
            // The inverse turn puts the image back in the frame's own orientation: 90 becomes 270,
            // and 180 stays 180.
            val uprightRot = (360 - appliedRot) % 360
            val restored = rotateI420(rotated, uprightRot)
            // Without a restored buffer the rotated one is returned; otherwise it is released and
            // the restored one used.
            if (restored == null) return VideoFrame(rotated, frameRot, timestampNs)
            rotated.release()
            return VideoFrame(restored, frameRot, timestampNs)
        }

        /**
         * Copies MhBeauty's packed output, Y then U then V, into a new buffer of the same size as
         * the frame.
         */
        private fun wrapPackedI420(
            data: ByteArray,
            w: Int,
            h: Int,
            rotation: Int,
            timestampNs: Long,
        ): VideoFrame {
            // Chroma sizes use integer halves, so the packed data must hold at least w·h plus two
            // quarter planes.
            val i420 = JavaI420Buffer.allocate(w, h)
            val ySize = w * h
            val uSize = ySize / 4
            fillPackedPlane(i420.dataY, i420.strideY, data, 0, w, h)
            fillPackedPlane(i420.dataU, i420.strideU, data, ySize, w / 2, h / 2)
            fillPackedPlane(i420.dataV, i420.strideV, data, ySize + uSize, w / 2, h / 2)
            return VideoFrame(i420, rotation, timestampNs)
        }

        /**
         * Copies one tightly packed plane from src at srcOff into a buffer that may have row
         * padding.
         */
        private fun fillPackedPlane(
            dst: ByteBuffer,
            dstStride: Int,
            src: ByteArray,
            srcOff: Int,
            w: Int,
            h: Int,
        ) {
            // A duplicate view keeps dst's position unchanged for its other users.
            val d = dst.duplicate()
            d.position(0)
            // Contiguous rows allow one bulk copy.
            if (dstStride == w && d.remaining() >= w * h) {
                d.put(src, srcOff, w * h)
                return
            }
            // Padded rows are copied one at a time, each placed at row·dstStride.
            var o = srcOff
            for (row in 0 until h) {
                d.position(row * dstStride)
                d.put(src, o, w)
                o += w
            }
        }
    }
}
