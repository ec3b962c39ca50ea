/*
 * Checks the face-landmark helpers against worked numbers, using a synthetic 478-point mesh whose
 * coordinates record each point's own index. Because of that encoding, a packed slot can be read
 * back to the input point it came from, which pins the index tables in LandmarkMap. Most tests
 * build their own inputs from mesh or fresh arrays. The smoother test depends on call order,
 * because LandmarkSmoother keeps state from one apply to the next.
 */
package app.nordaria.client

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** LandmarkMap, LandmarkSmoother, FaceOval and reshapeGain: pure rules, no Android host. */
class LandmarkTest {
    /** Point i sits at (i/1000, i/500), so every packed slot says which input point it came from. */
    private val mesh = FloatArray(478 * 2) { k -> if (k % 2 == 0) (k / 2) / 1000f else (k / 2) / 500f }

    /**
     * Point i has x = i/1000, so x * 1000 rounded gives i back: an x of 0.127 reads as point 127.
     * Only the x half of the slot is used.
     */
    private fun slotSource(packed: FloatArray, slot: Int) = Math.round(packed[slot * 2] * 1000)

    @Test
    fun toPacked111PlacesJawChinEyesMouthAndCheeks() {
        // The packed array holds 111 points as x, y pairs, and the index tables below refer to
        // those slots.
        val p = LandmarkMap.toPacked111(mesh)
        assertEquals(LandmarkMap.PACKED111, p.size)
        // Jaw slots 0 to 32 run from point 127 through 148 and the chin point 152 at slot 16 to
        // point 356 at slot 32.
        assertEquals(listOf(127, 148, 152, 377, 356), listOf(0, 15, 16, 17, 32).map { slotSource(p, it) })
        // Slots 52 and 54 take points 33 and 133, and slots 74 and 77 take the iris points 468 and
        // 473; later tests rely on these positions.
        assertEquals(listOf(70, 33, 133, 468, 473, 61, 87), listOf(33, 52, 54, 74, 77, 84, 103).map { slotSource(p, it) })
        assertEquals(listOf(50, 280), listOf(LandmarkMap.CHEEK_L, LandmarkMap.CHEEK_R).map { slotSource(p, it) })
        // Mouth centre: mean of 61, 39, 267 and 409; slots 107/108 copy the brow points 63 and 293.
        assertEquals((61 + 39 + 267 + 409) / 4000f, p[LandmarkMap.MOUTH * 2], 1e-5f)
        assertEquals(listOf(63, 293), listOf(107, 108).map { slotSource(p, it) })
        // An input shorter than a full 478-point mesh gives an empty array, not an exception.
        assertEquals(0, LandmarkMap.toPacked111(FloatArray(100)).size)

        // forGpu gives an empty array for short input. For input of exactly PACKED106 floats it
        // returns the same instance without copying. For the full packed array it keeps only the
        // first 212 floats, which are the first 106 points.
        assertEquals(0, LandmarkMap.forGpu(FloatArray(10)).size)
        val exact = FloatArray(LandmarkMap.PACKED106)
        assertSame(exact, LandmarkMap.forGpu(exact))
        assertArrayEquals(p.copyOf(212), LandmarkMap.forGpu(p), 0f)
    }

    @Test
    fun mapUprightTurnsEachAngleBackToTheFrame() {
        // At rot 0 the point scales straight onto the 1000x2000 frame: 0.25 * 1000 = 250 and 0.5 *
        // 2000 = 1000. An angle that is not a multiple of 90, such as 45, gives that same result,
        // and -90 equals 270.
        fun map(rot: Int) = LandmarkMap.mapUpright(0.25f, 0.5f, rot, 100, 200, 1000, 2000).let { listOf(it.x, it.y) }
        val expected = mapOf(0 to listOf(250f, 1000f), 90 to listOf(500f, 1490f), 180 to listOf(740f, 990f),
            270 to listOf(490f, 500f), -90 to listOf(490f, 500f), 45 to listOf(250f, 1000f))
        for ((rot, xy) in expected) assertArrayEquals("rot $rot", xy.toFloatArray(), map(rot).toFloatArray(), 1e-3f)
    }

    @Test
    fun uprightScoreEyeOpenAndReshapeCurve() {
        assertEquals(0.46f, LandmarkMap.uprightScore(0.5f, 0.3f, 0.5f, 0.6f, 0.40f, 0.42f, 0.4f, 0.6f), 1e-5f)
        // Chin above the forehead (upside down) is penalised below zero.
        assertTrue(LandmarkMap.uprightScore(0.5f, 0.6f, 0.5f, 0.3f, 0.4f, 0.4f, 0.4f, 0.6f) < -0.5f)

        // An input too short to hold the eye slots counts as fully open (1), not closed.
        assertEquals(1f, LandmarkMap.eyeOpen(FloatArray(10)), 0f)
        // Eye corners sit 0.2 apart in x, and the lid gap is 0.2 * ratio in y, so each eye's
        // height-to-width ratio equals ratio.
        fun eyes(ratio: Float) = FloatArray(LandmarkMap.PACKED111).also { p ->
            for ((a, b, c, d) in listOf(listOf(52, 54, 53, 55), listOf(58, 60, 59, 61))) {
                p[a * 2] = 0.1f; p[b * 2] = 0.3f // width 0.2
                p[c * 2 + 1] = 0.5f; p[d * 2 + 1] = 0.5f + 0.2f * ratio
            }
        }
        // Openness is 0 at ratio 0 and 0.5 at ratio 0.17, and it is capped at 1 by ratio 0.4.
        assertEquals(0f, LandmarkMap.eyeOpen(eyes(0f)), 1e-5f)
        assertEquals(0.5f, LandmarkMap.eyeOpen(eyes(0.17f)), 1e-4f)
        assertEquals(1f, LandmarkMap.eyeOpen(eyes(0.4f)), 0f)

        // The curve is 0 at 0 and about 0.1 at 0.5, and large inputs are capped at THIN_MAX.
        assertEquals(0f, LandmarkMap.reshapeCurve(0f), 0f)
        assertEquals(0.1f, LandmarkMap.reshapeCurve(0.5f), 0.002f)
        assertEquals(LandmarkMap.THIN_MAX, LandmarkMap.reshapeCurve(3f), 0f)
        assertEquals(LandmarkMap.EYE_MAX, LandmarkMap.gpuBigEye(1f), 0f)
    }

    @Test
    fun reshapeGainFallsWithMotion() {
        // The three points in range lie on 1 - 0.65 * m: at m = 0.5 this gives 1 - 0.325 = 0.675.
        // From m = 1 on, the gain stays at 0.35.
        assertEquals(1f, reshapeGain(0f), 0f)
        assertEquals(0.675f, reshapeGain(0.5f), 1e-5f)
        assertEquals(0.35f, reshapeGain(1f), 1e-5f)
        assertEquals(0.35f, reshapeGain(4f), 1e-5f)
    }

    @Test
    fun smootherSeedsFollowsAndResetsOnBadInput() {
        val s = LandmarkSmoother()
        val a = LandmarkMap.toPacked111(mesh)
        // The first frame has nothing to blend with, so it comes out unchanged and motion is 0.
        assertArrayEquals(a, s.apply(a, 0.033f)!!.copyOf(), 0f)
        assertEquals(0f, s.motion(), 0f)
        // The whole face moves right by 0.02: motion rises and the output lags behind the input.
        val b = a.copyOf().also { for (i in it.indices step 2) it[i] += 0.02f }
        val out = s.apply(b, 0.033f)!!
        assertEquals(0.75f, s.motion(), 0.01f)
        // Index 148 is the x of slot 74, which holds iris point 468. The smoothed value must lie
        // strictly between its old and new positions.
        assertTrue(out[148] > a[148] && out[148] < b[148])
        // Bad input clears the state: the next good frame is taken as it is.
        assertNull(s.apply(FloatArray(10), 0.033f))
        assertNull(s.apply(null, 0.033f))
        assertArrayEquals(b, s.apply(b, 0.033f)!!.copyOf(), 0f)
    }

    @Test
    fun faceOvalFromPackedAndItsWeight() {
        assertNull(FaceOval.fromPacked(FloatArray(100), 640, 480))
        val flat = FloatArray(LandmarkMap.PACKED111) { 0.5f }
        assertNull(FaceOval.fromPacked(flat, 640, 480))
        // Only slots 74 and 77 differ from 0.5. They sit at x 0.4 and 0.6 with y 0.4, which is 20
        // px apart on a 100x100 frame. The oval centres at x 50 and slightly above the middle, at
        // y 48.4.
        val p = flat.copyOf().also { it[148] = 0.4f; it[149] = 0.4f; it[154] = 0.6f; it[155] = 0.4f }
        val oval = FaceOval.fromPacked(p, 100, 100)!!
        assertEquals(50f, oval.cx, 1e-3f)
        assertEquals(48.4f, oval.cy, 1e-3f)
        assertEquals(1f, oval.weight(oval.cx, oval.cy), 0f)
        assertEquals(0f, oval.weight(oval.cx + oval.rx * 1.01f, oval.cy), 0f)
        // The weight is 1 at the centre and 0 just past rx. It is exactly 0.5 where the squared
        // radius, normalised to rx, is 0.725.
        assertEquals(0.5f, oval.weight(oval.cx + oval.rx * Math.sqrt(0.725).toFloat(), oval.cy), 1e-3f)
        // Top and bottom semi-axes differ, so the same distance weighs differently above and below.
        val d = oval.ryTop * 0.8f
        assertTrue(oval.weight(oval.cx, oval.cy - d) != oval.weight(oval.cx, oval.cy + d))
    }
}
