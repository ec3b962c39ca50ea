// Stand-in for GPUPixel's GPUPixelSourceRawData: feeds raw I420 frames into the chain unchanged.
package com.pixpark.gpupixel;

public class GPUPixelSourceRawData extends GPUPixelSource {
    private GPUPixelSourceRawData() {
    }

    public static GPUPixelSourceRawData Create() {
        return new GPUPixelSourceRawData();
    }

    /** type 0 = packed I420 (Y rows of stride bytes, then U, then V with rows of stride / 2). */
    public void ProcessData(byte[] data, int width, int height, int stride, int type) {
        checkAlive();
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        int cStride = (stride + 1) / 2;
        byte[] out = new byte[width * height + 2 * cw * ch];
        int off = copyPlane(data, 0, stride, out, 0, width, height);
        int src = stride * height;
        off = copyPlane(data, src, cStride, out, off, cw, ch);
        copyPlane(data, src + cStride * ch, cStride, out, off, cw, ch);
        deliver(out, width, height);
    }

    private static int copyPlane(byte[] src, int srcOff, int stride, byte[] dst, int dstOff, int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(src, srcOff + row * stride, dst, dstOff + row * w, w);
        }
        return dstOff + w * h;
    }
}
