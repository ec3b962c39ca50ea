// Stand-in for the beauty library's sticker filter: keeps the sticker data and the listener.
package com.tormeria.beautylibrary.render.filter;

import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.StickerData;
import com.tormeria.beautylibrary.interfaces.OnStickerActionListener;
import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class StickerFilter extends BaseFilter {

    public StickerFilter(GPUImageContext context) {
        super(context);
    }

    public void setOnStickerActionListener(OnStickerActionListener listener) {
        keep("listener", listener);
    }

    public void setStickerData(StickerData data) {
        keep("stickerData", data);
    }
}
