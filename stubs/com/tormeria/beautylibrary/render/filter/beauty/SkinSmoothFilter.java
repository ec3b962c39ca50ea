// Stand-in for the beauty library's skin smoothing filter: keeps its smooth level.
package com.tormeria.beautylibrary.render.filter.beauty;

import android.content.Context;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class SkinSmoothFilter extends BaseFilter {

    public SkinSmoothFilter(GPUImageContext context, Context appContext) {
        super(context);
    }

    public void setSmoothLevel(float level) {
        keep("smoothLevel", level);
    }
}
