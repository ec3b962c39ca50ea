/*
 * Applies beauty effects to I420 camera frames through the MHBeautyManager SDK on one dedicated GL
 * thread. warmup must run first; until the SDK is initialized, processI420 returns null. Each
 * frame is copied out of its planes, converted to RGBA, uploaded as a texture, rendered by
 * render21, read back and packed into I420 of the same size. Calls from other threads post work to
 * the GL thread and get the last finished frame back at once. All SDK and GL state is guarded by
 * lock, and release tears it down on the GL thread.
 */
package app.nordaria.mhbeauty

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.tormeria.beautylibrary.MHSDK
import com.tormeria.beautylibrary.manager.MHBeautyManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * 美狐美颜：I420 帧投到独立 GL 线程，经 MHBeautyManager.render21 美颜后转回同尺寸 I420。
 * 任何失败都返回 null（或上一张美颜帧），由调用方透传原图。
 */
object MhBeauty {
    private const val TAG = "NordaRiaMh"

    // ── 公开状态
    @Volatile var ready = false
        private set
    /**
     * Set by warmup after polling MHSDK.isVerifySuccess, and rechecked by ensureGlLocked on each
     * frame while still false, since verification can finish after the first frame.
     */
    @Volatile var verified = false
        private set
    /**
     * Set true as soon as MHSDK.init returns without throwing, before verification is known.
     */
    @Volatile var licensed = false
        private set
    /**
     * Written from the manager's face-detect callback; cleared whenever the manager is destroyed
     * or rebuilt.
     */
    @Volatile var hasFace = false
        private set
    // 诊断：最近一次状态/失败原因
    @Volatile var reason = "idle"
        private set
    /**
     * Counts frames that produced output; drives the log on frame 1 and on every 90th frame.
     */
    private var frames = 0

    /**
     * Guards SDK init, the EGL context, the manager and the reusable buffers; every method with
     * the Locked suffix runs while holding it.
     */
    private val lock = Any()
    /**
     * Application context stored by warmup; ensureGlLocked cannot build a manager while it is
     * null.
     */
    private var app: Context? = null
    private var sdkInited = false
    private var appId = ""
    private var appKey = ""

    // ── 线程/GL 资源
    private var glThread: HandlerThread? = null
    private var glHandler: Handler? = null
    /**
     * Id of the thread that created the EGL context; a frame arriving on another thread makes
     * ensureGlLocked tear everything down and start over.
     */
    private var glTid = 0L
    private var egl: MhEgl? = null
    private var manager: MHBeautyManager? = null
    /**
     * Size the current manager was built for; a frame of another size forces a rebuild.
     */
    private var trackW = 0
    private var trackH = 0

    // 已有一帧在 GL 线程处理中时不再入队
    private val inflight = AtomicBoolean(false)

    // 复用缓冲
    private var rgba = ByteBuffer.allocateDirect(16).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Scratch I420 output of w*h*3/2 bytes; 640x480 gives 460800. It is reallocated only when the
     * size changes.
     */
    private var packed = ByteArray(0)
    /**
     * Heap RGBA staging of w*h*4 bytes, filled by i420ToRgba and then copied into the direct
     * buffer rgba.
     */
    private var rgbaBytes = ByteArray(0)

    // 最近一次下发给 SDK 的参数（用于日志）
    private var lastSmooth = -1; private var lastWhite = -1; private var lastRosy = -1
    private var lastBright = -1; private var lastFaceLift = -1; private var lastFaceShave = -1
    private var lastEye = -1; private var lastNose = -1; private var lastMouth = -1
    private var lastChin = -1; private var lastForehead = -1
    private var lastBlushOn = false; private var lastLipOn = false
    private var lastFilter = -1; private var lastFilterAmt = -1

    /** 期望参数（setLooks 写，GL 线程读）。 */
    @Volatile private var want = MhLooksNative()

    /** 诊断快照。 */
    fun status(): Map<String, Any> = mapOf(
        "ready" to ready, "verified" to verified, "licensed" to licensed,
        "hasFace" to hasFace, "reason" to reason, "frames" to frames
    )

    /**
     * 初始化 SDK 并等待授权校验（最多约 4s）。AppID/AppKey 为空时记 no_license 并跳过。
     * 可重复调用，同一 AppID 只初始化一次。
     */
    fun warmup(context: Context, appId: String, appKey: String) {
        // Credentials that are empty after trimming skip init. reason becomes no_license only if
        // nothing was initialized or verified before, so a later blank call does not hide an
        // earlier state.
        val aid = appId.trim(); val ak = appKey.trim()
        if (aid.isEmpty() || ak.isEmpty()) {
            if (!verified && !sdkInited) { reason = "no_license"
                Log.w(TAG, "skip: empty AppID/AppKey (package must be licensed as app.nordaria.client)") }
            return
        }
        synchronized(lock) {
            app = context.applicationContext
            // A repeat call with the same AppID returns early; a different AppID runs MHSDK.init
            // again.
            if (sdkInited && this.appId == aid) return
            this.appId = aid; this.appKey = ak
            runCatching {
                MHSDK.init(context.applicationContext, aid, ak)
                sdkInited = true; licensed = true
                // 授权校验为异步；轮询等待（最多约 4s）
                var i = 0
                while (i < 40 && !MHSDK.isVerifySuccess()) {
                    // On interrupt the flag is restored and warmup returns at once, leaving
                    // verified false for ensureGlLocked to recheck later.
                    try { Thread.sleep(100) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return }
                    i++
                }
                verified = MHSDK.isVerifySuccess()
                reason = if (verified) "verified" else "auth_pending"
                Log.i(TAG, "init verified=$verified version=${MHSDK.getVersion()}")
            }.onFailure {
                reason = "init_failed"
                Log.w(TAG, "init failed: ${it.javaClass.simpleName} ${it.message}")
            }
        }
    }

    /** 更新期望参数，下一帧生效。 */
    fun setLooks(next: MhLooksNative) { want = next }

    /**
     * I420 输入 → 美颜后的 I420 输出（同尺寸）。非 GL 线程调用时本帧异步处理，返回上一张美颜帧；
     * 返回 null 表示本帧透传。
     */
    fun processI420(
        y: ByteBuffer, strideY: Int, u: ByteBuffer, strideU: Int,
        v: ByteBuffer, strideV: Int, width: Int, height: Int
    ): ByteArray? {
        // Both sides must be at least 32 and even, so the half-size chroma planes divide exactly;
        // 33x480 returns null.
        if (width < 32 || height < 32 || (width and 1) != 0 || (height and 1) != 0) return null   // 退回透传
        if (!sdkInited) return null
        // 统一把每帧处理投到单一 GL 线程。已在 GL 线程：直接处理；否则入队，inflight 防堆积。
        val handler = ensureGlThread()
        // Already on the GL thread, the frame is processed synchronously and its own result is
        // returned.
        if (Looper.myLooper() == handler.looper) {
            return synchronized(lock) { processOnGlLocked(copyPlane(y, strideY, width, height), copyPlane(u, strideU, width / 2, height / 2), copyPlane(v, strideV, width / 2, height / 2), width, height) }
        }
        // Only one frame waits on the GL thread at a time; a caller that loses the flag gets the
        // previous output, or null if none matches this size.
        if (!inflight.compareAndSet(false, true)) return heldFrame(width, height)
        // Planes are copied before posting, so the posted task does not read the caller's buffers
        // after this call returns.
        val (planeY, planeU, planeV) = runCatching { Triple(copyPlane(y, strideY, width, height), copyPlane(u, strideU, width / 2, height / 2), copyPlane(v, strideV, width / 2, height / 2)) }
            .getOrElse { inflight.set(false); Log.w(TAG, "copy: ${it.message}"); return heldFrame(width, height) }
        // The finally block clears inflight even when processing throws, otherwise no further
        // frame would ever be queued; a post refused by a looper that release() has quit clears it
        // at once.
        if (!handler.post {
            try {
                synchronized(lock) { processOnGlLocked(planeY, planeU, planeV, width, height) }
            } catch (t: Throwable) {
                // 记录后吞掉，调用方继续透传原图
                reason = "gl_failed"; Log.w(TAG, "process gl: ${t.javaClass.simpleName} ${t.message}")
            } finally { inflight.set(false) }
        }) inflight.set(false)
        // The posted frame finishes later, so the caller gets the result of an earlier frame, not
        // of this one.
        return heldFrame(width, height)
    }

    // 本帧无法同步处理时返回上一张美颜帧（尺寸须一致）
    @Volatile private var lastPacked: ByteArray? = null
    /**
     * Size of lastPacked; heldFrame hands it out only to callers asking for the same width and
     * height.
     */
    @Volatile private var lastW = 0
    @Volatile private var lastH = 0
    private fun heldFrame(w: Int, h: Int): ByteArray? {
        val p = lastPacked
        return if (p != null && lastW == w && lastH == h) p else null
    }

    /** 释放 GL/SDK 资源并停止 GL 线程。 */
    fun release() {
        // With no GL thread, resources are freed on the calling thread. Otherwise the release is
        // posted before quitSafely, so it still runs on the GL thread before the loop ends.
        val h = glHandler ?: run { synchronized(lock) { releaseGlLocked() }; return }
        h.post { synchronized(lock) { releaseGlLocked() } }
        glThread?.quitSafely(); glThread = null; glHandler = null
    }

    // ── GL 线程（持锁）───────────────────────────────────────────────────
    private fun ensureGlThread(): Handler = synchronized(lock) {
        // Starts the single GL HandlerThread on first use; later calls return the same handler
        // until release clears it.
        glHandler ?: HandlerThread("nordaria-mh-gl").also { it.start(); glThread = it; glHandler = Handler(it.looper) }.let { glHandler!! }
    }

    /**
     * Drops the manager and EGL context and clears the held frame, so heldFrame returns null until
     * a new frame is produced.
     */
    private fun releaseGlLocked() {
        runCatching { manager?.destroy() }
        manager = null
        egl?.release()
        egl = null; ready = false; glTid = 0L; lastPacked = null; lastW = 0; lastH = 0
        trackW = 0; trackH = 0; hasFace = false
    }

    /**
     * Returns null, leaving lastPacked unchanged, when GL setup, rendering or readback fails.
     * Parameters are pushed before every frame, so a setLooks call applies to the next frame.
     */
    private fun processOnGlLocked(y: ByteArray, u: ByteArray, v: ByteArray, w: Int, h: Int): ByteArray? {
        if (!ensureGlLocked(w, h)) return null
        pushLooksLocked()
        val rgbaSize = w * h * 4
        // The direct buffer grows to fit and is never shrunk; 640x480 needs 1228800 bytes.
        if (rgba.capacity() < rgbaSize) rgba = ByteBuffer.allocateDirect(rgbaSize).order(ByteOrder.LITTLE_ENDIAN)
        if (rgbaBytes.size != rgbaSize) rgbaBytes = ByteArray(rgbaSize)
        i420ToRgba(y, u, v, w, h, rgbaBytes)
        rgba.clear(); rgba.put(rgbaBytes); rgba.flip()
        val e = egl!!
        val tex = e.upload(rgba, w, h)
        val mh = manager ?: return null
        var outTex = renderLocked(mh, tex, w, h)
        if (outTex == tex) { pushLooksLocked(); outTex = renderLocked(mh, tex, w, h) }   // 输出=输入时重推参数再试一次
        // render21 返回 <=0 → 本帧放弃，交给外层透传，不覆盖 lastPacked
        if (outTex <= 0) { reason = "render_zero"; return null }
        // The limit is set to exactly one frame because the buffer may be larger than needed after
        // a size decrease.
        rgba.clear(); rgba.limit(rgbaSize)
        val ok = runCatching { e.read(outTex, w, h, rgba) }.getOrElse { reason = "read_failed"; Log.w(TAG, "read: ${it.javaClass.simpleName} ${it.message}"); false }
        if (!ok) return null
        if (packed.size != w * h * 3 / 2) packed = ByteArray(w * h * 3 / 2)
        rgbaToI420(rgba, w, h, packed)
        frames++
        if (frames == 1 || frames % 90 == 0) {
            Log.i(TAG, "mh frame=$frames ${w}x$h face=$hasFace tex=$tex->$outTex cfg=${configReady()} init=${mh.isInit()} smooth=$lastSmooth white=$lastWhite filter=$lastFilter amt=$lastFilterAmt lift=$lastFaceLift")
        }
        ready = true; reason = "ok"   // 真正出图才算 ready（纯透传不算）
        // 双缓冲换出：下一轮写另一块，调用方读上一块期间不会被覆盖
        val out = if (heldFlip) { if (held0.size != packed.size) held0 = ByteArray(packed.size); held0 } else { if (held1.size != packed.size) held1 = ByteArray(packed.size); held1 }
        System.arraycopy(packed, 0, out, 0, packed.size)
        lastPacked = out; lastW = w; lastH = h; heldFlip = !heldFlip
        return out
    }

    /**
     * Selects which of held0 and held1 receives the next frame; alternating keeps the array
     * returned last time intact while the next one is written.
     */
    private var heldFlip = false
    private var held0 = ByteArray(0)
    private var held1 = ByteArray(0)

    /**
     * A thrown exception becomes texture 0, which processOnGlLocked treats as a dropped frame.
     */
    private fun renderLocked(mh: MHBeautyManager, tex: Int, w: Int, h: Int): Int =
        runCatching { mh.render21(tex, w, h, 1, 1) }.getOrElse { reason = "render_failed"; Log.w(TAG, "render21: ${it.javaClass.simpleName} ${it.message}"); 0 }

    /** categories 非空即配置就绪。 */
    private fun configReady(): Boolean = runCatching { !MHSDK.getCategories().isNullOrEmpty() }.getOrDefault(false)

    /**
     * Copies w bytes from each of h rows spaced stride apart, starting at the buffer's current
     * position, into a tight w*h array. With stride 704 and w 640, row 2 begins 1408 bytes in.
     * Working on a duplicate leaves the caller's position and limit untouched.
     */
    private fun copyPlane(src: ByteBuffer, stride: Int, w: Int, h: Int): ByteArray {
        val out = ByteArray(w * h)
        val dup = src.duplicate()
        val base = dup.position()
        var dst = 0
        var row = 0
        while (row < h) {
            val off = base + row * stride
            dup.limit(off + w); dup.position(off); dup.get(out, dst, w); dst += w
            row++
        }
        return out
    }

    // ── 参数下发（GL 线程，持锁）────────────────────
    private var looksPushed = 0

    /**
     * When disabled, neutral values are sent instead of skipping the push, so effects from an
     * earlier push do not linger.
     */
    private fun pushLooksLocked() {
        val w = want
        if (!w.enabled) { applyLooks(0, 0, 0, 50, 0, 0, 0, 50, 50, 50, 50, false, false, 1000, 0); return }
        // 美肤 0–1 → SDK 0–9；其余 0–1 → SDK 0–100
        val sk = { x: Float -> (x.coerceIn(0f, 1f) * 9f).roundToInt().coerceIn(0, 9) }
        // For example smooth 0.5 becomes 4.5 and rounds to 5 on the 0–9 scale, while faceLift 0.37
        // becomes 37.
        val sk100 = { x: Float -> (x.coerceIn(0f, 1f) * 100f).roundToInt().coerceIn(0, 100) }   // 肤色/美型
        applyLooks(
            skinSmooth = sk(w.smooth), skinWhite = sk(w.white), skinRosy = sk(w.rosy),
            brightness = sk100(w.bright),
            faceLift = sk100(w.faceLift), faceShave = sk100(w.faceShave), bigEye = sk100(w.bigEye),
            nose = sk100(w.nose), mouth = sk100(w.mouth), chin = sk100(w.chin), forehead = sk100(w.forehead),
            blushOn = w.blush, lipOn = w.lipstick,
            filter = w.filter,
            filterAmt = (w.filterAmt.coerceIn(0f, 1f) * 100f).roundToInt().coerceIn(0, 100))
    }

    /**
     * All setters share one runCatching, so a throw stops the remaining setters and is only
     * logged; the last* fields then reflect only the setters that ran.
     */
    private fun applyLooks(
        skinSmooth: Int, skinWhite: Int, skinRosy: Int, brightness: Int, faceLift: Int, faceShave: Int,
        bigEye: Int, nose: Int, mouth: Int, chin: Int, forehead: Int,
        blushOn: Boolean, lipOn: Boolean, filter: Int, filterAmt: Int
    ) {
        val mh = manager ?: return
        runCatching {
            mh.setSkinSmooth(skinSmooth); lastSmooth = skinSmooth
            mh.setSkinWhiting(skinWhite); lastWhite = skinWhite
            mh.setSkinTenderness(skinRosy); lastRosy = skinRosy
            mh.setBrightness(brightness); lastBright = brightness
            mh.setFaceLift(faceLift); lastFaceLift = faceLift
            mh.setFaceShave(faceShave); lastFaceShave = faceShave
            mh.setBigEye(bigEye); lastEye = bigEye
            mh.setNoseLift(nose); lastNose = nose
            mh.setMouseLift(mouth); lastMouth = mouth
            mh.setChinLift(chin); lastChin = chin
            mh.setForeheadLift(forehead); lastForehead = forehead
            // setEyeBrow/Length/Corner/Alat + setLengthenNoseLift 固定 50 基线
            mh.setEyeBrow(50)
            mh.setEyeLength(50)
            mh.setEyeCorner(50)
            mh.setEyeAlat(50)
            mh.setLengthenNoseLift(50)
            // 腮红(5) / 口红(1)
            mh.setMakeup(5, blushOn); lastBlushOn = blushOn
            mh.setMakeup(1, lipOn); lastLipOn = lipOn
            // 滤镜号 + 0–100 强度
            mh.setFilter(filter); lastFilter = filter
            mh.setFilterIntensity(filterAmt); lastFilterAmt = filterAmt
            // Logs the first three pushes and every 90th one after that.
            if (++looksPushed <= 3 || looksPushed % 90 == 0) {
                Log.i(TAG, "looks cfg=${configReady()} init=${mh.isInit()} smooth=$skinSmooth white=$skinWhite " +
                    "rosy=$skinRosy lift=$faceLift eye=$bigEye filter=$filter amt=$filterAmt blush=$blushOn lip=$lipOn")
            }
        }.onFailure { Log.w(TAG, "setLooks: ${it.message}") }
    }

    /**
     * Returns false without touching GL while license verification is pending or failed. Otherwise
     * it creates the EGL context once, makes it current at the frame size, and builds a manager
     * when none exists or the size changed.
     */
    private fun ensureGlLocked(w: Int, h: Int): Boolean {
        val tid = Thread.currentThread().id
        if (glTid != 0L && glTid != tid) {
            Log.w(TAG, "gl thread changed $glTid -> $tid, recreate")
            runCatching { manager?.destroy() }; manager = null
            egl?.release(); egl = null; ready = false
            trackW = 0; trackH = 0
        }
        // SDK 已初始化但尚未校验通过时再查一次（异步校验可能慢于首帧）
        if (!verified && sdkInited) {
            verified = MHSDK.isVerifySuccess()
            if (!verified) { reason = "auth_pending"; return false }   // 校验未完成，本轮不触 GL
        }
        if (!verified) { reason = "not_verified"; return false }   // 授权/初始化失败
        return runCatching {
            if (egl == null) {
                // glTid is recorded only when the context is created, so the thread check above
                // compares against the creating thread.
                val e = MhEgl(); e.create(w, h); egl = e; glTid = tid
            }
            egl!!.makeCurrent(w, h)
            // 分辨率变化时重建 MHBeautyManager
            if (manager != null && (trackW != w || trackH != h)) {
                Log.i(TAG, "recreate manager ${trackW}x$trackH -> ${w}x$h")
                runCatching { manager?.destroy() }; manager = null; hasFace = false
            }
            if (manager == null) {
                // With no stored application context no manager can be built, and the frame passes
                // through unchanged.
                val ctx = app ?: return false
                val mh = MHBeautyManager(ctx, true)
                mh.setUseCurrentEGLContext(true)
                mh.setAsync(false)
                mh.setSmooth(0.08f)
                mh.setMinFaceSize(40)
                mh.setAlwaysTrack(true)
                mh.setUseFace(true)
                mh.setMaxFace(1)
                mh.setOnFaceDetectListener { found -> hasFace = found }
                manager = mh; trackW = w; trackH = h
                // 新 manager：重置已下发状态，随后全量下发期望参数
                lastSmooth = -1; lastWhite = -1; lastRosy = -1; lastBright = -1
                lastFaceLift = -1; lastFaceShave = -1; lastEye = -1; lastNose = -1
                lastMouth = -1; lastChin = -1; lastForehead = -1
                lastBlushOn = false; lastLipOn = false; lastFilter = -1; lastFilterAmt = -1
                Log.i(TAG, "MHBeautyManager ready")
                // A new manager starts from its own defaults, so the wanted parameters are pushed
                // right away.
                pushLooksLocked()
            }
            true
        }.getOrElse { reason = "gl_failed"; Log.w(TAG, "ensureGl: ${it.javaClass.simpleName} ${it.message}"); false }
    }

    // ── YUV ↔ RGBA（BT.601 整数）────────────────
    private fun i420ToRgba(y: ByteArray, u: ByteArray, v: ByteArray, w: Int, h: Int, out: ByteArray) {
        // Each chroma sample is shared by a 2x2 block of pixels. Y=16 with U=V=128 gives r=g=b=0;
        // Y=235 gives (298*219+128) shifted right by 8, which is 255. Alpha is written as 0xFF.
        var o = 0
        var j = 0
        while (j < h) {
            val yRow = j * w; val uvRow = (j / 2) * (w / 2)
            var i = 0
            while (i < w) {
                val yy = (y[yRow + i].toInt() and 0xFF) - 16
                val uu = (u[uvRow + i / 2].toInt() and 0xFF) - 128
                val vv = (v[uvRow + i / 2].toInt() and 0xFF) - 128
                val scaledY = 298 * yy
                var r = (scaledY + 409 * vv + 128) shr 8
                var g = (scaledY - 100 * uu - 208 * vv + 128) shr 8
                var b = (scaledY + 516 * uu + 128) shr 8
                if (r < 0) r = 0 else if (r > 255) r = 255
                if (g < 0) g = 0 else if (g > 255) g = 255
                if (b < 0) b = 0 else if (b > 255) b = 255
                out[o++] = r.toByte(); out[o++] = g.toByte(); out[o++] = b.toByte(); out[o++] = -1
                i++
            }
            j++
        }
    }

    /**
     * The output holds the Y plane, then U, then V; for 640x480, U starts at 307200 and V at
     * 384000. Chroma comes from the top-left pixel of each 2x2 block, not an average. Reads use
     * absolute indexes, so the buffer position does not move.
     */
    private fun rgbaToI420(src: ByteBuffer, w: Int, h: Int, dst: ByteArray) {
        val ySize = w * h; val uvW = w / 2
        val uOff = ySize; val vOff = ySize + (w / 2) * (h / 2)
        src.position(0)
        var j = 0
        while (j < h) {
            val row = j * w
            val uvRow = (j / 2) * uvW
            var i = 0
            while (i < w) {
                val p = (row + i) * 4
                val r = src.get(p).toInt() and 0xFF
                val g = src.get(p + 1).toInt() and 0xFF
                val b = src.get(p + 2).toInt() and 0xFF
                var yv = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                if (yv < 0) yv = 0 else if (yv > 255) yv = 255
                dst[row + i] = yv.toByte()
                if (j % 2 == 0 && i % 2 == 0) {
                    var uv = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    var vv = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    if (uv < 0) uv = 0 else if (uv > 255) uv = 255
                    if (vv < 0) vv = 0 else if (vv > 255) vv = 255
                    dst[uOff + uvRow + i / 2] = uv.toByte()
                    dst[vOff + uvRow + i / 2] = vv.toByte()
                }
                i++
            }
            j++
        }
    }
}
