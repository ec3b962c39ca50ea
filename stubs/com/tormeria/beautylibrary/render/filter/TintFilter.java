// Stand-in for the beauty library's tint filter: keeps its strength and colour.
package com.tormeria.beautylibrary.render.filter;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class TintFilter extends BaseFilter {

    public TintFilter(GPUImageContext context) {
        super(context);
    }

    public void setStrength(float strength) {
        keep("strength", strength);
    }

    public void setColor(float r, float g, float b, float a) {
        keep("color", new float[] {r, g, b, a});
    }
}
