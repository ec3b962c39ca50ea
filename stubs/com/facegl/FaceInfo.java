// Stand-in for the face tracker's per-face result: keeps what updateForFrame is given.
package com.facegl;

public class FaceInfo {

    private boolean mirror;
    private int rotation;
    private int width;
    private int height;

    public FaceInfo() {
    }

    public void updateForFrame(boolean mirror, int rotation, int width, int height) {
        this.mirror = mirror;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
