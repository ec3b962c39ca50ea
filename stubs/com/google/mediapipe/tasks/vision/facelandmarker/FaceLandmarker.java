// Stand-in for MediaPipe's FaceLandmarker. No model is read: one upright face is found with a
// plain RGB skin rule plus dark eyes in the upper half, and 478 landmarks are laid on its box
// from a small template.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FaceLandmarker {
    static final int LANDMARKS = 478;
    static final int DARK_LUMA = 60;

    // Upright template in face-box coordinates: index, u, v (0..1, v down).
    private static final float[] TEMPLATE = {
        10, .50f, .04f, 152, .50f, .97f,
        // image-left eye
        33, .20f, .38f, 133, .40f, .38f, 160, .30f, .345f, 144, .30f, .415f,
        163, .26f, .41f, 7, .23f, .40f, 145, .30f, .41f,
        // image-right eye
        362, .60f, .38f, 263, .80f, .38f, 385, .70f, .345f, 373, .70f, .415f,
        390, .74f, .41f, 249, .77f, .40f, 386, .70f, .35f, 374, .70f, .41f,
        // irises, cheeks
        468, .30f, .38f, 473, .70f, .38f, 50, .25f, .60f, 280, .75f, .60f,
        // brows and the points just under them
        70, .15f, .29f, 63, .2175f, .28f, 105, .285f, .27f, 66, .3525f, .27f, 107, .42f, .28f,
        336, .58f, .28f, 296, .6475f, .27f, 334, .715f, .27f, 293, .7825f, .28f, 300, .85f, .29f,
        65, .33f, .31f, 52, .26f, .31f, 53, .19f, .31f, 55, .40f, .31f,
        295, .67f, .31f, 282, .74f, .31f, 283, .81f, .31f, 285, .60f, .31f,
        // nose
        168, .50f, .40f, 6, .50f, .46f, 197, .50f, .52f, 5, .50f, .58f,
        98, .42f, .62f, 97, .46f, .63f, 2, .50f, .635f, 326, .54f, .63f, 327, .58f, .62f,
        // mouth corners, upper lip, lower lip, inner ring
        61, .36f, .78f, 291, .64f, .78f,
        185, .38f, .765f, 40, .41f, .76f, 39, .44f, .755f, 37, .47f, .75f, 0, .50f, .75f,
        267, .53f, .75f, 269, .56f, .755f, 270, .59f, .76f, 409, .62f, .765f,
        375, .62f, .81f, 321, .59f, .815f, 405, .56f, .82f, 314, .53f, .82f, 17, .50f, .82f,
        84, .47f, .82f, 181, .44f, .82f, 91, .41f, .815f, 146, .38f, .81f,
        78, .39f, .78f, 82, .45f, .775f, 13, .50f, .772f, 312, .55f, .775f,
        308, .61f, .78f, 317, .55f, .79f, 14, .50f, .792f, 87, .45f, .79f,
    };
    // Jaw points on the box ellipse, angle in degrees (y down): left 180 -> 100, right 80 -> 0.
    private static final int[] LEFT_JAW = {127, 234, 93, 132, 58, 172, 136, 135, 150, 149, 176, 148};
    private static final int[] RIGHT_JAW = {377, 400, 378, 379, 365, 397, 288, 361, 323, 454, 356};

    private final RunningMode mode;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.mode = options.runningMode;
    }

    /**
     * This stub reads no model and ignores the context and every option except the running mode.
     * MediaPipe instead loads the model named in the base options and fails if it cannot.
     */
    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker(options);
    }

    public synchronized FaceLandmarkerResult detect(MPImage image) {
        checkUsable(RunningMode.IMAGE);
        return run(image);
    }

    public synchronized FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        checkUsable(RunningMode.VIDEO);
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("timestamp " + timestampMs
                + " must be greater than the previous " + lastTimestampMs);
        }
        lastTimestampMs = timestampMs;
        return run(image);
    }

    public synchronized void close() {
        closed = true;
    }

    private void checkUsable(RunningMode wanted) {
        if (closed) {
            throw new IllegalStateException("FaceLandmarker is closed");
        }
        if (mode != wanted) {
            throw new IllegalStateException("Task is not initialized with the " + wanted
                + " mode. Current running mode: " + mode);
        }
    }

    private static FaceLandmarkerResult run(MPImage image) {
        Bitmap bmp = image.getBitmap();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        // At most one face is returned whatever numFaces says, and the confidence thresholds play
        // no part, unlike MediaPipe, which applies both.
        List<NormalizedLandmark> face = findFace(argb, w, h);
        List<List<NormalizedLandmark>> faces = face == null
            ? Collections.emptyList() : Collections.singletonList(face);
        return new FaceLandmarkerResult(faces);
    }

    static boolean isSkin(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15 && max - min > 15;
    }

    static int luma(int r, int g, int b) {
        return (299 * r + 587 * g + 114 * b) / 1000;
    }

    /** The one upright face in an ARGB image as 478 landmarks, or null if there is none. */
    static List<NormalizedLandmark> findFace(int[] argb, int w, int h) {
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        int skin = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                if (isSkin((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff)) {
                    skin++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // At least 1% of the image must be skin, and the box must be taller than wide.
        if (skin == 0 || skin * 100L < (long) w * h) {
            return null;
        }
        int bw = maxX - minX + 1;
        int bh = maxY - minY + 1;
        if (bh <= bw) {
            return null;
        }
        // The dark pixels (eyes) inside the box must sit, on average, in its upper half.
        long darkY = 0;
        int dark = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int p = argb[y * w + x];
                if (luma((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff) < DARK_LUMA) {
                    dark++;
                    darkY += y - minY;
                }
            }
        }
        if (dark == 0 || 2.0 * darkY / dark >= bh - 1) {
            return null;
        }
        float[] u = new float[LANDMARKS];
        float[] v = new float[LANDMARKS];
        Arrays.fill(u, .5f);
        Arrays.fill(v, .5f);
        for (int i = 0; i < TEMPLATE.length; i += 3) {
            int idx = (int) TEMPLATE[i];
            u[idx] = TEMPLATE[i + 1];
            v[idx] = TEMPLATE[i + 2];
        }
        putJaw(LEFT_JAW, 180, 100, u, v);
        putJaw(RIGHT_JAW, 80, 0, u, v);
        List<NormalizedLandmark> marks = new ArrayList<>(LANDMARKS);
        for (int i = 0; i < LANDMARKS; i++) {
            // Every z is 0 here, whereas MediaPipe gives each landmark a depth value.
            marks.add(NormalizedLandmark.create(
                (minX + u[i] * bw) / w, (minY + v[i] * bh) / h, 0f));
        }
        return Collections.unmodifiableList(marks);
    }

    private static void putJaw(int[] idx, double fromDeg, double toDeg, float[] u, float[] v) {
        for (int i = 0; i < idx.length; i++) {
            double a = Math.toRadians(fromDeg + (toDeg - fromDeg) * i / (idx.length - 1));
            u[idx[i]] = (float) (0.5 + 0.5 * Math.cos(a));
            v[idx[i]] = (float) (0.5 + 0.5 * Math.sin(a));
        }
    }

    public static final class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final int numFaces;
        final float minFaceDetectionConfidence;
        final float minFacePresenceConfidence;
        final float minTrackingConfidence;

        private FaceLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            runningMode = b.runningMode;
            numFaces = b.numFaces;
            minFaceDetectionConfidence = b.minFaceDetectionConfidence;
            minFacePresenceConfidence = b.minFacePresenceConfidence;
            minTrackingConfidence = b.minTrackingConfidence;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private int numFaces = 1;
            private float minFaceDetectionConfidence = .5f;
            private float minFacePresenceConfidence = .5f;
            private float minTrackingConfidence = .5f;

            private Builder() {
            }

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                this.runningMode = runningMode;
                return this;
            }

            public Builder setNumFaces(int numFaces) {
                this.numFaces = numFaces;
                return this;
            }

            public Builder setMinFaceDetectionConfidence(float value) {
                minFaceDetectionConfidence = value;
                return this;
            }

            public Builder setMinFacePresenceConfidence(float value) {
                minFacePresenceConfidence = value;
                return this;
            }

            public Builder setMinTrackingConfidence(float value) {
                minTrackingConfidence = value;
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
