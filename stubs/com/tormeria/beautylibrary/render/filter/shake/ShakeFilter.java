// Stand-in for the beauty library's shake effect filter: keeps its mode and level.
package com.tormeria.beautylibrary.render.filter.shake;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class ShakeFilter extends BaseFilter {

    public ShakeFilter(GPUImageContext context, int mode) {
        super(context);
        keep("mode", mode);
    }

    public void setShakeLevel(int level) {
        keep("shakeLevel", level);
    }
}
