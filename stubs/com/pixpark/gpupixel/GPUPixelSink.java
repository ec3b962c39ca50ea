// Stand-in for GPUPixel's sink type: anything a source or filter can AddSink.
package com.pixpark.gpupixel;

public interface GPUPixelSink {
    /** Receives a packed I420 frame (Y, U, V planes, tightly packed). */
    void onFrame(byte[] i420, int width, int height);
}
