// Stand-in for GPUPixel's GPUPixelSinkRawData: keeps the last frame as Y, then V, then U
// (the chroma order GpuBeauty reads back), so a frame leaves GpuBeauty as it came in.
package com.pixpark.gpupixel;

public class GPUPixelSinkRawData implements GPUPixelSink {
    private byte[] buffer;
    private int width;
    private int height;
    private boolean destroyed;

    private GPUPixelSinkRawData() {
    }

    public static GPUPixelSinkRawData Create() {
        return new GPUPixelSinkRawData();
    }

    @Override
    public synchronized void onFrame(byte[] i420, int w, int h) {
        if (destroyed) {
            throw new IllegalStateException("GPUPixelSinkRawData destroyed");
        }
        int y = w * h;
        int c = ((w + 1) / 2) * ((h + 1) / 2);
        byte[] out = new byte[y + 2 * c];
        System.arraycopy(i420, 0, out, 0, y);
        System.arraycopy(i420, y + c, out, y, c);
        System.arraycopy(i420, y, out, y + c, c);
        buffer = out;
        width = w;
        height = h;
    }

    public synchronized int GetWidth() {
        return width;
    }

    public synchronized int GetHeight() {
        return height;
    }

    /** Last frame as Y, V, U planes, or null before any frame. */
    public synchronized byte[] GetI420Buffer() {
        return buffer;
    }

    public synchronized void Destroy() {
        destroyed = true;
        buffer = null;
        width = 0;
        height = 0;
    }
}
