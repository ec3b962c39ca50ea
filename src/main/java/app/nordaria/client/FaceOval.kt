package app.nordaria.client

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Face ellipse in buffer pixels, built from the 106-point mesh: centred below
 * the eye midpoint (points 74 and 77), with separate upper and lower
 * vertical semi-axes.
 */
data class FaceOval(
    val cx: Float, val cy: Float,
    val rx: Float, val ryTop: Float, val ryBot: Float,
) {
    /** 1.0 inside the inner core (r² ≤ 0.45), smoothstep fade to 0 at the
     *  ellipse edge. */
    fun weight(x: Float, y: Float): Float {
        // The floor of 1 keeps a degenerate axis from dividing by zero.
        val dx = (x - cx) / rx.coerceAtLeast(1f)
        // Above the centre the top semi-axis applies and below it the bottom one, so the oval can
        // be asymmetric.
        val dy = (y - cy) / (if (y < cy) ryTop else ryBot).coerceAtLeast(1f)
        val r2 = dx * dx + dy * dy
        if (r2 >= 1f) return 0f
        if (r2 <= 0.45f) return 1f
        // Maps r² from 0.45..1 onto t from 1..0. For example, r² = 0.725 gives t = 0.5 and a
        // weight of 0.5.
        val t = (1f - r2) / 0.55f
        return t * t * (3f - 2f * t)
    }

    companion object {
        /** Builds the oval from the packed 106-point mesh (interleaved x,y
         *  normalized coords). Null if the landmarks can't be trusted. */
        fun fromPacked(packed: FloatArray, w: Int, h: Int): FaceOval? {
            if (packed.size < LandmarkMap.PACKED111 || w < 8 || h < 8) return null
            val eyeL = LandmarkMap.pointAt(packed, LandmarkMap.EYE_L)
            val eyeR = LandmarkMap.pointAt(packed, LandmarkMap.EYE_R)
            val chin = LandmarkMap.pointAt(packed, 16)
            val face = LandmarkMap.pointAt(packed, 0)
            val faceR = LandmarkMap.pointAt(packed, 32)
            // Starting at 1 (the bottom edge), the loop keeps the smallest y of points 33..42,
            // read from the odd slots.
            var top = 1f
            for (i in 33..42) {
                val y = packed[i * 2 + 1]
                if (y < top) top = y
            }
            val span = hypot(
                (eyeR.x - eyeL.x).toDouble(),
                (eyeR.y - eyeL.y).toDouble(),
            ).toFloat()
            // Eye points closer than 0.04 of the frame are rejected as unreliable.
            if (span < 0.04f) return null
            val fcx = (eyeL.x + eyeR.x) * 0.5f
            // The centre sits 0.42 eye spans below the eye midpoint; a span of 0.2 moves it down
            // by 0.084.
            val fcy = (eyeL.y + eyeR.y) * 0.5f + span * 0.42f
            // Each semi-axis is the larger of an eye-span floor and a landmark extent. Width uses
            // about half the face width plus 4%.
            return FaceOval(
                fcx * w, fcy * h,
                maxOf(span * 1.55f, abs(faceR.x - face.x) * 0.52f) * w,
                maxOf(span * 1.15f, (fcy - top) * 1.08f) * h,
                maxOf(span * 1.55f, (chin.y - fcy) * 1.12f) * h,
            )
        }
    }
}
