// Stand-in for the beauty library's raw byte input: pushes the bytes to its targets as a frame.
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;
import com.tormeria.beautylibrary.render.gpuImage.rotation.RotationMode;

public class RawDataInput extends BaseFilter {

    public RawDataInput(GPUImageContext context) {
        super(context);
    }

    public void setRotation(RotationMode rotation) {
        keep("rotation", rotation);
    }

    public void processData(byte[] data, int width, int height, int stride) {
        newFrame(0, data, width, height);
    }
}
