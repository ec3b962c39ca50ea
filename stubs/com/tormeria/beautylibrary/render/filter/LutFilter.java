// Stand-in for the beauty library's lookup-table colour filter: keeps the LUT bitmap and intensity.
package com.tormeria.beautylibrary.render.filter;

import android.graphics.Bitmap;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class LutFilter extends BaseFilter {

    private Bitmap lutBitmap;

    public LutFilter(GPUImageContext context) {
        super(context);
    }

    public void setLutBitmap(Bitmap bitmap) {
        lutBitmap = bitmap;
    }

    public Bitmap getLutBitmap() {
        return lutBitmap;
    }

    public void setLutIntensity(int intensity) {
        keep("lutIntensity", intensity);
    }
}
