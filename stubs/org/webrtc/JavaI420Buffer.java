// Stand-in for WebRTC's JavaI420Buffer: I420 planes in heap ByteBuffers. Memory is the JVM's, so
// release has nothing to free.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideUV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        strideY = width;
        strideUV = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // These are heap buffers, where WebRTC's allocate uses direct native memory.
        dataY = ByteBuffer.allocate(strideY * height);
        dataU = ByteBuffer.allocate(strideUV * chromaHeight);
        dataV = ByteBuffer.allocate(strideUV * chromaHeight);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return strideY; }
    @Override public int getStrideU() { return strideUV; }
    @Override public int getStrideV() { return strideUV; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
    }

    /**
     * This does nothing, unlike WebRTC's reference-counted buffers, which free their memory when
     * the count drops to zero.
     */
    @Override
    public void release() {}

    /** Crops, then scales by nearest sample, each plane at its own resolution. */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // This always copies, where WebRTC's version returns a view of the cropped planes when no
        // scaling is asked.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2;
        int ch = (scaleHeight + 1) / 2;
        scalePlane(dataU, strideUV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataU, out.strideUV, cw, ch);
        scalePlane(dataV, strideUV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataV, out.strideUV, cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int cropW, int cropH,
                                   ByteBuffer dst, int dstStride, int w, int h) {
        for (int y = 0; y < h; y++) {
            int sy = y0 + y * cropH / h;
            for (int x = 0; x < w; x++) {
                dst.put(y * dstStride + x, src.get(sy * srcStride + x0 + x * cropW / w));
            }
        }
    }
}
