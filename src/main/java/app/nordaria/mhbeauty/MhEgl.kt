/*
 * Keeps one offscreen OpenGL ES 2 context on a pbuffer and moves RGBA pixels in and out of it.
 * create must run first, and makeCurrent must bind the context before upload or read, because
 * those issue GL calls on whatever context is current. upload reuses one texture and read reuses
 * one framebuffer, so both keep their GL ids and allocated sizes in fields across calls. release
 * deletes those GL objects while the context is current, then destroys the EGL surface and
 * context.
 */
package app.nordaria.mhbeauty

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import java.nio.ByteBuffer

/**
 * MhBeauty 的离屏 EGL：ES2 上下文 + pbuffer，一张复用的上传纹理和一个复用的读回 FBO。
 * Only ever used on MhBeauty's GL thread.
 */
class MhEgl {
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var config: EGLConfig? = null
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface = EGL14.EGL_NO_SURFACE
    /**
     * Size of the current pbuffer; makeCurrent compares against it to decide whether to rebuild.
     */
    private var surfaceW = 0
    private var surfaceH = 0
    private var texture = 0
    /**
     * Size the texture's storage was allocated at; it is zero until the first upload after a new
     * texture id.
     */
    private var textureW = 0
    private var textureH = 0
    private var framebuffer = 0

    fun create(w: Int, h: Int) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // check throws IllegalStateException with the EGL error code; version receives the major
        // number at index 0 and the minor at index 1.
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize ${EGL14.eglGetError()}" }
        val attrs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one matching config. count[0] > 0 is checked as well, because the call
        // can succeed with no match and leave configs[0] null.
        check(EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0) && count[0] > 0) { "eglChooseConfig" }
        config = configs[0]
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext ${EGL14.eglGetError()}" }
        createSurface(w, h)
    }

    /** 尺寸变化时重建 pbuffer。 */
    fun makeCurrent(w: Int, h: Int) {
        if (w != surfaceW || h != surfaceH) {
            // Unbinds first so the old pbuffer is not current when createSurface destroys it.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            createSurface(w, h)
        }
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent ${EGL14.eglGetError()}" }
        // The viewport is set to the requested size on every call, for example to 1280x720 after a
        // switch from 640x480.
        GLES20.glViewport(0, 0, w, h)
    }

    /** RGBA 字节上传到复用纹理，返回纹理 id。 */
    fun upload(rgba: ByteBuffer, w: Int, h: Int): Int {
        // A texture id of 0 means none exists yet; zeroing the recorded size forces the allocating
        // branch below.
        if (texture == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            texture = ids[0]
            textureW = 0
            textureH = 0
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Storage is allocated only when the size changes. For example, 640x480 twice and then
        // 1280x720 gives glTexImage2D, then glTexSubImage2D, then glTexImage2D. rgba must hold
        // w*h*4 bytes.
        if (w != textureW || h != textureH) {
            // Linear filtering without mipmaps and edge clamping are what ES 2 needs for
            // non-power-of-two sizes; the parameters stay on the texture, so same-size uploads
            // skip them.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba)
            textureW = w
            textureH = h
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return texture
    }

    /** 经复用 FBO 读回纹理的 RGBA；FBO 不完整时返回 false。 */
    fun read(tex: Int, w: Int, h: Int, out: ByteBuffer): Boolean {
        if (framebuffer == 0) {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            framebuffer = ids[0]
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        // The attachment is redone on each call, so any texture of this context can be read, not
        // only the upload texture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0)
        val ok = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE
        // Reads rows from row 0 upward, the order upload wrote them, so an upload followed by a
        // read gives the bytes back unflipped; out needs w*h*4 bytes.
        if (ok) GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return ok
    }

    fun release() {
        // Returns at once if create never ran or release already ran, so a second release does
        // nothing.
        if (display == EGL14.EGL_NO_DISPLAY) return
        // The context must be current for the deletes to reach its objects.
        EGL14.eglMakeCurrent(display, surface, surface, context)
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        if (framebuffer != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
        texture = 0
        framebuffer = 0
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
        surface = EGL14.EGL_NO_SURFACE
        context = EGL14.EGL_NO_CONTEXT
        display = EGL14.EGL_NO_DISPLAY
    }

    /**
     * Destroys any previous pbuffer first, and records the new size only after creation has passed
     * its check.
     */
    private fun createSurface(w: Int, h: Int) {
        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
        surface = EGL14.eglCreatePbufferSurface(
            display, config, intArrayOf(EGL14.EGL_WIDTH, w, EGL14.EGL_HEIGHT, h, EGL14.EGL_NONE), 0,
        )
        check(surface != EGL14.EGL_NO_SURFACE) { "eglCreatePbufferSurface ${EGL14.eglGetError()}" }
        surfaceW = w
        surfaceH = h
    }
}
