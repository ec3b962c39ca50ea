// Stand-in for the beauty library's JSON-described colour filter: keeps its data and filter type.
package com.tormeria.beautylibrary.render.filter.color;

import com.tormeria.beautylibrary.filter.glfilter.color.bean.ColorFilterData;
import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class GLColorFilter extends BaseFilter {

    public GLColorFilter(GPUImageContext context, ColorFilterData data, int filterType) {
        super(context);
        keep("data", data);
        keep("filterType", filterType);
    }
}
