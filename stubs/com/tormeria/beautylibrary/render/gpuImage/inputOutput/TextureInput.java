// Stand-in for the beauty library's texture input: pushes the texture id to its targets as a frame.
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;
import com.tormeria.beautylibrary.render.gpuImage.rotation.RotationMode;

public class TextureInput extends BaseFilter {

    private RotationMode rotation = RotationMode.kMHGPUImageNoRotation;

    public TextureInput(GPUImageContext context) {
        super(context);
    }

    public void setRotation(RotationMode rotation) {
        this.rotation = rotation;
    }

    public RotationMode getRotation() {
        return rotation;
    }

    public void processTexture(int texture, int width, int height) {
        newFrame(texture, null, width, height);
    }
}
