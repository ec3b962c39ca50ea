// Stand-in for WebRTC's VideoProcessor: takes captured frames and hands its output to a sink.
package org.webrtc;

public interface VideoProcessor {
    void onFrameCaptured(VideoFrame frame);

    void setSink(VideoSink sink);
}
