// Stand-in for the beauty library's custom watermark filter: keeps the watermark, its config and rotation.
package com.tormeria.beautylibrary.render.filter.water.custom;

import android.content.Context;
import android.graphics.Bitmap;

import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;
import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class CustomWatermarkFilter extends BaseFilter {

    public static class Config {
    }

    public CustomWatermarkFilter(GPUImageContext context, Context appContext) {
        super(context);
    }

    public void setWatermark(Bitmap bitmap, int resourceId) {
        keep("bitmap", bitmap);
        keep("resourceId", resourceId);
    }

    public void setConfig(Config config) {
        keep("config", config);
    }

    public void setWatermarkRotation(GLImageWatermarkFilter.CGRect rect) {
        keep("rotation", rect);
    }
}
