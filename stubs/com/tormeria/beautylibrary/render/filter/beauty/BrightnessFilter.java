// Stand-in for the beauty library's brightness filter: keeps its level.
package com.tormeria.beautylibrary.render.filter.beauty;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class BrightnessFilter extends BaseFilter {

    public BrightnessFilter(GPUImageContext context) {
        super(context);
    }

    public void setBrightnessLevel(float level) {
        keep("brightnessLevel", level);
    }
}
