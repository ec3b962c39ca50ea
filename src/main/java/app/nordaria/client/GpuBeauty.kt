/*
 * Runs WebRTC I420 camera frames through a GPUPixel chain (raw source, face reshape, beauty face,
 * raw sink) and wraps the result as a new VideoFrame. warmup() must build the chain before
 * process() returns anything. Each process() call pushes filter properties from the caller's
 * sliders and landmarks, packs the strided planes into one tight array, and reads the processed
 * I420 back. All chain objects, caches and counters are guarded by the instance lock; ready and
 * failed are also read outside it. Once failed is set, process() returns null for the rest of the
 * object's life, and the caller keeps the original frame.
 */
package app.nordaria.client

import android.content.Context
import android.util.Log
import com.pixpark.gpupixel.GPUPixel
import com.pixpark.gpupixel.GPUPixelFilter
import com.pixpark.gpupixel.GPUPixelSinkRawData
import com.pixpark.gpupixel.GPUPixelSourceRawData
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

// GPUPixel 美颜链 (先瘦脸/大眼再基础美颜): face_landmark → FaceReshape → BeautyFace → I420.
// makeup 滤镜 (lipstick/blusher) 不进链.
// 任一步失败/连续黑帧 → failed → process() 永久返回 null 旁路.
internal class GpuBeauty(private val app: Context) {

    /**
     * Set only after the whole chain is linked; release() clears it so process() stops until
     * warmup() runs again.
     */
    @Volatile var ready = false
        private set
    /**
     * Sticky: nothing in this class sets it back to false, not even release(), so one init error,
     * exception or black streak disables beauty for good.
     */
    @Volatile var failed = false
        private set

    private var source: GPUPixelSourceRawData? = null
    private var beauty: GPUPixelFilter? = null
    private var reshape: GPUPixelFilter? = null
    private var lipstick: GPUPixelFilter? = null
    private var blusher: GPUPixelFilter? = null
    private var sink: GPUPixelSinkRawData? = null

    private var packed = ByteArray(0)           // 复用 I420 紧凑 buffer
    private var blackStreak = 0                 // 连续黑帧计数
    private var frameSeq = 0L

    /**
     * Checks the flags before and after taking the lock, so concurrent callers build the chain
     * only once and later calls return at once.
     */
    fun warmup() {
        if (ready || failed) return
        synchronized(this) {
            if (ready || failed) return
            try {
                GPUPixel.Init(app)
                // Its errors are only logged, so a missing LUT does not fail the chain.
                installWarmLut()
                // also() stores each object in its field at once, so destroyLocked() in the catch
                // can free what was built before a later Create returned null.
                val src = GPUPixelSourceRawData.Create()?.also { source = it }
                    ?: throw IllegalStateException("SourceRawData")
                val beautyF = GPUPixelFilter.Create("BeautyFaceFilter")?.also { beauty = it }
                    ?: throw IllegalStateException("BeautyFaceFilter")
                val reshapeF = GPUPixelFilter.Create("FaceReshapeFilter")?.also { reshape = it }
                    ?: throw IllegalStateException("FaceReshapeFilter")
                val out = GPUPixelSinkRawData.Create()?.also { sink = it }
                    ?: throw IllegalStateException("SinkRawData")
                // Link order sets the data path: reshape runs before beauty smoothing, and the
                // sink receives the beauty output.
                src.AddSink(reshapeF)
                reshapeF.AddSink(beautyF)
                beautyF.AddSink(out)
                // 美白固定为 0
                beautyF.SetProperty("whiteness", 0.0f)
                source = src
                beauty = beautyF
                reshape = reshapeF
                // 妆容滤镜不装
                lipstick = null
                blusher = null
                sink = out
                ready = true
                Log.i(TAG, "gpu chain ready lip=false blush=false")
            } catch (e: Throwable) {
                failed = true
                Log.w(TAG, "gpu init failed: ${e.javaClass.simpleName} ${e.message}")
                destroyLocked()
            }
        }
    }

    // 喂帧 → 美颜 I420 VideoFrame (美颜不可用返回 null 旁路).
    @Suppress("LongParameterList")
    fun process(
        i420: VideoFrame.I420Buffer,
        landmarks111: FloatArray?,
        smooth: Float,
        white: Float,
        slim: Float,
        eye: Float,
        blushAmt: Float,
        lipAmt: Float,
        rotation: Int,
        timestampNs: Long,
    ): VideoFrame? {
        // Read without the lock as a fast bypass; the ready check is repeated inside the lock
        // because release() may run in between.
        if (failed || !ready) return null
        val w = i420.width
        val h = i420.height
        // Chroma planes are w/2 by h/2, so odd sizes are rejected; for 640x480 the packed frame is
        // 307200 + 76800 + 76800 = 460800 bytes.
        if (w < 32 || h < 32 || w % 2 != 0 || h % 2 != 0) return null
        synchronized(this) {
            if (!ready) return null
            try {
                // lastSmooth starts as NaN, and NaN != x is always true, so the first frame after
                // a (re)build always sends the value.
                if (smooth != lastSmooth) {
                    beauty?.SetProperty("skin_smoothing", LandmarkMap.gpuSmooth(smooth))
                    lastSmooth = smooth
                }
                val gpuMarks = if (landmarks111 != null && landmarks111.size >= LandmarkMap.PACKED106) {
                    LandmarkMap.forGpu(landmarks111)
                } else null
                if (gpuMarks != null) {
                    reshape?.SetProperty("face_landmark", gpuMarks)
                    lipstick?.SetProperty("face_landmark", gpuMarks)
                    blusher?.SetProperty("face_landmark", gpuMarks)
                    // Unlike smoothing, thin face and big eye are resent on every frame that has
                    // landmarks.
                    reshape?.SetProperty("thin_face", LandmarkMap.gpuThinFace(slim))
                    reshape?.SetProperty("big_eye", LandmarkMap.gpuBigEye(eye))
                    // The lipstick and blusher fields stay null in this chain, so these safe calls
                    // do nothing.
                    if (blushAmt != lastBlush || lipAmt != lastLip) {
                        lipstick?.SetProperty("blend_level", LandmarkMap.gpuMakeup(lipAmt))
                        blusher?.SetProperty("blend_level", LandmarkMap.gpuMakeup(blushAmt))
                        lastBlush = blushAmt
                        lastLip = lipAmt
                    }
                    lastSlim = slim
                    lastEye = eye
                    lastMarks = gpuMarks
                } else if (lastMarks != null) {
                    // 丢脸时一次性清零形变与妆容参数
                    reshape?.SetProperty("face_landmark", EMPTY_LANDMARKS)
                    reshape?.SetProperty("thin_face", 0.0f)
                    reshape?.SetProperty("big_eye", 0.0f)
                    lipstick?.SetProperty("blend_level", 0.0f)
                    blusher?.SetProperty("blend_level", 0.0f)
                    lastMarks = null
                    lastSlim = 0.0f
                    lastEye = 0.0f
                    lastBlush = 0.0f
                    lastLip = 0.0f
                }
                // The array returned is the shared packed buffer and is overwritten by the next
                // call.
                val srcPacked = packI420(i420, w, h)
                val s = source
                s?.ProcessData(srcPacked, w, h, w, 0)
                val out = sink
                val ow = out?.GetWidth() ?: 0
                val oh = out?.GetHeight() ?: 0
                val outBytes = out?.GetI420Buffer()
                // A size mismatch only skips this frame; unlike a black streak it does not set
                // failed.
                if (outBytes == null || ow != w || oh != h || outBytes.size < w * h * 3 / 2) {
                    Log.w(TAG, "gpu empty buffer size=${outBytes?.size ?: -1} ${ow}x$oh")
                    return null
                }
                // 前 12 帧及黑帧连续期间检查: 输入有亮度而输出全暗视为黑帧, 连续 8 帧则永久旁路.
                if (blackStreak > 0 || frameSeq < 12L) {
                    // A black frame returns before frameSeq++, so checking continues until a good
                    // frame resets the streak. For example, 8 dark outputs in a row from a bright
                    // input (mean Y at least 16) set failed.
                    val yIn = meanY(srcPacked, w, h)
                    val yOut = meanY(outBytes, w, h)
                    if (yOut < 8 && yIn >= 16) {
                        Log.w(TAG, "gpu black frame streak=${++blackStreak}")
                        if (blackStreak >= 8) failed = true
                        return null
                    }
                    blackStreak = 0
                }
                frameSeq++
                if (frameSeq == 30L) {
                    val area = w * h
                    val quarter = area / 4
                    val u = meanPlane(srcPacked, area, quarter)
                    val v = meanPlane(srcPacked, area + quarter, quarter)
                    Log.i(TAG, "chroma in u=$u v=$v out p1=${meanPlane(outBytes, area, quarter)} " +
                        "p2=${meanPlane(outBytes, area + quarter, quarter)}")
                }
                return wrapI420(outBytes, w, h, rotation, timestampNs)
            } catch (e: Throwable) {
                // Any exception from the chain disables beauty permanently rather than retrying on
                // the next frame.
                failed = true
                Log.w(TAG, "gpu process failed: ${e.javaClass.simpleName} ${e.message}")
                return null
            }
        }
    }

    // 将 assets 中的 lut_warm.png 拷到 gpupixel/res/lookup_light.png, 大小一致则跳过.
    private fun installWarmLut() {
        try {
            val bytes = app.assets.open(LUT_ASSET).use { it.readBytes() }
            val f = File(app.getExternalFilesDir(null), "gpupixel/res/lookup_light.png")
            // A file of the same byte length is treated as already installed, so changed content
            // of equal size is not rewritten.
            if (f.isFile && f.length() == bytes.size.toLong()) return
            f.parentFile?.mkdirs()
            FileOutputStream(f).use { it.write(bytes) }
            Log.i(TAG, "warm lut installed ${bytes.size}B")
        } catch (e: Throwable) {
            Log.w(TAG, "warm lut install failed: ${e.javaClass.simpleName} ${e.message}")
        }
    }

    /**
     * Leaves failed unchanged; after release a later warmup() can rebuild the chain only if failed
     * was never set.
     */
    fun release() = synchronized(this) {
        destroyLocked()
        ready = false
    }

    private fun destroyLocked() {
        // Each Destroy runs in its own runCatching, so one throwing call does not keep the rest
        // from running or the fields from being cleared.
        runCatching { source?.Destroy() }
        runCatching { beauty?.Destroy() }
        runCatching { reshape?.Destroy() }
        runCatching { lipstick?.Destroy() }
        runCatching { blusher?.Destroy() }
        runCatching { sink?.Destroy() }
        source = null
        beauty = null
        reshape = null
        lipstick = null
        blusher = null
        sink = null
        blackStreak = 0
        frameSeq = 0L
        // 重置缓存值, 重建后重新下发属性
        lastSmooth = Float.NaN
        lastWhite = Float.NaN
        lastSlim = Float.NaN
        lastEye = Float.NaN
        lastBlush = Float.NaN
        lastLip = Float.NaN
        lastMarks = null
    }

    private var lastSmooth = Float.NaN
    private var lastWhite = Float.NaN
    private var lastSlim = Float.NaN
    private var lastEye = Float.NaN
    private var lastBlush = Float.NaN
    private var lastLip = Float.NaN
    private var lastMarks: FloatArray? = null
    /**
     * Zero-length landmark array sent to reshape when the face is lost.
     */
    private val EMPTY_LANDMARKS = FloatArray(0)

    // I420(含 stride) → 紧凑 Y+U+V 平面, 复用 buffer
    private fun packI420(src: VideoFrame.I420Buffer, w: Int, h: Int): ByteArray {
        val y = w * h
        val c = y / 4
        val need = y + c + c
        // Reallocates only when the frame size changes; same-size frames reuse the array.
        if (packed.size != need) packed = ByteArray(need)
        copyPlane(src.dataY, src.strideY, packed, 0, w, h)
        copyPlane(src.dataU, src.strideU, packed, y, w / 2, h / 2)
        copyPlane(src.dataV, src.strideV, packed, y + c, w / 2, h / 2)
        return packed
    }

    companion object {
        private const val TAG = "NordaRiaBeauty"
        private const val LUT_ASSET = "lut_warm.png"
        private const val MAKEUP = false

        private fun copyPlane(src: ByteBuffer, stride: Int, dst: ByteArray, off: Int, w: Int, h: Int) {
            // duplicate() gives its own position, so the caller's buffer position is untouched.
            val b = src.duplicate()
            b.position(0)
            // Fast path when rows are contiguous. Otherwise rows are copied one by one; for
            // example, with stride 704 and width 640, row r starts at r*704 and only 640 bytes are
            // taken.
            if (stride == w && b.remaining() >= w * h) {
                b.get(dst, off, w * h)
                return
            }
            for (row in 0 until h) {
                b.position(row * stride)
                b.get(dst, off + row * w, w)
            }
        }

        private fun wrapI420(
            data: ByteArray, w: Int, h: Int, rotation: Int, timestampNs: Long,
        ): VideoFrame {
            // A fresh buffer per frame, so the returned frame does not share memory with the
            // sink's array.
            val buf = JavaI420Buffer.allocate(w, h)
            val y = w * h
            val c = y / 4
            fillPlane(buf.dataY, buf.strideY, data, 0, w, h)
            // 输出的第一个色度平面写入 V, 第二个写入 U
            fillPlane(buf.dataV, buf.strideV, data, y, w / 2, h / 2)
            fillPlane(buf.dataU, buf.strideU, data, y + c, w / 2, h / 2)
            return VideoFrame(buf, rotation, timestampNs)
        }

        /**
         * Inverse of copyPlane: writes tight rows into a possibly padded destination, using a
         * duplicate so the buffer's position is not moved.
         */
        private fun fillPlane(dst: ByteBuffer, stride: Int, src: ByteArray, off: Int, w: Int, h: Int) {
            val b = dst.duplicate()
            b.position(0)
            if (stride == w && b.remaining() >= w * h) {
                b.put(src, off, w * h)
                return
            }
            for (row in 0 until h) {
                b.position(row * stride)
                b.put(src, off + row * w, w)
            }
        }

        // 每 7 取 1 抽样均值
        private fun meanPlane(data: ByteArray, off: Int, n: Int): Int {
            // -1 marks a range outside the array or an empty plane; it only appears in the log.
            if (data.size < off + n || n <= 0) return -1
            var s = 0L
            var i = off
            while (i < off + n) { s += (data[i].toInt() and 0xff); i += 7 }
            // Number of sampled bytes, ceil(n/7); for n = 76800 the loop visits 10972 bytes.
            val c = (n + 6) / 7
            if (c == 0) return -1
            return (s / c).toInt()
        }

        // 网格抽样亮度均值(黑帧检测): 纵横各按 1/8 步长取点, 最多 64 个样本.
        internal fun meanY(data: ByteArray, w: Int, h: Int): Int {
            // Returning 0 for tiny or short input makes yIn < 16, so such frames are never counted
            // as black.
            if (w < 8 || h < 8 || data.size < w * h) return 0
            // Sampling starts one step in and stops before the edge; for 640x480 the steps are 60
            // and 80, giving 7x7 = 49 samples. The 64 cap bites when h or w leaves a remainder,
            // for example 36x36 gives 8x8.
            val stepY = h / 8
            var sum = 0
            var count = 0
            var ty = stepY
            while (ty < h && count < 64) {
                val stepX = w / 8
                val row = ty * w
                var tx = stepX
                while (tx < w && count < 64) {
                    sum += (data[row + tx].toInt() and 0xff)
                    count++
                    tx += stepX
                }
                ty += stepY
            }
            return if (count == 0) 0 else sum / count
        }

    }
}
