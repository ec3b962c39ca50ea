/*
 * Drives MhBeauty's warmup, setLooks, processI420, status and release under Robolectric. It checks
 * that every frame comes back null while the licence is unverified. A blank app id gives the
 * reason no_license, while any non-blank id and key give auth_pending and leave verified false.
 * After a 100 ms wait, status still reports not ready, not verified, no face and auth_pending.
 */
package app.nordaria.mhbeauty

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MhBeauty's public calls: the Tormeria path never opens, since its licence never verifies. */
@RunWith(RobolectricTestRunner::class)
class MhBeautyTest {
    private fun process(): ByteArray? {
        // This is a 64x64 I420 frame with a 64*64 luma plane and two 32*32 chroma planes. The V
        // plane is a duplicate view of the U buffer and shares its bytes.
        val y = ByteBuffer.allocate(64 * 64)
        val c = ByteBuffer.allocate(32 * 32)
        return MhBeauty.processI420(y, 64, c, 32, c.duplicate(), 32, 64, 64)
    }

    @Test
    fun warmupIsRefusedAndFramesPassThrough() {
        val context = RuntimeEnvironment.getApplication()
        MhBeauty.warmup(context, " ", "")
        assertEquals("no_license", MhBeauty.reason)
        MhBeauty.setLooks(MhLooksNative(blush = true))
        assertNull(process())

        MhBeauty.warmup(context, "any-app", "any-key")
        assertFalse(MhBeauty.verified)
        assertEquals("auth_pending", MhBeauty.reason)
        assertNull(process())
        // Frames with odd or tiny sizes pass through before any GL work.
        assertNull(MhBeauty.processI420(ByteBuffer.allocate(16), 4, ByteBuffer.allocate(4), 2, ByteBuffer.allocate(4), 2, 4, 4))
        Thread.sleep(100)
        val status = MhBeauty.status()
        assertEquals(listOf(false, false, false), listOf(status["ready"], status["verified"], status["hasFace"]))
        assertEquals("auth_pending", status["reason"])
        MhBeauty.release()
        assertFalse(MhBeauty.ready)
    }
}
