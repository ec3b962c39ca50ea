/*
 * Exercises BeautyRenderer under Robolectric by calling its public setters and render methods. It
 * then reads private fields such as filterChain, colorFilter and rawOutput by reflection to check
 * how the filters are wired. Each test starts from a renderer initialised in setUp and released in
 * tearDown. A colour filter, tint mode or edge mode change shows up in the chain only after the
 * next render, so tests call render() before inspecting it.
 */
package com.tormeria.beautylibrary.render

import android.content.Context
import com.facegl.FaceInfo
import com.tormeria.beautylibrary.render.filter.*
import com.tormeria.beautylibrary.render.filter.color.GLColorFilter
import com.tormeria.beautylibrary.render.gpuImage.BaseFilter
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.*
import com.tormeria.beautylibrary.render.gpuImage.rotation.RotationMode
import com.tormeria.beautylibrary.resource.ResourceHelper
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeautyRendererTest {

    private lateinit var context: Context
    private val renderer = BeautyRenderer()

    /**
     * Reads a private field by name through reflection. The cast to T is unchecked, so a wrong
     * type fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String, of: BeautyRenderer = renderer): T =
        BeautyRenderer::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(of) as T

    private fun chain(of: BeautyRenderer = renderer): List<BaseFilter> = field("filterChain", of)

    /**
     * Renders texture id 1 at 4x4 by default. The tests call it so that pending settings reach the
     * chain.
     */
    private fun render(width: Int = 4, height: Int = 4) = renderer.renderTexture(1, width, height, false)

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        renderer.initialize(context, false)
    }

    @After
    fun tearDown() = renderer.release()

    @Test
    fun rendersThroughTheDocumentedChain() {
        renderer.setBeautyEnabled(true)
        // Each render call returns the texture id it was given, here 11, 12 and 13.
        assertEquals(11, renderer.renderTexture(11, 4, 4, false))
        assertEquals(1, field<TextureOutput>("outputSink").frameCount)
        assertEquals(12, renderer.renderFrame(12, 4, 4))
        assertEquals(13, renderer.renderFrameWithFlag(13, 4, 4, true))
        val base = listOf("FaceBeautyFilter", "MakeupFilter", "StickerFilter", "LutFilter", "ShakeFilter",
            "DistortFilter", "WarpFilter", "GLImageWatermarkFilter", "CustomWatermarkFilter", "BrightnessFilter")
        // With beauty enabled, three beauty filters follow the ten base filters. The byte renderer
        // below, with beauty left off, shows the ten base filters alone.
        assertEquals(base + listOf("SkinSmoothFilter", "WhitenFilter", "SharpenFilter"), chain().map { it.javaClass.simpleName })
        // Each filter's only target is the next filter, so the chain is one straight line.
        chain().zipWithNext().forEach { (a, b) -> assertEquals(listOf(b), a.targets) }

        // A second renderer is fed bytes. renderByteFrame leaves the 2x1 frame of 8 bytes (4 per
        // pixel) unchanged and counts one frame at rawOutput.
        val bytes = BeautyRenderer().apply { initialize(context, false) }
        val frame = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        bytes.renderByteFrame(frame, 2, 1)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), frame)
        assertEquals(1, field<RawDataOutput>("rawOutput", bytes).frameCount)
        assertEquals(base, chain(bytes).map { it.javaClass.simpleName })

        val bitmap = renderer.captureBitmap(4, 6)
        assertEquals(listOf(4, 6), listOf(bitmap.width, bitmap.height))
        bytes.release()
        assertFalse(bytes.isInitialized)
        // A new initialize after release wires the new ends again.
        bytes.initialize(context, false)
        bytes.renderByteFrame(frame, 2, 1)
        // The count is 1, not 2, after re-initialising, so rawOutput now holds an output that has
        // seen only this frame.
        assertEquals(1, field<RawDataOutput>("rawOutput", bytes).frameCount)
        bytes.release()
    }

    @Test
    fun colorFilterFollowsResourceFiles() {
        // Colour filter files are named by id in the renderer's resource directory. 2001 is valid
        // JSON, and 2002 is not.
        val dir = File(ResourceHelper.getColorFilterResourceDirectory(context))
        File(dir, "2001.json").writeText("""{"filterType": 3, "name": "warm"}""")
        File(dir, "2002.json").writeText("not json")

        // setColorFilter only records the id, and the filter object appears after the next render.
        renderer.setColorFilter(2001)
        assertNull(field<GLColorFilter?>("colorFilter"))
        render()
        val color = field<GLColorFilter>("colorFilter")
        assertEquals(3, color.value("filterType"))
        // The colour filter is spliced into the chain: its predecessor targets only it, and it
        // targets the filter that follows.
        val i = chain().indexOf(color)
        assertEquals(listOf<BaseFilter>(color), chain()[i - 1].targets)
        assertEquals(listOf(chain()[i + 1]), color.targets)

        // An id with no file keeps the current filter instance.
        renderer.setColorFilter(2999) // no file
        render()
        assertSame(color, field("colorFilter"))

        // Id 1000 removes the colour filter: it is destroyed and leaves the chain.
        renderer.setColorFilter(1000)
        render()
        assertNull(field<GLColorFilter?>("colorFilter"))
        assertTrue(color.isDestroyed)
        assertFalse(chain().any { it is GLColorFilter })

        renderer.setColorFilter(2001)
        render()
        assertNotNull(field<GLColorFilter?>("colorFilter"))
        renderer.setColorFilter(2002) // not valid JSON
        render()
        // Invalid JSON removes the active filter instead of keeping the previous one.
        assertNull(field<GLColorFilter?>("colorFilter"))

        renderer.setColorFilter(2001)
        render()
        // Release followed by initialize does not bring back the colour filter chosen before the
        // release.
        renderer.release()
        renderer.initialize(context, false)
        render()
        assertFalse(chain().any { it is GLColorFilter })
    }

    @Test
    fun lutResourceSetsAndClearsTheBitmap() {
        val lut = field<LutFilter>("lutFilter")
        // Id 1004 loads a LUT bitmap, while ids 1000 and 999 both clear it.
        renderer.applyLutResource(1004)
        assertNotNull(lut.lutBitmap)
        renderer.applyLutResource(1000)
        assertNull(lut.lutBitmap)
        renderer.applyLutResource(1004)
        renderer.applyLutResource(999)
        assertNull(lut.lutBitmap)
        renderer.setLutIntensity(60)
        assertEquals(60, lut.value("lutIntensity"))
    }

    @Test
    fun settersRotationModesAndFaceData() {
        // These setters do not store raw input: whiten level 9 is stored as 1.0, and intensity 0
        // as 1.
        renderer.setWhitenLevel(9)
        assertEquals(1.0f, field<BaseFilter>("whitenFilter").value("whitenLevel"))
        renderer.setIntensity(0)
        assertEquals(1, field<BaseFilter>("beautyFilter").value("intensity"))

        // Tint and edge modes exclude each other. Enabling edge switches tint off, and the next
        // chain has EdgeFilter without TintFilter.
        renderer.setTintMode(true)
        render()
        assertTrue(chain().any { it is TintFilter } && chain().none { it is EdgeFilter })
        renderer.setEdgeMode(true)
        assertFalse(field<Boolean>("tintEnabled"))
        render()
        assertTrue(chain().any { it is EdgeFilter } && chain().none { it is TintFilter })
        renderer.setBeautyEnabled(true)
        // KsyFilter and the beauty filters can be in the chain at the same time.
        renderer.setKsyEnabled(true)
        render()
        val names = chain().map { it.javaClass.simpleName }
        assertTrue("KsyFilter" in names && "SkinSmoothFilter" in names)

        // One rotation call sets both inputs to the given mode and both outputs to the opposite
        // turn: left in, right out.
        renderer.setRotation(RotationMode.kMHGPUImageRotateLeft)
        assertEquals(RotationMode.kMHGPUImageRotateLeft, field<TextureInput>("textureInput").value("rotation"))
        assertEquals(RotationMode.kMHGPUImageRotateLeft, field<RawDataInput>("rawInput").value("rotation"))
        assertEquals(RotationMode.kMHGPUImageRotateRight, field<TextureOutput>("textureOutput").value("rotation"))
        assertEquals(RotationMode.kMHGPUImageRotateRight, field<RawDataOutput>("rawOutput").value("rotation"))

        // The beauty filter holds the list as passed, not a copy. Each render stamps the frame
        // size onto the FaceInfo, here 8x6.
        val face = FaceInfo()
        val faces = listOf(face)
        renderer.setFaceData(faces)
        render(8, 6)
        assertSame(faces, field<BaseFilter>("beautyFilter").faceData)
        assertEquals(listOf(8, 6), listOf(face.width, face.height))
        // New face data replaces the old list and also reaches the sticker filter.
        val next = listOf(FaceInfo())
        renderer.setFaceData(next)
        render(10, 4)
        assertSame(next, field<BaseFilter>("stickerFilter").faceData)
        assertEquals(10, next[0].width)
    }
}
