// Stand-in for the beauty library's GL context holder: no EGL, only flags for what was asked of it.
package com.tormeria.beautylibrary.render.gpuImage;

import android.graphics.SurfaceTexture;

public class GPUImageContext {

    private SurfaceTexture surface;
    private boolean current;
    private boolean destroyed;

    public GPUImageContext() {
    }

    public void createSurface(SurfaceTexture surfaceTexture) {
        surface = surfaceTexture;
    }

    public void makeCurrent() {
        current = true;
    }

    public void destroy() {
        current = false;
        destroyed = true;
    }

    public SurfaceTexture getSurface() {
        return surface;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
