/*
 * Runs camera frames, given as a GL texture or a raw byte buffer, through a chain of GPU filters
 * for beauty, makeup, stickers, colour, distortion and watermarks. initialize creates the GL
 * context, the input and output ends and the filters; the setters then pass levels to those
 * filters or clear chainBuilt so the chain is rebuilt. Each render call makes the context current,
 * runs tasks queued by queueRunnable, rewires the chain between startFilter and endFilter when
 * chainBuilt is false, pushes face data, and feeds the frame to one output. release tears all of
 * this down and resets the wiring flags so initialize can run again.
 */
package com.tormeria.beautylibrary.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;

import com.facegl.FaceInfo;
import com.tormeria.beautylibrary.R;
import com.tormeria.beautylibrary.filter.glfilter.color.bean.ColorFilterData;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.StickerData;
import com.tormeria.beautylibrary.interfaces.OnStickerActionListener;
import com.tormeria.beautylibrary.makeup.bean.MakeupData;
import com.tormeria.beautylibrary.render.filter.EdgeFilter;
import com.tormeria.beautylibrary.render.filter.FaceBeautyFilter;
import com.tormeria.beautylibrary.render.filter.LutFilter;
import com.tormeria.beautylibrary.render.filter.StickerFilter;
import com.tormeria.beautylibrary.render.filter.TintFilter;
import com.tormeria.beautylibrary.render.filter.beauty.BrightnessFilter;
import com.tormeria.beautylibrary.render.filter.beauty.SharpenFilter;
import com.tormeria.beautylibrary.render.filter.beauty.SkinSmoothFilter;
import com.tormeria.beautylibrary.render.filter.beauty.WhitenFilter;
import com.tormeria.beautylibrary.render.filter.color.GLColorFilter;
import com.tormeria.beautylibrary.render.filter.distort.DistortFilter;
import com.tormeria.beautylibrary.render.filter.distort.WarpFilter;
import com.tormeria.beautylibrary.render.filter.ksyFilter.KsyFilter;
import com.tormeria.beautylibrary.render.filter.makeup.MakeupFilter;
import com.tormeria.beautylibrary.render.filter.shake.ShakeFilter;
import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;
import com.tormeria.beautylibrary.render.filter.water.custom.CustomWatermarkFilter;
import com.tormeria.beautylibrary.render.gpuImage.BaseFilter;
import com.tormeria.beautylibrary.render.gpuImage.GPUImageContext;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.RawDataInput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.RawDataOutput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.RenderTextureOutput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.TextureInput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.TextureOutput;
import com.tormeria.beautylibrary.render.gpuImage.rotation.RotationMode;
import com.tormeria.beautylibrary.resource.ColorFilterJsonParser;
import com.tormeria.beautylibrary.resource.ResourceHelper;
import com.tormeria.beautylibrary.resource.bean.ResourceData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * Most setters return quietly or do nothing while the matching filter is null, so calls made
 * before initialize are lost rather than stored for later.
 */
public class BeautyRenderer {

    /**
     * The one GL context that every input, output and filter is built on; release nulls it, which
     * makes a second release return early and makes a queued colour-filter creation skip its work.
     */
    private GPUImageContext glContext;

    /**
     * textureInput feeds the three texture render methods and rawInput feeds renderByteFrame; the
     * matching output is attached to endFilter the first time a render method binds its ends.
     */
    private TextureInput textureInput;
    private TextureOutput textureOutput;
    private RawDataInput rawInput;
    private RawDataOutput rawOutput;
    /**
     * The output end used only by renderTexture; renderFrame and renderFrameWithFlag end in
     * textureOutput instead.
     */
    private RenderTextureOutput outputSink;

    private Context context;
    private SurfaceTexture surfaceTexture;
    /**
     * Created in initialize and used as its own lock, so queueRunnable and runPendingTasks need
     * initialize to have run first.
     */
    private LinkedList<Runnable> pendingTasks;
    private boolean initialized;

    private boolean beautyEnabled = false;
    private boolean tintEnabled = false;
    private boolean edgeEnabled = false;
    /**
     * Kept at 1 or more by setIntensity; it is not read when filters are built.
     */
    private int intensity;
    /**
     * Read only in initialize, where the shake and distort filters are built with it, so
     * setEffectMode must be called before initialize to have any effect.
     */
    private int effectMode;
    /**
     * Adds ksyPreFilter at the head and ksyPostFilter near the tail of the chain on the next
     * rebuild.
     */
    private boolean ksyEnabled;

    /**
     * startFilter and endFilter stay fixed for the life of an instance: the inputs target
     * startFilter, endFilter targets the output, and only the filters between them are rewired on
     * each rebuild.
     */
    private BaseFilter startFilter;
    private BaseFilter endFilter;
    /**
     * Holds the filters in processing order from the last rebuild; each entry targets the next
     * one.
     */
    private List<BaseFilter> filterChain;

    private FaceBeautyFilter beautyFilter;
    private StickerFilter stickerFilter;
    private SkinSmoothFilter skinSmoothFilter;
    private WhitenFilter whitenFilter;
    private SharpenFilter sharpenFilter;
    private BrightnessFilter brightnessFilter;
    /**
     * The only filter not built in initialize: it exists only after a setColorFilter task has
     * created it, and is null otherwise.
     */
    private GLColorFilter colorFilter;
    private LutFilter lutFilter;
    private MakeupFilter makeupFilter;
    private ShakeFilter shakeFilter;
    private DistortFilter distortFilter;
    private GLImageWatermarkFilter watermarkFilter;
    private CustomWatermarkFilter customWatermarkFilter;
    private WarpFilter warpFilter;
    private TintFilter tintFilter;
    private KsyFilter ksyPreFilter;
    private KsyFilter ksyPostFilter;
    private EdgeFilter edgeFilter;

    private OnStickerActionListener stickerListener;
    /**
     * Holds the caller's list itself; applyFaceData updates each entry in place every frame and
     * hands this same list to the filters.
     */
    private List<FaceInfo> faceData;

    /**
     * False means the filter chain must be rebuilt on the next frame.
     * prepareFrame sets it true as it starts rewiring the chain, so a change to the chain's
     * membership that clears it meanwhile, from any thread, gets another rebuild.
     */
    private volatile boolean chainBuilt = false;
    /**
     * Shared by every render method, so only the first render call wires its input and output
     * ends. An instance therefore sticks to one render path until release.
     */
    private boolean inputsBound = false;

    /**
     * Filled by saveGlState and read by restoreGlState, so a restore without an earlier save uses
     * zeros for the framebuffer, renderbuffer and viewport.
     */
    private int[] savedFramebuffer = new int[1];
    private int[] savedRenderbuffer = new int[1];
    private int[] savedViewport = new int[4];
    /**
     * Indices of the vertex attribute arrays found enabled by saveGlState; restoreGlState
     * re-enables exactly these.
     */
    private ArrayList<Integer> enabledAttribIndices;
    /**
     * Bounds the attribute scan, so only indices 0 to 4 are checked and restored.
     */
    private int maxVertexAttribs = 5;

    public void noOp(int i) {}

    public void setBlurRadius(int val) {
        if (beautyFilter != null) beautyFilter.setBlurRadius(val);
    }

    /**
     * Levels of zero or below become 1 before use: -3 and 0 both give 1, while 5 stays 5; the
     * result goes to the beauty, makeup, sticker and distort filters.
     */
    public void setIntensity(int level) {
        intensity = level;
        if (level <= 0) intensity = 1;
        if (beautyFilter != null) beautyFilter.setIntensity(intensity);
        if (makeupFilter != null) makeupFilter.setIntensity(intensity);
        if (stickerFilter != null) stickerFilter.setIntensity(intensity);
        if (distortFilter != null) distortFilter.setIntensity(intensity);
    }

    public void setSharpness(int val) {
        if (beautyFilter != null) beautyFilter.setSharpness(val);
    }

    public void setContrast(int val) {
        if (beautyFilter != null) beautyFilter.setContrast(val);
    }

    public void setWhitenLevel(int level) {
        // Maps the level onto a fraction of 9 without clamping: 0 gives 0.0, 3 gives about 0.333,
        // 9 gives 1.0 and 18 gives 2.0.
        float intensity = level / 9.0f;
        if (whitenFilter != null) whitenFilter.setWhitenLevel(intensity);
    }

    public void setSharpenLevel(int level) {
        float intensity = level / 9.0f;
        if (sharpenFilter != null) sharpenFilter.setSharpenLevel(intensity);
    }

    public void setSmoothLevel(int level) {
        float intensity = level / 9.0f;
        if (skinSmoothFilter != null) skinSmoothFilter.setSmoothLevel(intensity);
    }

    /**
     * context is only set by initialize, so this and the other setters that check it do nothing
     * before initialize.
     */
    public void setShakeLevel(int intensity) {
        if (context == null || shakeFilter == null) return;
        shakeFilter.setShakeLevel(intensity);
    }

    public void setWarpLevel(int intensity) {
        if (context == null || distortFilter == null) return;
        distortFilter.setWarpLevel(intensity);
    }

    /**
     * The JSON file is read and parsed on the calling thread, but every step that destroys or
     * creates the GL filter is queued and runs at the start of the next frame on the rendering
     * thread.
     */
    public void setColorFilter(int resourceId) {
        if (context == null) return;

        // resourceId 1000 removes the current colour filter without reading any file.
        if (resourceId == 1000) {
            queueRunnable(new Runnable() {
                @Override
                public void run() {
                    if (colorFilter != null) {
                        colorFilter.destroy();
                        colorFilter = null;
                        // Clearing chainBuilt makes the next frame rebuild the chain without the
                        // destroyed filter.
                        chainBuilt = false;
                    }
                }
            });
        } else {
            // An id that ResourceHelper does not know yields null data, and then nothing is
            // queued, so the current colour filter is kept.
            ResourceData resourceData = ResourceHelper.getResourceData(resourceId);
            if (resourceData != null) {
                String directory = ResourceHelper.getColorFilterResourceDirectory(context);
                String filePath = directory + File.separator + resourceData.getFileName();
                
                ColorFilterData parsedBean = null;
                // Read and parse failures are only printed; parsedBean stays null and the branch
                // below then removes the current colour filter.
                try {
                    parsedBean = ColorFilterJsonParser.parse(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A final copy is needed because the anonymous Runnable below captures it.
                final ColorFilterData colorData = parsedBean;
                
                if (colorData == null) {
                    queueRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (colorFilter != null) {
                                colorFilter.destroy();
                                colorFilter = null;
                                chainBuilt = false;
                            }
                        }
                    });
                } else {
                    queueRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // When the task runs after release, glContext is null and no filter is
                            // created; any old filter is also left alone.
                            if (glContext != null) {
                                if (colorFilter != null) {
                                    colorFilter.destroy();
                                    colorFilter = null;
                                }
                                // The old filter is destroyed before the new one is built, so at
                                // most one GLColorFilter holds GL objects at a time.
                                colorFilter = new GLColorFilter(glContext, colorData, colorData.filterType);
                                chainBuilt = false;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Unlike setColorFilter this works right away on the calling thread, decoding the bitmap there
     * and handing it straight to lutFilter.
     */
    public void applyLutResource(int resourceKey) {
        if (lutFilter == null) return;
        // Key 1000 clears the LUT bitmap.
        if (resourceKey == 1000) {
            lutFilter.setLutBitmap((Bitmap) null);
        } else {
            int drawableId;
            // Keys 1001 to 1021 each pick one mipmap resource, so key 1003 loads
            // R.mipmap.filter_weimei; any other key falls to 0.
            switch (resourceKey) {
                case 1001: drawableId = R.mipmap.filter_langman; break;
                case 1002: drawableId = R.mipmap.filter_qingxin; break;
                case 1003: drawableId = R.mipmap.filter_weimei; break;
                case 1004: drawableId = R.mipmap.filter_fennen; break;
                case 1005: drawableId = R.mipmap.filter_huaijiu; break;
                case 1006: drawableId = R.mipmap.filter_qingliang; break;
                case 1007: drawableId = R.mipmap.filter_landiao; break;
                case 1008: drawableId = R.mipmap.filter_rixi; break;
                case 1009: drawableId = R.mipmap.filter_chengshi; break;
                case 1010: drawableId = R.mipmap.filter_chulian; break;
                case 1011: drawableId = R.mipmap.filter_chuxin; break;
                case 1012: drawableId = R.mipmap.filter_danse; break;
                case 1013: drawableId = R.mipmap.filter_fanchase; break;
                case 1014: drawableId = R.mipmap.filter_hupo; break;
                case 1015: drawableId = R.mipmap.filter_meiwei; break;
                case 1016: drawableId = R.mipmap.filter_mitaofen; break;
                case 1017: drawableId = R.mipmap.filter_naicha; break;
                case 1018: drawableId = R.mipmap.filter_pailide; break;
                case 1019: drawableId = R.mipmap.filter_wutuobang; break;
                case 1020: drawableId = R.mipmap.filter_xiyou; break;
                case 1021: drawableId = R.mipmap.filter_riza; break;
                default: drawableId = 0;
            }

            // An unmapped key clears the LUT just as 1000 does; if decoding fails the previous LUT
            // bitmap is kept.
            if (drawableId == 0) {
                lutFilter.setLutBitmap((Bitmap) null);
            } else if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    Bitmap lutBitmap = BitmapFactory.decodeResource(resources, drawableId);
                    if (lutBitmap != null && lutFilter != null) {
                        lutFilter.setLutBitmap(lutBitmap);
                    }
                }
            }
        }
    }

    public void setLutIntensity(int intensity) {
        if (lutFilter != null) lutFilter.setLutIntensity(intensity);
    }

    public void setTeethWhiten(int level) {
        if (beautyFilter != null) beautyFilter.setTeethWhiten(level);
    }

    public void setEyeScale(int level) {
        if (beautyFilter != null) beautyFilter.setEyeScale(level);
    }

    public void setFaceSlimming(int level) {
        if (beautyFilter != null) beautyFilter.setFaceSlimming(level);
    }

    public void setChinLevel(int level) {
        if (beautyFilter != null) beautyFilter.setChinLevel(level);
    }

    public void setNoseLevel(int level) {
        if (beautyFilter != null) beautyFilter.setNoseLevel(level);
    }

    public void setLipLevel(int level) {
        if (beautyFilter != null) beautyFilter.setLipLevel(level);
    }

    public void setStickerData(StickerData stickerBean) {
        if (context == null || stickerFilter == null) return;
        stickerFilter.setStickerData(stickerBean);
    }

    public void setEffectMode(int mode) {
        effectMode = mode;
    }

    public void setMakeupData(MakeupData makeupBean) {
        if (context == null || makeupFilter == null) return;
        makeupFilter.setMakeupData(makeupBean);
    }

    public void setMakeupItem(int type, boolean enabled) {
        if (context == null || makeupFilter == null) return;
        makeupFilter.setMakeupItem(type, enabled);
    }

    public void setBrightness(int level) {
        if (beautyFilter != null) beautyFilter.setBrightness(level);
    }

    public void setSaturation(int level) {
        if (beautyFilter != null) beautyFilter.setSaturation(level);
    }

    public void setHue(int level) {
        if (beautyFilter != null) beautyFilter.setHue(level);
    }

    public void setVignette(int level) {
        if (beautyFilter != null) beautyFilter.setVignette(level);
    }

    public void setGrain(int level) {
        if (beautyFilter != null) beautyFilter.setGrain(level);
    }

    public void setBlurLevel(int level) {
        if (beautyFilter != null) beautyFilter.setBlurLevel(level);
    }

    public void setExposure(int level) {
        if (beautyFilter != null) beautyFilter.setExposure(level);
    }

    public void setTemperature(int level) {
        if (beautyFilter != null) beautyFilter.setTemperature(level);
    }

    public void setTint(int level) {
        if (beautyFilter != null) beautyFilter.setTint(level);
    }

    public void setFadeLevel(int level) {
        if (beautyFilter != null) beautyFilter.setFadeLevel(level);
    }

    public void setSplitLevel(int level) {
        if (beautyFilter != null) beautyFilter.setSplitLevel(level);
    }

    public void setGlowLevel(int level) {
        if (beautyFilter != null) beautyFilter.setGlowLevel(level);
    }

    public void setWatermarkPosition(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) watermarkFilter.setWatermarkPosition(rect);
    }

    public void setWatermarkBounds(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) watermarkFilter.setWatermarkBounds(rect);
    }

    public void setWatermarkSize(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) watermarkFilter.setWatermarkSize(rect);
    }

    public void setCustomWatermarkRotation(GLImageWatermarkFilter.CGRect rect) {
        if (customWatermarkFilter != null) customWatermarkFilter.setWatermarkRotation(rect);
    }

    public void setWatermarkBitmap(Bitmap bitmap, int resourceId) {
        if (watermarkFilter != null) watermarkFilter.setWatermarkBitmap(bitmap, resourceId);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * The flag takes effect on the next rebuild, which adds or drops both ksyPreFilter and
     * ksyPostFilter.
     */
    public void setKsyEnabled(boolean enabled) {
        ksyEnabled = enabled;
        chainBuilt = false;
    }

    /**
     * Controls whether skin smoothing, whitening and sharpening are appended after the rest of the
     * chain on the next rebuild.
     */
    public void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
        chainBuilt = false;
    }

    public void setOnStickerActionListener(OnStickerActionListener listener) {
        stickerListener = listener;
    }

    public void setBeautyBase(int level) {
        if (beautyFilter != null) beautyFilter.setBeautyBase(level);
    }

    public void setSkinStrength(int level) {
        if (beautyFilter != null) beautyFilter.setSkinStrength(level);
    }

    public void setSkinDetailLevel(int level) {
        if (beautyFilter != null) beautyFilter.setSkinDetailLevel(level);
    }

    public void resetBeautyState() {
        if (beautyFilter != null) beautyFilter.resetBeautyState();
    }

    public void setBrightnessLevel(float level) {
        if (brightnessFilter != null) brightnessFilter.setBrightnessLevel(level);
    }

    public void setWatermarkFrame(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) watermarkFilter.setWatermarkFrame(rect);
    }

    /**
     * Tint and edge modes exclude each other. Enabling or disabling either clears chainBuilt so
     * the chain is rebuilt with the right filter.
     */
    public void setTintMode(boolean enabled) {
        tintEnabled = enabled;
        edgeEnabled = false;
        chainBuilt = false;
    }

    public void setCustomWatermark(Bitmap bitmap, int resourceId) {
        if (customWatermarkFilter != null) customWatermarkFilter.setWatermark(bitmap, resourceId);
    }

    public void setCustomWatermarkConfig(CustomWatermarkFilter.Config config) {
        if (customWatermarkFilter != null) customWatermarkFilter.setConfig(config);
    }

    public void setWarpFlag(boolean enabled) {
        if (warpFilter != null) warpFilter.setWarpFlag(enabled);
    }

    /**
     * Builds every filter except the colour filter, so all the per-filter setters work after this
     * returns.
     */
    public void initialize(Context context, boolean hasGlContext) {
        this.context = context;
        this.pendingTasks = new LinkedList<>();
        this.enabledAttribIndices = new ArrayList<>(maxVertexAttribs);

        this.glContext = new GPUImageContext();
        if (hasGlContext) {
            // With hasGlContext true, a surface of its own is made only when no EGL context is
            // current on the calling thread; with false one is always made.
            if (EGL14.EGL_NO_CONTEXT.equals(EGL14.eglGetCurrentContext())) {
                surfaceTexture = new SurfaceTexture(0);
                glContext.createSurface(surfaceTexture);
            }
        } else {
            surfaceTexture = new SurfaceTexture(0);
            glContext.createSurface(surfaceTexture);
        }

        textureInput = new TextureInput(glContext);
        textureOutput = new TextureOutput(glContext);
        outputSink = new RenderTextureOutput(glContext);
        rawInput = new RawDataInput(glContext);
        rawOutput = new RawDataOutput(glContext);
        startFilter = new BaseFilter(glContext);
        endFilter = new BaseFilter(glContext);
        beautyFilter = new FaceBeautyFilter(glContext);
        stickerFilter = new StickerFilter(glContext);
        lutFilter = new LutFilter(glContext);
        shakeFilter = new ShakeFilter(glContext, effectMode);
        distortFilter = new DistortFilter(glContext, effectMode);
        watermarkFilter = new GLImageWatermarkFilter(glContext, context);
        ksyPreFilter = new KsyFilter(glContext);
        ksyPostFilter = new KsyFilter(glContext);
        skinSmoothFilter = new SkinSmoothFilter(glContext, context);
        whitenFilter = new WhitenFilter(glContext);
        sharpenFilter = new SharpenFilter(glContext);
        brightnessFilter = new BrightnessFilter(glContext);
        warpFilter = new WarpFilter(glContext);
        makeupFilter = new MakeupFilter(glContext);
        customWatermarkFilter = new CustomWatermarkFilter(glContext, context);
        tintFilter = new TintFilter(glContext);
        // Start-up values for the tint: strength 4 and colour (1, 0, 0, 1), opaque red in RGBA.
        tintFilter.setStrength(4.0f);
        tintFilter.setColor(1.0f, 0.0f, 0.0f, 1.0f);
        edgeFilter = new EdgeFilter(glContext);
        // Start-up values for the edge filter: strength 5 with its edge flag set.
        edgeFilter.setStrength(5.0f);
        edgeFilter.setEdgeFlag(true);

        // The wrapper reads stickerListener only when an action arrives, so
        // setOnStickerActionListener works whether it is called before or after initialize.
        stickerFilter.setOnStickerActionListener(new OnStickerActionListener() {
            @Override
            public void OnStickerAction(int action) {
                if (stickerListener != null) {
                    stickerListener.OnStickerAction(action);
                }
            }
        });
        initialized = true;
    }

    /**
     * Uses textureInput and the other ends directly, so it must come after initialize.
     */
    public void setRotation(RotationMode rotation) {
        textureInput.setRotation(rotation);
        rawInput.setRotation(rotation);

        // Outputs use the opposite left/right rotation of the inputs
        RotationMode actualOutputRotation;
        // Only left and right are swapped: an input set to kMHGPUImageRotateLeft gives outputs set
        // to kMHGPUImageRotateRight, and any other mode is passed on unchanged.
        if (rotation == RotationMode.kMHGPUImageRotateLeft) {
            actualOutputRotation = RotationMode.kMHGPUImageRotateRight;
        } else if (rotation == RotationMode.kMHGPUImageRotateRight) {
            actualOutputRotation = RotationMode.kMHGPUImageRotateLeft;
        } else {
            actualOutputRotation = rotation;
        }
        textureOutput.setRotation(actualOutputRotation);
        rawOutput.setRotation(actualOutputRotation);
    }

    public void setFaceData(List<FaceInfo> data) {
        faceData = data;
    }

    /**
     * Runs on every frame from prepareFrame, after any rebuild; a null list skips the per-face
     * update and is then passed on to the filters as null.
     */
    public void applyFaceData(int width, int height) {
        if (faceData != null) {
            for (FaceInfo face : faceData) {
                // Each face is brought up to date for the current frame size before any filter
                // reads it.
                face.updateForFrame(false, 0, width, height);
            }
        }
        // beautyFilter, makeupFilter, stickerFilter and distortFilter are used without a null
        // check, so this needs initialize to have run.
        beautyFilter.setFaceData(faceData);
        makeupFilter.setFaceData(faceData);
        stickerFilter.setFaceData(faceData);
        distortFilter.setFaceData(faceData);
        if (warpFilter != null) warpFilter.setFaceData(faceData);
        if (tintFilter != null) tintFilter.setFaceData(faceData);
        if (edgeFilter != null) edgeFilter.setFaceData(faceData);
    }

    /**
     * True while either the tint filter or the edge filter is selected for the chain.
     */
    public boolean isFilterActive() {
        return tintEnabled || edgeEnabled;
    }

    /**
     * One strength is applied to both filters, so switching between tint and edge mode keeps the
     * last strength set.
     */
    public void setTintStrength(float strength) {
        if (tintFilter != null) tintFilter.setStrength(strength);
        if (edgeFilter != null) edgeFilter.setStrength(strength);
    }

    public void setTintColor(float r, float g, float b, float a) {
        if (tintFilter != null) tintFilter.setColor(r, g, b, a);
    }

    /**
     * Turning edge mode on turns tint mode off; turning it off leaves both off.
     */
    public void setEdgeMode(boolean enabled) {
        edgeEnabled = enabled;
        tintEnabled = false;
        chainBuilt = false;
    }

    public void setEdgeFilterFlag(boolean flag) {
        if (edgeFilter != null) edgeFilter.setEdgeFlag(flag);
    }

    /**
     * The lock is held while tasks run, so queueRunnable on another thread waits until the drain
     * ends, and a task that queues another task has that one run in the same drain.
     */
    protected void runPendingTasks() {
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.removeFirst().run();
            }
        }
    }

    // Rebuilds the filter chain when it is out of date, then pushes the face data to the filters
    private void prepareFrame(boolean isByteInput, int width, int height) {
        // Queued tasks run first, so a colour filter created or removed by setColorFilter is
        // already in place when the rebuild below reads colorFilter.
        runPendingTasks();

        if (!chainBuilt) {
            chainBuilt = true;
            // Every old link is cut before the new list is built, so a filter dropped from the
            // chain no longer forwards frames to its old neighbour.
            if (startFilter != null) startFilter.removeAllTargets();
            if (filterChain != null && filterChain.size() > 0) {
                for (BaseFilter filter : filterChain) {
                    filter.removeAllTargets();
                }
                filterChain.clear();
            }
            filterChain = new ArrayList<>();

            // The order here is the processing order: ksy pre, face beauty, makeup, sticker,
            // colour, LUT, shake, distort, warp, watermark, custom watermark, tint or edge,
            // brightness, ksy post, then the optional smoothing, whitening and sharpening. Moving
            // an entry changes the result.
            if (ksyEnabled && ksyPreFilter != null) {
                filterChain.add(ksyPreFilter);
            }
            if (beautyFilter != null) filterChain.add(beautyFilter);
            if (makeupFilter != null) filterChain.add(makeupFilter);
            if (stickerFilter != null) filterChain.add(stickerFilter);
            if (colorFilter != null) filterChain.add(colorFilter);
            if (lutFilter != null) filterChain.add(lutFilter);
            if (shakeFilter != null) filterChain.add(shakeFilter);
            if (distortFilter != null) filterChain.add(distortFilter);
            if (warpFilter != null) filterChain.add(warpFilter);
            if (watermarkFilter != null) filterChain.add(watermarkFilter);
            if (customWatermarkFilter != null) filterChain.add(customWatermarkFilter);
            // Only one of tint and edge can be in the chain, and tint wins if both flags are set.
            if (tintEnabled && tintFilter != null) {
                filterChain.add(tintFilter);
            } else if (edgeEnabled && edgeFilter != null) {
                filterChain.add(edgeFilter);
            }
            if (brightnessFilter != null) filterChain.add(brightnessFilter);
            if (ksyEnabled && ksyPostFilter != null) {
                filterChain.add(ksyPostFilter);
            }
            // These three run last, after ksyPostFilter, so they act on the fully processed image.
            if (beautyEnabled) {
                if (skinSmoothFilter != null) filterChain.add(skinSmoothFilter);
                if (whitenFilter != null) filterChain.add(whitenFilter);
                if (sharpenFilter != null) filterChain.add(sharpenFilter);
            }

            // Frame sizes are pushed only during a rebuild. Frames of a different size keep the
            // earlier sizes until chainBuilt is cleared again.
            beautyFilter.setFrameSize(width, height);
            stickerFilter.setFrameSize(width, height);
            lutFilter.setFrameSize(width, height);
            shakeFilter.setFrameSize(width, height);
            distortFilter.setFrameSize(width, height);
            if (warpFilter != null) warpFilter.setFrameSize(width, height);
            watermarkFilter.setFrameSize(width, height);
            customWatermarkFilter.setFrameSize(width, height);
            if (colorFilter != null) colorFilter.setFrameSize(width, height);
            makeupFilter.setFrameSize(width, height);
            if (ksyEnabled) {
                if (ksyPreFilter != null) ksyPreFilter.setFrameSize(width, height);
                if (ksyPostFilter != null) ksyPostFilter.setFrameSize(width, height);
            }
            skinSmoothFilter.setFrameSize(width, height);
            whitenFilter.setFrameSize(width, height);
            sharpenFilter.setFrameSize(width, height);
            brightnessFilter.setFrameSize(width, height);
            if (tintFilter != null) tintFilter.setFrameSize(width, height);
            if (edgeFilter != null) edgeFilter.setFrameSize(width, height);

            // Links the chain end to end: with [beauty, makeup, sticker], startFilter targets
            // beauty, beauty targets makeup, makeup targets sticker and sticker targets endFilter;
            // an empty list joins startFilter straight to endFilter.
            if (startFilter != null) {
                startFilter.removeAllTargets();
                if (filterChain.size() > 0) {
                    startFilter.addTarget(filterChain.get(0));
                    for (int i = 0; i < filterChain.size() - 1; i++) {
                        filterChain.get(i).addTarget(filterChain.get(i + 1));
                    }
                    filterChain.get(filterChain.size() - 1).addTarget(endFilter);
                } else {
                    startFilter.addTarget(endFilter);
                }
            }
        }
        // Face data is pushed on every frame, unlike frame sizes, which only change on a rebuild.
        applyFaceData(width, height);
    }

    // Saves the caller's GL state so it can be restored after rendering
    public void saveGlState() {
        // Reads the caller's current framebuffer, renderbuffer and viewport so they can be put
        // back after filtering changes them.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, savedRenderbuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
        enabledAttribIndices.clear();
        // A fresh one-element array is used for each query; an index is recorded when GL reports a
        // non-zero enabled state.
        for (int i = 0; i < maxVertexAttribs; i++) {
            int[] enabled = new int[1];
            GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, enabled, 0);
            if (enabled[0] != 0) {
                enabledAttribIndices.add(i);
            }
        }
    }

    /**
     * Framebuffer, renderbuffer and viewport are rebound to the saved values; attribute arrays
     * found enabled at save time are enabled again, and others are left as rendering set them.
     */
    public void restoreGlState() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0]);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, savedRenderbuffer[0]);
        GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        for (int i = 0; i < enabledAttribIndices.size(); i++) {
            GLES20.glEnableVertexAttribArray(enabledAttribIndices.get(i));
        }
    }

    /**
     * Binds textureInput to startFilter and endFilter to outputSink only on the first render call
     * of an instance, then processes the texture and returns the texture id that outputSink
     * reports.
     */
    public int renderTexture(int textureId, int width, int height, boolean flip) {
        glContext.makeCurrent();
        prepareFrame(false, width, height);

        if (!inputsBound) {
            textureInput.addTarget(startFilter);
            endFilter.addTarget(outputSink);
            inputsBound = true;
        }
        // The output target and size must be set before processing starts, because processTexture
        // pushes the frame through the chain to outputSink.
        outputSink.bindOutput(textureId, width, height, flip);
        textureInput.processTexture(textureId, width, height);
        return outputSink.getOutputTexture();
    }

    /**
     * The only render path that saves and restores the caller's GL state around its work, so a
     * caller sharing the context gets its bindings and viewport back.
     */
    public void renderByteFrame(byte[] data, int width, int height) {
        glContext.makeCurrent();
        saveGlState();
        prepareFrame(true, width, height);

        if (!inputsBound) {
            rawInput.addTarget(startFilter);
            endFilter.addTarget(rawOutput);
            inputsBound = true;
        }
        // The row stride passed is width, so the buffer is expected to have no padding between
        // rows; the same array is given both as the output target and as the input.
        rawOutput.setOutputData(data, width, height, width);
        rawInput.processData(data, width, height, width);
        restoreGlState();
    }

    /**
     * Like renderTexture, but the chain ends in textureOutput instead of outputSink.
     */
    public int renderFrame(int textureId, int width, int height) {
        // The first render call decides the wiring through inputsBound, so calling this after
        // renderTexture keeps the frames going to outputSink.
        glContext.makeCurrent();
        prepareFrame(false, width, height);

        if (!inputsBound) {
            textureInput.addTarget(startFilter);
            endFilter.addTarget(textureOutput);
            inputsBound = true;
        }
        textureOutput.bindOutput(textureId, width, height);
        textureInput.processTexture(textureId, width, height);
        return textureOutput.getOutputTexture();
    }

    /**
     * Same as renderFrame except that the flip flag is passed through to textureOutput.bindOutput.
     */
    public int renderFrameWithFlag(int textureId, int width, int height, boolean flip) {
        glContext.makeCurrent();
        prepareFrame(false, width, height);

        if (!inputsBound) {
            textureInput.addTarget(startFilter);
            endFilter.addTarget(textureOutput);
            inputsBound = true;
        }
        textureOutput.bindOutput(textureId, width, height, flip);
        textureInput.processTexture(textureId, width, height);
        return textureOutput.getOutputTexture();
    }

    /**
     * Reads from whatever framebuffer is bound in the current context without making glContext
     * current, so the caller must call it while the wanted image is bound.
     */
    public Bitmap captureBitmap(int width, int height) {
        // Four bytes per RGBA pixel: a 720 by 1280 frame needs 3,686,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        Matrix matrix = new Matrix();
        // glReadPixels returns rows bottom to top, so a vertical scale of -1 turns the copy
        // upright; the unflipped bitmap is the source for the new one.
        matrix.setScale(1.0f, -1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Makes the context current first, because destroying the filters and ends frees GL objects
     * that belong to it.
     */
    public void release() {
        if (glContext == null) return;
        glContext.makeCurrent();

        textureInput.destroy();
        textureOutput.release();
        rawInput.destroy();
        rawOutput.release();
        startFilter.destroy();
        endFilter.destroy();
        if (beautyFilter != null) beautyFilter.destroy();
        if (makeupFilter != null) makeupFilter.destroy();
        if (stickerFilter != null) stickerFilter.destroy();
        if (lutFilter != null) lutFilter.destroy();
        if (colorFilter != null) colorFilter.destroy();
        if (shakeFilter != null) shakeFilter.destroy();
        if (distortFilter != null) distortFilter.destroy();
        if (warpFilter != null) warpFilter.destroy();
        if (watermarkFilter != null) watermarkFilter.destroy();
        if (ksyPreFilter != null) ksyPreFilter.destroy();
        if (ksyPostFilter != null) ksyPostFilter.destroy();
        if (skinSmoothFilter != null) skinSmoothFilter.destroy();
        if (whitenFilter != null) whitenFilter.destroy();
        if (sharpenFilter != null) sharpenFilter.destroy();
        if (brightnessFilter != null) brightnessFilter.destroy();
        if (customWatermarkFilter != null) customWatermarkFilter.destroy();
        if (tintFilter != null) tintFilter.destroy();
        if (edgeFilter != null) edgeFilter.destroy();
        // surfaceTexture is set only when initialize created its own surface, hence the null
        // check.
        if (surfaceTexture != null) surfaceTexture.release();

        // After glContext is nulled, later releases return early and queued colour-filter
        // creations do nothing.
        glContext.destroy();
        glContext = null;
        initialized = false;
        // The destroyed colour filter and the old wiring go too, so a new initialize starts clean.
        colorFilter = null;
        inputsBound = false;
        chainBuilt = false;
    }

    /**
     * Safe to call from any thread once initialize has run; the task runs at the start of the next
     * render call, in the order it was added.
     */
    protected void queueRunnable(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(runnable);
        }
    }
}
