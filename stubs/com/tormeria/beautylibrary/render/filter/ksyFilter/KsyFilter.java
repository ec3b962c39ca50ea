// Stand-in for the beauty library's optional pre/post processing filter: a pass-through.
package com.tormeria.beautylibrary.render.filter.ksyFilter;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class KsyFilter extends BaseFilter {

    public KsyFilter(GPUImageContext context) {
        super(context);
    }
}
