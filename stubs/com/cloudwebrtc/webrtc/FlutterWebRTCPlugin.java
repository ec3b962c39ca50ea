// Stand-in for flutter_webrtc's plugin: sets sharedSingleton on registration and serves the
// channel FlutterWebRTC.Method through its methodCallHandler (a private field: BeautyBridge reads
// it, and the handler's localTracks and getUserMediaImpl, by reflection).
package com.cloudwebrtc.webrtc;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class FlutterWebRTCPlugin implements FlutterPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private MethodCallHandlerImpl methodCallHandler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        sharedSingleton = this;
        methodCallHandler = new MethodCallHandlerImpl();
        new MethodChannel(binding.getBinaryMessenger(), "FlutterWebRTC.Method").setMethodCallHandler(methodCallHandler);
    }

    public LocalTrack getLocalTrack(String trackId) {
        return methodCallHandler == null ? null : methodCallHandler.getLocalTrack(trackId);
    }
}
