// Stand-in for flutter_webrtc's method handler: getUserMedia opens the camera stand-in and answers
// the new local video track's id; the track is kept in localTracks.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {
    private final Map<String, LocalTrack> localTracks = new LinkedHashMap<>();
    private final GetUserMediaImpl getUserMediaImpl = new GetUserMediaImpl();

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getUserMedia".equals(call.method)) {
            LocalVideoTrack track = getUserMediaImpl.openCamera();
            localTracks.put(track.id(), track);
            result.success(track.id());
        } else {
            result.notImplemented();
        }
    }

    LocalTrack getLocalTrack(String trackId) {
        return localTracks.get(trackId);
    }
}
