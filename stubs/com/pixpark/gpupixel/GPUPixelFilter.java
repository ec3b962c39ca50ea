// Stand-in for GPUPixel's GPUPixelFilter: records its name and properties, passes frames through.
package com.pixpark.gpupixel;

import java.util.HashMap;
import java.util.Map;

public class GPUPixelFilter extends GPUPixelSource implements GPUPixelSink {
    private final String name;
    private final Map<String, Object> properties = new HashMap<>();

    private GPUPixelFilter(String name) {
        this.name = name;
    }

    public static GPUPixelFilter Create(String name) {
        return new GPUPixelFilter(name);
    }

    public synchronized void SetProperty(String key, float value) {
        checkAlive();
        properties.put(key, value);
    }

    public synchronized void SetProperty(String key, float[] value) {
        checkAlive();
        properties.put(key, value == null ? null : value.clone());
    }

    /** Last value set for key: a Float, a copy of the float[] passed, or null if never set. */
    public synchronized Object getProperty(String key) {
        Object v = properties.get(key);
        return v instanceof float[] ? ((float[]) v).clone() : v;
    }

    @Override
    public void onFrame(byte[] i420, int width, int height) {
        checkAlive();
        deliver(i420, width, height);
    }
}
