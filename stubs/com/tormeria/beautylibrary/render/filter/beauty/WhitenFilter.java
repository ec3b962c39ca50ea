// Stand-in for the beauty library's whitening filter: keeps its level.
package com.tormeria.beautylibrary.render.filter.beauty;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class WhitenFilter extends BaseFilter {

    public WhitenFilter(GPUImageContext context) {
        super(context);
    }

    public void setWhitenLevel(float level) {
        keep("whitenLevel", level);
    }
}
