// Stand-in for the beauty library's edge filter: keeps its strength and edge flag.
package com.tormeria.beautylibrary.render.filter;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class EdgeFilter extends BaseFilter {

    public EdgeFilter(GPUImageContext context) {
        super(context);
    }

    public void setStrength(float strength) {
        keep("strength", strength);
    }

    public void setEdgeFlag(boolean flag) {
        keep("edgeFlag", flag);
    }
}
