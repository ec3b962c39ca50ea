// Stand-in for MediaPipe's NormalizedLandmark: a point normalised to the image.
package com.google.mediapipe.tasks.components.containers;

public final class NormalizedLandmark {
    private final float x;
    private final float y;
    /**
     * z is stored, but this stub has no z() accessor to read it back, unlike MediaPipe, whose
     * NormalizedLandmark offers z().
     */
    private final float z;

    private NormalizedLandmark(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static NormalizedLandmark create(float x, float y, float z) {
        return new NormalizedLandmark(x, y, z);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
