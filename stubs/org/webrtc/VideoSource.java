// Stand-in for WebRTC's VideoSource: camera frames come in through onFrameCaptured and go through
// its VideoProcessor once one is set, then to its sinks (the track's outputs). The format asked of
// the camera by adaptOutputFormat is kept.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor videoProcessor;
    private int outputWidth;
    private int outputHeight;
    private int outputFps;

    public void setVideoProcessor(VideoProcessor processor) {
        videoProcessor = processor;
        if (processor != null) processor.setSink(this::deliver);
    }

    public VideoProcessor getVideoProcessor() {
        return videoProcessor;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
        outputFps = fps;
    }

    public String getOutputFormat() {
        return outputWidth + "x" + outputHeight + "@" + outputFps;
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void onFrameCaptured(VideoFrame frame) {
        VideoProcessor p = videoProcessor;
        if (p != null) p.onFrameCaptured(frame);
        else deliver(frame);
    }

    private void deliver(VideoFrame frame) {
        for (VideoSink s : sinks) s.onFrame(frame);
    }
}
