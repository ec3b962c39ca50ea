// Stand-in for the beauty library's GL filter base: no shaders; it keeps its targets and the values
// it is given, and passes each frame on unchanged to every target.
package com.tormeria.beautylibrary.render.gpuImage;

import com.facegl.FaceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseFilter {

    protected final GPUImageContext context;
    private final List<BaseFilter> targets = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();
    private List<FaceInfo> faceData;
    private boolean destroyed;

    public BaseFilter(GPUImageContext context) {
        this.context = context;
    }

    public void addTarget(BaseFilter target) {
        targets.add(target);
    }

    public void removeAllTargets() {
        targets.clear();
    }

    public List<BaseFilter> getTargets() {
        return targets;
    }

    /** Data is null on texture paths. */
    public void newFrame(int texture, byte[] data, int width, int height) {
        for (BaseFilter target : new ArrayList<>(targets)) {
            target.newFrame(texture, data, width, height);
        }
    }

    public void setFrameSize(int width, int height) {
        keep("frameSize", width + "x" + height);
    }

    public void setFaceData(List<FaceInfo> faces) {
        faceData = faces;
    }

    public List<FaceInfo> getFaceData() {
        return faceData;
    }

    public void setIntensity(int intensity) {
        keep("intensity", intensity);
    }

    public void destroy() {
        targets.clear();
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    protected void keep(String name, Object value) {
        values.put(name, value);
    }

    /** The last value given under name, or null. */
    public Object value(String name) {
        return values.get(name);
    }
}
