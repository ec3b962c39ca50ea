/*
 * Smooths successive packed landmark frames by splitting each frame into a rigid part and
 * per-point offsets. The rigid part is a centre and scale taken from six anchor slots, and the
 * offsets are normalized by that scale. Centre and scale pass through fixed-cutoff low-pass
 * filters, while each offset coordinate gets a One Euro filter whose cutoff rises with its own
 * smoothed speed. Call apply once per detection; the first call, a call after reset, or a change
 * in array size seeds all state from the raw frame. motion reports a 0..1 centre speed from the
 * last apply.
 */
package app.nordaria.client

import kotlin.math.abs
import kotlin.math.hypot

/**
 * One Euro filter on packed (x,y) landmarks — low-lag jitter kill for per-frame detection.
 */
class LandmarkSmoother(
    /** Lower = smoother but more lag. */
    private val minCutoff: Float = 0.7f,
    /** Speed coefficient — faster motion → higher cutoff (less lag on real moves). */
    private val beta: Float = 0.025f,
    /** Derivative cutoff. */
    private val dCutoff: Float = 1.0f,
) {
    /**
     * xHat is the returned output, dxHat the smoothed velocity of each offset coordinate, and
     * residual the smoothed scale-normalized offsets. All three match the input's size.
     */
    private var xHat: FloatArray? = null
    private var dxHat: FloatArray? = null
    private var residual: FloatArray? = null
    private var cxHat = 0f
    private var cyHat = 0f
    private var scaleHat = 1f
    private var lastRawCx = 0f
    private var lastRawCy = 0f
    private var motionHat = 0f

    fun reset() {
        xHat = null
        dxHat = null
        residual = null
        motionHat = 0f
        cxHat = 0f
        cyHat = 0f
        scaleHat = 1f
    }

    /**
     * @param dt seconds since last call (detection rate, not render rate).
     * @return smoothed landmarks, or null when the input is missing or too short.
     */
    fun apply(
        target: FloatArray?,
        dt: Float,
    ): FloatArray? {
        // Missing or short input clears all state, so the next valid frame starts fresh instead of
        // blending with old values.
        if (target == null || target.size < LandmarkMap.PACKED111) {
            reset()
            return null
        }
        // Clamping dt keeps the speed and velocity divisions finite: 0 becomes 0.008 s, and a 0.5
        // s gap is treated as 0.12 s.
        val dtSafe = dt.coerceIn(0.008f, 0.12f)
        val n = target.size / 2
        val rigid = rigidOf(target, n)
        val cx = rigid[0]
        val cy = rigid[1]
        val s = rigid[2]
        val xHatPrev = xHat
        val dxHatPrev = dxHat
        val resPrev = residual
        if (xHatPrev == null || dxHatPrev == null || resPrev == null || xHatPrev.size != target.size) {
            // The seeding path returns the raw values unfiltered and sets motion to 0.
            xHat = target.copyOf()
            dxHat = FloatArray(target.size)
            val res = FloatArray(target.size)
            for (k in 0 until n) {
                res[k * 2] = (target[k * 2] - cx) / s
                res[k * 2 + 1] = (target[k * 2 + 1] - cy) / s
            }
            residual = res
            cxHat = cx
            cyHat = cy
            scaleHat = s
            lastRawCx = cx
            lastRawCy = cy
            motionHat = 0f
            return xHat
        }
        // Face center speed → 0..1 motion estimate.
        val moveSpeed =
            hypot((cx - lastRawCx).toDouble(), (cy - lastRawCy).toDouble()).toFloat() / dtSafe
        lastRawCx = cx
        lastRawCy = cy
        motionHat = (moveSpeed / 0.8f).coerceIn(0f, 1f)

        // alpha gives the blend weight r·dt/(1 + r·dt) with r = 2π·cutoff; at cutoff 1.2 and dt
        // 0.033 that is about 0.20.
        val aRigid = alpha(1.2f, dtSafe)
        val aScale = alpha(1.0f, dtSafe)
        val aD = alpha(dCutoff, dtSafe)
        cxHat += (cx - cxHat) * aRigid
        cyHat += (cy - cyHat) * aRigid
        scaleHat += (s - scaleHat) * aScale

        for (k in 0 until n) {
            val i = k * 2
            val nx = (target[i] - cx) / s
            val ny = (target[i + 1] - cy) / s
            val vx = (nx - resPrev[i]) / dtSafe
            val vy = (ny - resPrev[i + 1]) / dtSafe
            dxHatPrev[i] += (vx - dxHatPrev[i]) * aD
            dxHatPrev[i + 1] += (vy - dxHatPrev[i + 1]) * aD
            // Faster offset motion raises the cutoff and therefore the blend weight, which trades
            // smoothing for less lag.
            val cutoffX = minCutoff + beta * abs(dxHatPrev[i])
            val cutoffY = minCutoff + beta * abs(dxHatPrev[i + 1])
            val ax = alpha(cutoffX, dtSafe)
            val ay = alpha(cutoffY, dtSafe)
            resPrev[i] += (nx - resPrev[i]) * ax
            resPrev[i + 1] += (ny - resPrev[i + 1]) * ay
            // Each output point is rebuilt from the smoothed centre and scale plus its smoothed
            // offset.
            xHatPrev[i] = cxHat + resPrev[i] * scaleHat
            xHatPrev[i + 1] = cyHat + resPrev[i + 1] * scaleHat
        }
        // Returns the internal array itself, which the next apply overwrites in place, so a caller
        // that keeps a frame must copy it.
        return xHatPrev
    }

    /** 0..1 face motion speed from last detection (pre-smooth). */
    fun motion(): Float = motionHat

    private fun rigidOf(
        target: FloatArray,
        n: Int,
    ): FloatArray {
        var sx = 0f
        var sy = 0f
        var c = 0
        // The centre is the mean of the anchors that lie inside the array, falling back to all
        // points when none do.
        for (idx in RIGID_IDX) {
            if (idx in 0 until n) {
                val i = idx * 2
                sx += target[i]
                sy += target[i + 1]
                c++
            }
        }
        if (c == 0) {
            for (k in 0 until n) {
                sx += target[k * 2]
                sy += target[k * 2 + 1]
            }
            c = n
        }
        val cx = sx / c
        val cy = sy / c
        var spread = 0f
        for (idx in RIGID_IDX) {
            if (idx in 0 until n) {
                val i = idx * 2
                spread += hypot((target[i] - cx).toDouble(), (target[i + 1] - cy).toDouble()).toFloat()
            }
        }
        // Scale is the mean anchor distance from the centre. If the anchors coincide, distances of
        // all points are averaged instead. The 1e-4 floor keeps the later divisions by scale
        // finite.
        val denom =
            if (spread <= 1e-6f) {
                for (k in 0 until n) {
                    spread += hypot((target[k * 2] - cx).toDouble(), (target[k * 2 + 1] - cy).toDouble()).toFloat()
                }
                n
            } else {
                minOf(RIGID_IDX.size, c).coerceAtLeast(1)
            }
        return floatArrayOf(cx, cy, (spread / denom).coerceAtLeast(1e-4f))
    }

    private fun alpha(
        cutoff: Float,
        dt: Float,
    ): Float {
        // The cutoff is floored at 0.01 and the weight clamped to 0.05..0.95, so each update moves
        // at least 5% and at most 95% toward the new value.
        val r = 2f * Math.PI.toFloat() * cutoff.coerceAtLeast(0.01f)
        return (1f / (1f + 1f / r / dt)).coerceIn(0.05f, 0.95f)
    }

    companion object {
        // Packed-landmark indices used as rigid anchors for center and scale.
        private val RIGID_IDX = intArrayOf(LandmarkMap.EYE_L, LandmarkMap.EYE_R, 43, 44, 45, 46)
    }
}
