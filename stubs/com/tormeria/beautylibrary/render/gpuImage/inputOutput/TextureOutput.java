// Stand-in for the beauty library's texture output: returns the texture it was bound to and counts
// the frames that reach it.
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;
import com.tormeria.beautylibrary.render.gpuImage.rotation.RotationMode;

public class TextureOutput extends BaseFilter {

    private int outputTexture;
    private int frameCount;

    public TextureOutput(GPUImageContext context) {
        super(context);
    }

    public void setRotation(RotationMode rotation) {
        keep("rotation", rotation);
    }

    public void bindOutput(int texture, int width, int height) {
        bindOutput(texture, width, height, false);
    }

    public void bindOutput(int texture, int width, int height, boolean flip) {
        outputTexture = texture;
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void newFrame(int texture, byte[] data, int width, int height) {
        frameCount++;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void release() {
        destroy();
    }
}
