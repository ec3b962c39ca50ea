package app.nordaria.client

import android.opengl.EGL14
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Host part, not the app's: Robolectric's EGL answers the current context but not the current
 * display and surfaces, which a device always answers. Registered in robolectric.properties.
 */
@Implements(EGL14::class)
class HostEgl14 : ShadowEGL14() {
    companion object {
        @JvmStatic
        @Implementation
        fun eglGetCurrentDisplay(): EGLDisplay = handle(EGLDisplay::class.java)

        @JvmStatic
        @Implementation
        fun eglGetCurrentSurface(readdraw: Int): EGLSurface = handle(EGLSurface::class.java)

        private fun <T> handle(type: Class<T>): T = ReflectionHelpers.callConstructor(type, ClassParameter.from(java.lang.Long.TYPE, 1L))
    }
}
