// Stand-in for the beauty library's face beauty filter: keeps the values it is given.
package com.tormeria.beautylibrary.render.filter;

import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;

public class FaceBeautyFilter extends BaseFilter {

    public FaceBeautyFilter(GPUImageContext context) {
        super(context);
    }

    public void setBlurRadius(int level) {
        keep("blurRadius", level);
    }

    public void setSharpness(int level) {
        keep("sharpness", level);
    }

    public void setContrast(int level) {
        keep("contrast", level);
    }

    public void setTeethWhiten(int level) {
        keep("teethWhiten", level);
    }

    public void setEyeScale(int level) {
        keep("eyeScale", level);
    }

    public void setFaceSlimming(int level) {
        keep("faceSlimming", level);
    }

    public void setChinLevel(int level) {
        keep("chinLevel", level);
    }

    public void setNoseLevel(int level) {
        keep("noseLevel", level);
    }

    public void setLipLevel(int level) {
        keep("lipLevel", level);
    }

    public void setBrightness(int level) {
        keep("brightness", level);
    }

    public void setSaturation(int level) {
        keep("saturation", level);
    }

    public void setHue(int level) {
        keep("hue", level);
    }

    public void setVignette(int level) {
        keep("vignette", level);
    }

    public void setGrain(int level) {
        keep("grain", level);
    }

    public void setBlurLevel(int level) {
        keep("blurLevel", level);
    }

    public void setExposure(int level) {
        keep("exposure", level);
    }

    public void setTemperature(int level) {
        keep("temperature", level);
    }

    public void setTint(int level) {
        keep("tint", level);
    }

    public void setFadeLevel(int level) {
        keep("fadeLevel", level);
    }

    public void setSplitLevel(int level) {
        keep("splitLevel", level);
    }

    public void setGlowLevel(int level) {
        keep("glowLevel", level);
    }

    public void setBeautyBase(int level) {
        keep("beautyBase", level);
    }

    public void setSkinStrength(int level) {
        keep("skinStrength", level);
    }

    public void setSkinDetailLevel(int level) {
        keep("skinDetailLevel", level);
    }

    public void resetBeautyState() {
        keep("reset", Boolean.TRUE);
    }
}
