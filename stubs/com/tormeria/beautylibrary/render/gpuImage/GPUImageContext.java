// Stand-in for the beauty library's GL context holder: no EGL; it keeps the surface it is given.
package com.tormeria.beautylibrary.render.gpuImage;

import android.graphics.SurfaceTexture;

public class GPUImageContext {

    private SurfaceTexture surface;

    public GPUImageContext() {
    }

    public void createSurface(SurfaceTexture surfaceTexture) {
        surface = surfaceTexture;
    }

    public void makeCurrent() {
    }

    public void destroy() {
        surface = null;
    }
}
