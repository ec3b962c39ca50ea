// Stand-in for the beauty library's face warp filter: keeps its warp flag.
package com.tormeria.beautylibrary.render.filter.distort;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class WarpFilter extends BaseFilter {

    public WarpFilter(GPUImageContext context) {
        super(context);
    }

    public void setWarpFlag(boolean enabled) {
        keep("warpFlag", enabled);
    }
}
