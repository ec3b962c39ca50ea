/*
 * Exposes a Flutter method channel that hooks a BeautyEngine into a local flutter_webrtc video
 * track. bind creates the engine once, warms it up on a one-shot background thread and installs
 * the handler. "attach" resolves a track through resolveTrack, which scans with localVideoTracks,
 * adds a frame processor that forwards frames to the engine, then has rebindSource set the track
 * as the capture source's VideoProcessor. "update" copies slider values into the engine, "status"
 * reports engine counters and "detach" removes the processor. The plugin's private track and
 * capturer maps are read by reflection through field, and the fields attached, attachedId,
 * processor and captureAdapted carry state between calls.
 */
package app.nordaria.client

import android.util.Log
import app.nordaria.mhbeauty.MhLooksNative
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.GetUserMediaImpl
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Method channel bridge that attaches [BeautyEngine] as a frame processor on
 * the flutter_webrtc local video track, and also sets that track as the
 * capture source's VideoProcessor.
 */
object BeautyBridge {
    /**
     * The Dart side must open its channel with exactly this name for its calls to reach the
     * handler below.
     */
    const val CHANNEL = "app.nordaria.client/beauty"
    private const val TAG = "NordaRiaBeauty"

    /**
     * Built on the first bind and kept afterwards, so later binds reuse it and its settings carry
     * over.
     */
    private var engine: BeautyEngine? = null

    /**
     * Kept so detach can remove the same instance that attach added.
     */
    private var processor: LocalVideoTrack.ExternalVideoFrameProcessing? = null

    /**
     * attached and attachedId are set together in attach and cleared together in detach.
     */
    private var attached: LocalVideoTrack? = null
    private var attachedId: String? = null
    /**
     * Set only after a successful adaptOutputFormat and not reset by detach, so the format request
     * is made at most once while this object lives.
     */
    private var captureAdapted = false

    /**
     * Each call registers a fresh handler on the given messenger, but the engine is created only
     * when none exists yet.
     */
    fun bind(flutterEngine: FlutterEngine, activity: MainActivity) {
        if (engine == null) {
            val e = BeautyEngine(activity.applicationContext)
            engine = e
            Executors.newSingleThreadExecutor().apply {
                // A warmup failure is only logged; the engine is still installed.
                execute { runCatching { e.warmup() }.onFailure { Log.w(TAG, "warmup: ${it.message}") } }
                // The worker thread ends once warmup has run.
                shutdown()
            }
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "available" -> result.success(true)
                    "attach" -> {
                        // Already attached: just acknowledge, never re-scan.
                        if (attached != null && processor != null) {
                            // The early return keeps result from being answered a second time.
                            result.success(true); return@setMethodCallHandler
                        }
                        // A missing trackId becomes the empty string, so resolveTrack skips both
                        // id matches and takes the first local video track.
                        val asked = call.argument<String>("trackId") ?: ""
                        result.success(attach(asked))
                    }
                    "detach" -> { detach(); result.success(true) }
                    "update" -> {
                        // Without an engine the call answers false and changes no settings.
                        val e = engine ?: run { result.success(false); return@setMethodCallHandler }
                        val engineName = call.argument<String>("engine") ?: "tormeria"
                        // Any value other than "inhouse" selects Tormeria, including a missing
                        // "engine" argument.
                        val tormeria = engineName != "inhouse"
                        // The on/off flag is read from "mhEnabled" in Tormeria mode and from
                        // "enabled" otherwise.
                        val enabled = if (tormeria) call.argument<Boolean>("mhEnabled") ?: false
                        else call.argument<Boolean>("enabled") ?: false
                        e.enabled = enabled
                        e.useTormeria = tormeria
                        // In Tormeria mode these in-house values are overwritten below from mhLooks.
                        e.smooth = looksFloat(call, "smooth")
                        e.slim = looksFloat(call, "slim")
                        e.eye = looksFloat(call, "eye")
                        e.white = looksFloat(call, "white")
                        e.blush = looksFloat(call, "blush")
                        e.lipstick = looksFloat(call, "lipstick")
                        // Missing mh values take the defaults written here, every float is clamped
                        // to 0..1, and the filter is read as an integer.
                        e.mhLooks =
                            MhLooksNative(
                                enabled = call.argument<Boolean>("mhEnabled") ?: false,
                                smooth = mhFloat(call, "mhSmooth", 0.78f),
                                white = mhFloat(call, "mhWhite", 0.78f),
                                rosy = mhFloat(call, "mhRosy", 0.56f),
                                bright = mhFloat(call, "mhBright", 0.57f),
                                faceLift = mhFloat(call, "mhFaceLift", 0.30f),
                                faceShave = mhFloat(call, "mhFaceShave", 0f),
                                bigEye = mhFloat(call, "mhBigEye", 0.30f),
                                nose = mhFloat(call, "mhNose", 0.5f),
                                mouth = mhFloat(call, "mhMouth", 0.5f),
                                chin = mhFloat(call, "mhChin", 0.5f),
                                forehead = mhFloat(call, "mhForehead", 0.5f),
                                blush = call.argument<Boolean>("mhBlush") ?: false,
                                lipstick = call.argument<Boolean>("mhLipstick") ?: false,
                                filter = call.argument<Number>("mhFilter")?.toInt() ?: 1004,
                                filterAmt = mhFloat(call, "mhFilterAmt", 0.7f),
                            )
                        // In Tormeria mode the in-house parameters are derived
                        // from the Tormeria looks.
                        if (tormeria) {
                            e.smooth = e.mhLooks.smooth
                            // Whiteness blends 80% white with 20% bright; with the defaults 0.78
                            // and 0.57 this gives 0.624 + 0.114 = 0.738.
                            e.white =
                                (e.mhLooks.white * 0.8f + e.mhLooks.bright * 0.2f)
                                    .coerceIn(0f, 1f)
                            e.slim = e.mhLooks.faceLift
                            e.eye = e.mhLooks.bigEye
                            // With the blush switch on, rosy 0.56 gives max(0.56, 0.4) = 0.56;
                            // with it off, 0.56 × 0.55 = 0.308.
                            e.blush = if (e.mhLooks.blush) maxOf(e.mhLooks.rosy, 0.4f) else e.mhLooks.rosy * 0.55f
                            e.lipstick = if (e.mhLooks.lipstick) 0.5f else 0f
                        }
                        result.success(true)
                    }
                    "status" -> {
                        val e = engine
                        // When no engine exists, every engine-backed entry reports false or 0, and
                        // "usedRot" reports -1.
                        result.success(
                            mapOf(
                                "attached" to (attached != null),
                                "trackId" to (attachedId ?: ""),
                                "enabled" to (e?.enabled ?: false),
                                "landmarker" to (e?.hasLandmarker() ?: false),
                                "frames" to (e?.frameCount() ?: 0),
                                "faces" to (
                                    if (e?.mhHasFace() == true) {
                                        // A face seen by Tormeria counts as at least one hit, even if
                                        // the in-house detector has none.
                                        maxOf(e.faceHits(), 1)
                                    } else {
                                        // Without an engine this is 0.
                                        e?.faceHits() ?: 0
                                    }
                                ),
                                "gpu" to (e?.gpuReady() ?: false),
                                "fallback" to (e?.gpuFailed() ?: false),
                                "mh" to (e?.mhReady() ?: false),
                                "mhLicensed" to (e?.mhLicensed() ?: false),
                                "usedRot" to (e?.usedRot() ?: -1),
                                "video" to (e?.videoDetect() ?: false),
                            ),
                        )
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun attach(trackId: String): Boolean {
        // Without the plugin instance no track can be looked up, so attach reports false.
        val plugin = FlutterWebRTCPlugin.sharedSingleton ?: run {
            Log.w(TAG, "attach: plugin missing"); return false
        }

        val resolved = resolveTrack(plugin, trackId) ?: run {
            Log.w(TAG, "attach: no local video track id=$trackId")
            return false
        }
        // No engine means there is nothing to forward frames to.
        val e = engine ?: return false
        val (id, track) = resolved

        // An existing attachment is kept even if a different track is asked for, so switching
        // tracks needs a detach first.
        if (attached != null && processor != null) return true
        if (attached === track && attachedId == id) return true

        // Clears any leftover processor and ids before the new ones are installed.
        detach()
        val pr = LocalVideoTrack.ExternalVideoFrameProcessing { frame ->
            try {
                // The engine returns the frame passed downstream; on any throwable the incoming
                // frame is returned unchanged, so video keeps flowing.
                e.process(frame)
            } catch (t: Throwable) {
                Log.e(TAG, "processor: ${t.javaClass.simpleName} ${t.message}"); frame
            }
        }
        processor = pr
        track.addProcessor(pr)
        // rebindSource catches its own exceptions, so attach still reports true when the source
        // could not be rebound.
        rebindSource(plugin, id, track)
        attached = track
        attachedId = id
        Log.i(TAG, "attached $id (asked=$trackId)")
        return true
    }

    /** Exact id → id substring match → first local video track. */
    private fun resolveTrack(
        plugin: FlutterWebRTCPlugin,
        asked: String,
    ): Pair<String, LocalVideoTrack>? {
        // The exact lookup counts only when getLocalTrack returns a LocalVideoTrack.
        if (asked.isNotEmpty()) {
            (plugin.getLocalTrack(asked) as? LocalVideoTrack)?.let { return asked to it }
        }

        val found = localVideoTracks(plugin)
        if (asked.isNotEmpty()) {
            // Matches either way round: asked "cam" finds id "cam-1", and asked "cam-1-x" also
            // finds "cam-1"; the first hit in map iteration order wins.
            found.firstOrNull { (id, _) -> id.contains(asked) || asked.contains(id) }
                ?.let { return it }
        }

        Log.i(TAG, "local video tracks=${found.map { it.first }}")
        // Null when the plugin holds no local video tracks, which attach reports as failure.
        return found.firstOrNull()
    }

    private fun localVideoTracks(plugin: FlutterWebRTCPlugin): List<Pair<String, LocalVideoTrack>> {
        return try {
            // Both lookups read private fields by reflection; a missing field or a non-Map value
            // yields an empty list.
            val handler = field(plugin, "methodCallHandler") ?: return emptyList()
            val map = field(handler, "localTracks") as? Map<*, *> ?: return emptyList()
            // Map keys become the ids, a null key falls back to the track's own id(), and entries
            // that are not video tracks are dropped.
            map.mapNotNull { (id, track) ->
                (track as? LocalVideoTrack)?.let { (id?.toString() ?: it.id()) to it }
            }
        } catch (e: Exception) {
            // Reflection errors are logged and treated as having no tracks.
            Log.w(TAG, "scan tracks: ${e.message}")
            emptyList()
        }
    }

    /**
     * Best-effort: also sets the track as the VideoProcessor of the captured
     * VideoSource, and once asks that source for the capture format.
     */
    private fun rebindSource(plugin: FlutterWebRTCPlugin, id: String, track: LocalVideoTrack) {
        try {
            val handler = field(plugin, "methodCallHandler") ?: return
            val gum = field(handler, "getUserMediaImpl") as? GetUserMediaImpl ?: return
            // The capturer is looked up by the resolved track id; if none matches, the first
            // capturer in the plugin's map is used.
            val info = gum.getCapturerInfo(id)
                ?: firstCapturer(gum)
            // Makes the source pass its frames through the track, so the added processor sees
            // them.
            info?.videoSource?.setVideoProcessor(track)
            if (!captureAdapted && info?.videoSource != null) {
                // Once only: request 1280x720 at 30 fps from the capture source; an attach that
                // finds no source leaves it to a later attach.
                try {
                    // The size and rate come from BeautyBudget: 1280×720 at 30 fps.
                    info?.videoSource?.adaptOutputFormat(
                        BeautyBudget.CAPTURE_WIDTH, BeautyBudget.CAPTURE_HEIGHT, BeautyBudget.TARGET_FPS,
                    )
                    captureAdapted = true
                } catch (e: Exception) {
                    Log.w(TAG, "adapt fps: ${e.message}")
                }
            }
            Log.i(TAG, "rebind ok id=$id source=${info?.videoSource != null}")
        } catch (e: Exception) {
            Log.w(TAG, "rebind: ${e.message}")
        }
    }

    /**
     * Returns the first value of the private capturer map, or null if the map is absent, empty or
     * unreadable.
     */
    private fun firstCapturer(gum: GetUserMediaImpl): GetUserMediaImpl.VideoCapturerInfoEx? = try {
        (field(gum, "mVideoCapturers") as? Map<*, *>)?.values?.firstOrNull()
            as? GetUserMediaImpl.VideoCapturerInfoEx
    } catch (e: Exception) {
        null
    }

    private fun mhFloat(call: MethodCall, name: String, fallback: Float): Float {
        // A value of 1.4 becomes 1.0 and -0.2 becomes 0; a missing value takes the fallback, which
        // is clamped too.
        return (call.argument<Number>(name)?.toFloat() ?: fallback).coerceIn(0f, 1f)
    }

    private fun looksFloat(call: MethodCall, name: String): Float {
        // Missing values become 0, so looks left out of an update switch that effect off.
        return (call.argument<Number>(name)?.toFloat() ?: 0f).coerceIn(0f, 1f)
    }

    @Throws(IllegalAccessException::class)
    private fun field(host: Any, name: String): Any? {
        // getDeclaredField sees only one class, so the loop climbs through superclasses until a
        // class declares the name, and returns null if none does.
        var c: Class<*>? = host.javaClass
        while (c != null) {
            try {
                return c.getDeclaredField(name).apply { isAccessible = true }.get(host)
            } catch (_: NoSuchFieldException) {
                c = c.superclass
            }
        }
        return null
    }

    private fun detach() {
        // Local copies let the removal use the pair as it was before the fields are cleared.
        val t = attached
        val pr = processor
        if (t != null && pr != null) {
            // A failed removal is ignored; the fields are cleared either way, so a later attach
            // starts fresh.
            try { t.removeProcessor(pr) } catch (_: Exception) {}
        }
        attached = null
        attachedId = null
        processor = null
    }
}
