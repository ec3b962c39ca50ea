// Stand-in for WebRTC's YuvHelper (libyuv in the real one): I420 plane copy and clockwise
// rotation by 90, 180 or 270 degrees, done in Java.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    public static void I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                int width, int height) {
        I420Rotate(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstStrideY,
            dstU, dstStrideU, dstV, dstStrideV, width, height, 0);
    }

    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                  int srcWidth, int srcHeight, int rotationMode) {
        int cw = (srcWidth + 1) / 2;
        int ch = (srcHeight + 1) / 2;
        rotatePlane(srcY, srcStrideY, dstY, dstStrideY, srcWidth, srcHeight, rotationMode);
        rotatePlane(srcU, srcStrideU, dstU, dstStrideU, cw, ch, rotationMode);
        rotatePlane(srcV, srcStrideV, dstV, dstStrideV, cw, ch, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride,
                                    int w, int h, int rotation) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int dx = x;
                int dy = y;
                // Any rotation value other than 90, 180 or 270 is treated here as a plain copy,
                // whereas libyuv rejects such a mode and returns an error without copying.
                if (rotation == 90) {
                    dx = h - 1 - y;
                    dy = x;
                } else if (rotation == 180) {
                    dx = w - 1 - x;
                    dy = h - 1 - y;
                } else if (rotation == 270) {
                    dx = y;
                    dy = w - 1 - x;
                }
                dst.put(dy * dstStride + dx, src.get(y * srcStride + x));
            }
        }
    }
}
