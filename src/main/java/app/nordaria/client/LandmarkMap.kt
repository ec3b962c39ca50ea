/*
 * Converts a flat array of 478 normalized (x,y) points into a fixed 111-point packed layout, trims
 * that layout to its first 106 points for the GPU path, and provides helpers used around it. These
 * helpers rotate a normalized point into an upright frame, score orientation guesses, estimate eye
 * openness from packed slots, and clamp or curve slider values into effect strengths. Packing
 * reads source points through pointOf and resample, then derives the last slots from slots it has
 * already written, so the write order inside toPacked111 matters. The object holds no mutable
 * state.
 */
package app.nordaria.client

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Maps 478 × (x,y) normalized landmarks onto the packed layouts the render engines expect:
 *
 *  - [forGpu] → first 212 floats (= 106 points).
 *  - [toPacked111] → packed 111 landmarks (222 floats)
 *    (face silhouette + brow mid/tail + eye contours + mouth contours).
 */
object LandmarkMap {
    /**
     * Float counts at two per point: PACKED106 = 2 × FACE106 and PACKED111 = 2 × FACE111, and
     * toPacked111 fills exactly PACKED111 floats.
     */
    const val PACKED106 = 212
    const val PACKED111 = 222
    const val FACE106 = 106
    const val FACE111 = 111

    val THIN_PAIRS =
        arrayOf(
            intArrayOf(3, 44),
            intArrayOf(29, 44),
            intArrayOf(7, 45),
            intArrayOf(25, 45),
            intArrayOf(10, 46),
            intArrayOf(22, 46),
            intArrayOf(14, 49),
            intArrayOf(18, 49),
            intArrayOf(16, 49),
        )
    val EYE_PAIRS = arrayOf(intArrayOf(74, 72), intArrayOf(77, 75))

    /**
     * Packed slot that toPacked111 fills with the average of slots 84, 90, 87 and 93.
     */
    const val MOUTH = 106
    /**
     * Source index that goes directly into packed slot 16, between the two 16-slot jaw runs.
     */
    private const val CHIN = 152

    /**
     * Twelve source indices that resample stretches onto packed slots 0..15, so some entries
     * appear twice.
     */
    private val LEFT_JAW =
        intArrayOf(
            127,
            234,
            93,
            132,
            58,
            172,
            136,
            135,
            150,
            149,
            176,
            148,
        )
    /**
     * Eleven source indices stretched onto packed slots 17..32, so several entries repeat.
     */
    private val RIGHT_JAW =
        intArrayOf(
            377,
            400,
            378,
            379,
            365,
            397,
            288,
            361,
            323,
            454,
            356,
        )
    /**
     * 71 source indices copied in order to packed slots 33..103. Duplicates are allowed and simply
     * land in more than one slot. Slots 34, 41, 52..63, 84, 87, 90 and 93 come from here and feed
     * the derived slots 104..108.
     */
    private val REST =
        intArrayOf(
            70,
            63,
            105,
            66,
            107,
            336,
            296,
            334,
            293,
            300,
            168,
            6,
            197,
            5,
            98,
            97,
            2,
            326,
            327,
            33,
            160,
            133,
            144,
            163,
            7,
            362,
            385,
            263,
            373,
            390,
            249,
            65,
            52,
            53,
            55,
            295,
            282,
            283,
            285,
            133,
            362,
            468,
            386,
            145,
            473,
            374,
            263,
            33,
            263,
            7,
            249,
            61,
            185,
            40,
            39,
            37,
            0,
            267,
            269,
            270,
            409,
            291,
            375,
            78,
            82,
            13,
            312,
            308,
            317,
            14,
            87,
        )
    /**
     * Packed slot numbers: slots 74 and 77 are filled from REST, and slots 109 and 110 are the two
     * points toPacked111 writes last.
     */
    const val EYE_R = 77
    const val EYE_L = 74
    const val CHEEK_R = 110
    const val CHEEK_L = 109

    /** First 212 floats of the packed landmarks for the GPU path, or empty when too short. */
    fun forGpu(packed111: FloatArray): FloatArray {
        if (packed111.size < PACKED106) return FloatArray(0)
        // When the size is exactly 212, the caller's own array is returned rather than a copy, so
        // writes to the result also change the input.
        if (packed111.size == PACKED106) return packed111
        return packed111.copyOf(PACKED106)
    }

    /** 478 normalized (x,y) → packed 111 (2*111 = 222). */
    fun toPacked111(mp: FloatArray): FloatArray {
        // Needs all 478 points (956 floats). Shorter input gives an empty array rather than a
        // partial layout.
        if (mp.size < 478 * 2) return FloatArray(0)
        val out = FloatArray(PACKED111)
        val left = resample(LEFT_JAW, 16) { idx -> pointOf(mp, idx) }
        val right = resample(RIGHT_JAW, 16) { idx -> pointOf(mp, idx) }
        val chin = pointOf(mp, CHIN)

        // Left jaw goes in slots 0..15, the chin in slot 16 and the right jaw in slots 17..32,
        // with slot s stored at floats 2s and 2s+1.
        for (i in 0..15) {
            out[i * 2] = left[i].x
            out[i * 2 + 1] = left[i].y
        }
        out[32] = chin.x
        out[33] = chin.y
        for (i in 0..15) {
            out[(17 + i) * 2] = right[i].x
            out[(17 + i) * 2 + 1] = right[i].y
        }

        for (i in REST.indices) {
            val p = pointOf(mp, REST[i])
            val slot = 33 + i
            out[slot * 2] = p.x
            out[slot * 2 + 1] = p.y
        }

        // These averages and copies read slots that the REST loop has already filled, so they must
        // stay after it. Slot 104 averages slots 52..57 and slot 105 averages slots 58..63.
        writeAvg(out, 104, 52, 53, 54, 55, 56, 57)
        writeAvg(out, 105, 58, 59, 60, 61, 62, 63)
        writeAvg(out, MOUTH, 84, 90, 87, 93)
        writeCopy(out, 107, 34)
        writeCopy(out, 108, 41)

        // Slots 109 and 110 (floats 218..221) are read straight from source points, after the end
        // of the REST run.
        val cheek1 = pointOf(mp, 50)
        val cheek2 = pointOf(mp, 280)
        out[218] = cheek1.x
        out[219] = cheek1.y
        out[220] = cheek2.x
        out[221] = cheek2.y
        return out
    }

    data class Point(val x: Float, val y: Float)

    fun pointAt(
        packed: FloatArray,
        i: Int,
    ): Point {
        /**
         * A slot whose pair does not fit in the array yields the centre point (0.5, 0.5) instead
         * of throwing.
         */
        if (i * 2 + 1 >= packed.size) return Point(0.5f, 0.5f)
        val x = packed[i * 2]
        val y = packed[i * 2 + 1]
        return Point(x, y)
    }

    /**
     * Map a normalized point into the upright frame (dw×dh, orientation rotation), then scale it
     * to frameW×frameH.
     */
    fun mapUpright(
        nx: Float,
        ny: Float,
        rot: Int,
        dw: Int,
        dh: Int,
        frameW: Int,
        frameH: Int,
    ): Point {
        // Normalizes the angle into 0..359, so -90 becomes 270. Any angle other than 90, 180 or
        // 270 after this step takes the unrotated branch.
        val r = ((rot % 360) + 360) % 360
        // Example with rot 90, nx 0.25, ny 0.5, dw 100 and dh 200: ddx = 0.5 × 100 = 50 and ddy =
        // 199 − 0.25 × 200 = 149. The return then scales these to 0.5·frameW and 0.745·frameH.
        val ddx =
            when (r) {
                90 -> ny * dw
                180 -> (dw - 1) - nx * dw
                270 -> (dw - 1) - ny * dw
                else -> nx * dw
            }
        val ddy =
            when (r) {
                90 -> (dh - 1) - nx * dh
                180 -> (dh - 1) - ny * dh
                270 -> nx * dh
                else -> ny * dh
            }
        return Point(ddx / dw * frameW, ddy / dh * frameH)
    }

    /** Higher = more upright hypothesis (forehead-above-chin + horizontal eye line). */
    fun uprightScore(
        foreheadX: Float,
        foreheadY: Float,
        chinX: Float,
        chinY: Float,
        leftEyeY: Float,
        rightEyeY: Float,
        leftEyeX: Float,
        rightEyeX: Float,
    ): Float {
        val dy = chinY - foreheadY
        val lvl = abs(leftEyeY - rightEyeY)
        val eyeH = abs(leftEyeX - rightEyeX)
        // When chinY exceeds foreheadY by less than 0.08, the score is dy − 1, so 0.05 gives
        // −0.95. Otherwise the vertical span and the eye spread add to the score and the eye
        // height difference counts against it twice: dy 0.3, spread 0.2 and level 0.02 give 0.46.
        return (if (dy < 0.08f) dy - 1f else dy + eyeH - 2f * lvl)
    }

    fun eyeOpen(packed: FloatArray): Float {
        // Input that is too short reports fully open (1).
        if (packed.size < PACKED111) return 1f
        fun span(
            a: Int,
            b: Int,
        ): Float {
            val dx = packed[a * 2] - packed[b * 2]
            val dy = packed[a * 2 + 1] - packed[b * 2 + 1]
            return hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }
        // Horizontal spans are floored at 1e-4 so the vertical/horizontal ratios cannot divide by
        // zero.
        val hR = span(52, 54).coerceAtLeast(1e-4f)
        val vR = span(53, 55)
        val hL = span(58, 60).coerceAtLeast(1e-4f)
        val vL = span(59, 61)
        val open = (vR / hR + vL / hL) * 0.5f
        // Maps the mean ratio linearly so that 0.08 gives 0 and 0.26 gives 1; for example, 0.17
        // gives 0.5.
        return ((open - 0.08f) / 0.18f).coerceIn(0f, 1f)
    }

    /** Nonlinear slim curve, capped at [max]. */
    fun reshapeCurve(
        v: Float,
        max: Float = THIN_MAX,
    ): Float {
        val x = v.coerceIn(0f, 1f)
        if (x <= 0f) return 0f
        // Input has already been clamped, so negatives return 0 and values above 1 act as 1.
        // Example: v 0.5 with max 0.18 gives 0.5^0.85 ≈ 0.555, times 0.18 ≈ 0.10.
        return (x.toDouble().pow(0.85).toFloat() * max).coerceIn(0f, max)
    }

    const val THIN_MAX = 0.18f

    const val EYE_MAX = 0.10f
    const val SMOOTH_MAX = 0.58f
    const val WHITE_MAX = 0.9f

    /** Post-shaping only — no pixel-unit scaling for GPU max values. */
    fun gpuThinFace(slim: Float): Float = reshapeCurve(slim, THIN_MAX)

    /** Clamped to 0..1 and scaled by [SMOOTH_MAX]. */
    fun gpuSmooth(smooth: Float): Float = smooth.coerceIn(0f, 1f) * SMOOTH_MAX

    /** Clamped to 0..1 and scaled by [WHITE_MAX]. */
    fun gpuWhite(white: Float): Float = white.coerceIn(0f, 1f) * WHITE_MAX

    /** Eye enlarge through the same curve, capped at [EYE_MAX]. */
    fun gpuBigEye(eye: Float): Float = reshapeCurve(eye, EYE_MAX)

    /** Makeup amount, normalized 0..1. */
    fun gpuMakeup(amount: Float): Float = amount.coerceIn(0f, 1f)

    private fun pointOf(
        mp: FloatArray,
        index: Int,
    ): Point {
        // Indices are clamped into 0..477, so an out-of-range index reads an edge point. Callers
        // must still pass at least 956 floats.
        val i = index.coerceIn(0, 477)
        return Point(mp[i * 2], mp[i * 2 + 1])
    }

    private fun resample(
        src: IntArray,
        n: Int,
        xy: (Int) -> Point,
    ): Array<Point> {
        // An empty source list yields n centre points.
        if (src.isEmpty()) return Array(n) { Point(0.5f, 0.5f) }
        val out = Array(n) { Point(0.5f, 0.5f) }
        for (i in 0 until n) {
            // Spreads n outputs evenly over the source list and rounds to the nearest entry. With
            // 12 sources and n 16, output 1 maps to t 0.73 and so entry 1, and output 15 maps to
            // entry 11. When n is 1, the division by zero is skipped and the first entry is taken.
            val t =
                if (n == 1) {
                    0f
                } else {
                    (i.toFloat() * (src.size - 1) / (n - 1))
                }
            val j = t.roundToInt().coerceIn(0, src.lastIndex)
            out[i] = xy(src[j])
        }
        return out
    }

    private fun writeAvg(
        out: FloatArray,
        dst: Int,
        vararg srcs: Int,
    ) {
        var ax = 0f
        var ay = 0f
        for (s in srcs) {
            ax += out[s * 2]
            ay += out[s * 2 + 1]
        }
        // With no sources the divisor is 1 and the slot is set to (0, 0).
        val n = srcs.size.toFloat().coerceAtLeast(1f)
        out[dst * 2] = ax / n
        out[dst * 2 + 1] = ay / n
    }

    private fun writeCopy(
        out: FloatArray,
        dst: Int,
        src: Int,
    ) {
        // Copies within the same array, so the source slot must already be written.
        out[dst * 2] = out[src * 2]
        out[dst * 2 + 1] = out[src * 2 + 1]
    }
}
