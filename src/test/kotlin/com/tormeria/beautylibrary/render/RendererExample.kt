/*
 * Takes one BeautyRenderer through a typical sequence of calls and prints what each call leaves
 * behind. It asserts nothing, so the printed trace is its only output. It reads private fields by
 * reflection to show the intensity, the colour filter before any frame, the LUT bitmap, the raw
 * output frame count and the final chain. It writes its own colour filter file into the resource
 * directory before selecting that id.
 */
package com.tormeria.beautylibrary.render

import com.tormeria.beautylibrary.render.filter.LutFilter
import com.tormeria.beautylibrary.render.gpuImage.BaseFilter
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.RawDataOutput
import com.tormeria.beautylibrary.resource.ResourceHelper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RendererExample {

    @Test
    fun renderOneFrame() {
        val context = RuntimeEnvironment.getApplication()
        val renderer = BeautyRenderer()
        fun peek(name: String): Any? =
            BeautyRenderer::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(renderer)

        renderer.initialize(context, false)
        println("initialize(context, false) -> isInitialized=${renderer.isInitialized}")
        renderer.setBeautyEnabled(true)
        renderer.setWhitenLevel(6)
        renderer.setIntensity(0)
        // Intensity 0 prints as 1, the same mapping that BeautyRendererTest asserts.
        println("setBeautyEnabled(true), setWhitenLevel(6), setIntensity(0) -> intensity ${(peek("beautyFilter") as BaseFilter).value("intensity")}")

        val dir = ResourceHelper.getColorFilterResourceDirectory(context)
        File(dir, "2001.json").writeText("""{"filterType": 2, "name": "warm"}""")
        renderer.setColorFilter(2001)
        // This prints null, because the colour filter is built only when the next frame renders.
        println("setColorFilter(2001) -> colour filter before next frame: ${peek("colorFilter")}")
        renderer.applyLutResource(1004)
        println("applyLutResource(1004) -> LUT bitmap ${(peek("lutFilter") as LutFilter).lutBitmap}")
        renderer.setTintMode(true)
        println("setTintMode(true) -> isFilterActive=${renderer.isFilterActive}")

        val frame = byteArrayOf(10, 20, 30, 40, 50, 60, 70, 80)
        // A 2x1 frame at 4 bytes a pixel is 8 bytes. It is rendered in place, and the print shows
        // whether the bytes changed.
        renderer.renderByteFrame(frame, 2, 1)
        println("renderByteFrame -> ${frame.contentToString()}, frames out ${(peek("rawOutput") as RawDataOutput).frameCount}")
        @Suppress("UNCHECKED_CAST")
        println("chain -> ${(peek("filterChain") as List<BaseFilter>).map { it.javaClass.simpleName }}")
        // This instance is wired for bytes now; renderTexture still returns the texture it bound.
        println("renderTexture(7, 2, 1, false) -> ${renderer.renderTexture(7, 2, 1, false)}")
        // captureBitmap sizes the bitmap from its own arguments, not from the last frame.
        val bitmap = renderer.captureBitmap(2, 1)
        println("captureBitmap(2, 1) -> ${bitmap.width}x${bitmap.height}")
        renderer.release()
        println("release() -> isInitialized=${renderer.isInitialized}")
    }
}
