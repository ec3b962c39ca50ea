// Stand-in for the beauty library's sharpening filter: keeps its level.
package com.tormeria.beautylibrary.render.filter.beauty;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class SharpenFilter extends BaseFilter {

    public SharpenFilter(GPUImageContext context) {
        super(context);
    }

    public void setSharpenLevel(float level) {
        keep("sharpenLevel", level);
    }
}
