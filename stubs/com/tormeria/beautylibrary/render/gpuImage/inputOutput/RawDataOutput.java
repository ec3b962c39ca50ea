// Stand-in for the beauty library's raw byte output: copies each frame's bytes into the array given
// to setOutputData and counts the frames that reach it.
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;
import com.tormeria.beautylibrary.render.gpuImage.rotation.RotationMode;

public class RawDataOutput extends BaseFilter {

    private byte[] output;
    private int frameCount;

    public RawDataOutput(GPUImageContext context) {
        super(context);
    }

    public void setRotation(RotationMode rotation) {
        keep("rotation", rotation);
    }

    public void setOutputData(byte[] out, int width, int height, int stride) {
        output = out;
    }

    @Override
    public void newFrame(int texture, byte[] data, int width, int height) {
        frameCount++;
        if (data != null && output != null && data != output) {
            System.arraycopy(data, 0, output, 0, Math.min(data.length, output.length));
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void release() {
        destroy();
    }
}
