// Stand-in for the beauty library's distortion effect filter: keeps its mode and warp level.
package com.tormeria.beautylibrary.render.filter.distort;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class DistortFilter extends BaseFilter {

    public DistortFilter(GPUImageContext context, int mode) {
        super(context);
        keep("mode", mode);
    }

    public void setWarpLevel(int level) {
        keep("warpLevel", level);
    }
}
