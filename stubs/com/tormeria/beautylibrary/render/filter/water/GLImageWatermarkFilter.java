// Stand-in for the beauty library's image watermark filter: keeps the bitmap and rectangles given.
package com.tormeria.beautylibrary.render.filter.water;

import android.content.Context;
import android.graphics.Bitmap;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class GLImageWatermarkFilter extends BaseFilter {

    public static class CGRect {
        public float x;
        public float y;
        public float width;
        public float height;

        public CGRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public GLImageWatermarkFilter(GPUImageContext context, Context appContext) {
        super(context);
    }

    public void setWatermarkPosition(CGRect rect) {
        keep("position", rect);
    }

    public void setWatermarkBounds(CGRect rect) {
        keep("bounds", rect);
    }

    public void setWatermarkSize(CGRect rect) {
        keep("size", rect);
    }

    public void setWatermarkRotation(CGRect rect) {
        keep("rotation", rect);
    }

    public void setWatermarkFrame(CGRect rect) {
        keep("frame", rect);
    }

    public void setWatermarkBitmap(Bitmap bitmap, int resourceId) {
        keep("bitmap", bitmap);
        keep("resourceId", resourceId);
    }
}
