// Stand-in for the Tormeria SDK's beauty manager: it keeps the values set on it and renders
// nothing (render21 returns its input texture). Reached only behind a verified licence.
package com.tormeria.beautylibrary.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MHBeautyManager {
    public interface OnFaceDetectListener {
        void onFaceDetect(boolean found);
    }

    private final Map<String, Object> values = new HashMap<>();
    private OnFaceDetectListener faceListener;
    private boolean init;

    public MHBeautyManager(Context context, boolean useFace) {
        init = true;
        values.put("useFace", useFace);
    }

    public boolean isInit() { return init; }

    public void destroy() { init = false; }

    public int render21(int texture, int width, int height, int rotation, int flip) { return texture; }

    public void setOnFaceDetectListener(OnFaceDetectListener listener) { faceListener = listener; }

    public void setUseCurrentEGLContext(boolean use) { values.put("useCurrentEGLContext", use); }
    public void setAsync(boolean async) { values.put("async", async); }
    public void setSmooth(float smooth) { values.put("smooth", smooth); }
    public void setMinFaceSize(int size) { values.put("minFaceSize", size); }
    public void setAlwaysTrack(boolean track) { values.put("alwaysTrack", track); }
    public void setUseFace(boolean use) { values.put("useFace", use); }
    public void setMaxFace(int max) { values.put("maxFace", max); }
    public void setSkinSmooth(int v) { values.put("skinSmooth", v); }
    public void setSkinWhiting(int v) { values.put("skinWhiting", v); }
    public void setSkinTenderness(int v) { values.put("skinTenderness", v); }
    public void setBrightness(int v) { values.put("brightness", v); }
    public void setFaceLift(int v) { values.put("faceLift", v); }
    public void setFaceShave(int v) { values.put("faceShave", v); }
    public void setBigEye(int v) { values.put("bigEye", v); }
    public void setNoseLift(int v) { values.put("noseLift", v); }
    public void setMouseLift(int v) { values.put("mouseLift", v); }
    public void setChinLift(int v) { values.put("chinLift", v); }
    public void setForeheadLift(int v) { values.put("foreheadLift", v); }
    public void setEyeBrow(int v) { values.put("eyeBrow", v); }
    public void setEyeLength(int v) { values.put("eyeLength", v); }
    public void setEyeCorner(int v) { values.put("eyeCorner", v); }
    public void setEyeAlat(int v) { values.put("eyeAlat", v); }
    public void setLengthenNoseLift(int v) { values.put("lengthenNoseLift", v); }
    public void setMakeup(int type, boolean on) { values.put("makeup" + type, on); }
    public void setFilter(int filter) { values.put("filter", filter); }
    public void setFilterIntensity(int v) { values.put("filterIntensity", v); }
}
