// Stand-in for GPUPixel's source base class: keeps the sinks and hands each frame on to them.
package com.pixpark.gpupixel;

import java.util.ArrayList;
import java.util.List;

public abstract class GPUPixelSource {
    private final List<GPUPixelSink> sinks = new ArrayList<>();
    private boolean destroyed;

    public void AddSink(GPUPixelSink sink) {
        checkAlive();
        sinks.add(sink);
    }

    public void Destroy() {
        destroyed = true;
        sinks.clear();
    }

    void checkAlive() {
        if (destroyed) {
            throw new IllegalStateException(getClass().getSimpleName() + " destroyed");
        }
    }

    void deliver(byte[] i420, int width, int height) {
        for (GPUPixelSink sink : sinks) {
            sink.onFrame(i420, width, height);
        }
    }
}
