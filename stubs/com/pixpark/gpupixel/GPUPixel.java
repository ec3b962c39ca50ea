// Stand-in for GPUPixel's entry class: the renderer has nothing to set up.
package com.pixpark.gpupixel;

import android.content.Context;

public final class GPUPixel {
    private GPUPixel() {
    }

    public static void Init(Context context) {
    }
}
