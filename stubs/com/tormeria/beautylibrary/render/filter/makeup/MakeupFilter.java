// Stand-in for the beauty library's makeup filter: keeps the makeup data and item switches.
package com.tormeria.beautylibrary.render.filter.makeup;

import com.tormeria.beautylibrary.makeup.bean.MakeupData;
import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class MakeupFilter extends BaseFilter {

    public MakeupFilter(GPUImageContext context) {
        super(context);
    }

    public void setMakeupData(MakeupData data) {
        keep("makeupData", data);
    }

    public void setMakeupItem(int type, boolean enabled) {
        keep("makeupItem" + type, enabled);
    }
}
