// Stand-in for the beauty library's render-to-texture output: same as the texture output here.
package com.tormeria.beautylibrary.render.gpuImage.inputOutput;

import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class RenderTextureOutput extends TextureOutput {

    public RenderTextureOutput(GPUImageContext context) {
        super(context);
    }
}
