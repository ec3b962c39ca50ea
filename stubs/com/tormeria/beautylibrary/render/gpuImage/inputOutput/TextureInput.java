// Stand-in for the beauty library's texture input: pushes the texture id to its targets as a frame.
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;
import com.tormeria.beautylibrary.render.gpuImage.rotation.RotationMode;

public class TextureInput extends BaseFilter {

    public TextureInput(GPUImageContext context) {
        super(context);
    }

    public void setRotation(RotationMode rotation) {
        keep("rotation", rotation);
    }

    public void processTexture(int texture, int width, int height) {
        newFrame(texture, null, width, height);
    }
}
