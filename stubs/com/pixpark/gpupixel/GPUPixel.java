// Stand-in for GPUPixel's GPUPixel entry class: Init only records that it ran.
package com.pixpark.gpupixel;

import android.content.Context;

public final class GPUPixel {
    private static volatile boolean initialized;

    private GPUPixel() {
    }

    public static void Init(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
