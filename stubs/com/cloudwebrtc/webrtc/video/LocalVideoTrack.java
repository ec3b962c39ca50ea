// Stand-in for flutter_webrtc's LocalVideoTrack: a VideoProcessor that runs its
// ExternalVideoFrameProcessing list in order and hands the result to its sink.
package com.cloudwebrtc.webrtc.video;

import com.cloudwebrtc.webrtc.LocalTrack;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalVideoTrack extends LocalTrack implements VideoProcessor {
    public interface ExternalVideoFrameProcessing {
        VideoFrame onFrame(VideoFrame frame);
    }

    private final List<ExternalVideoFrameProcessing> processors = new CopyOnWriteArrayList<>();
    private volatile VideoSink sink;

    /**
     * The track is built from a bare id here, while flutter_webrtc builds it from a VideoTrack and
     * takes the id from that track.
     */
    public LocalVideoTrack(String id) {
        super(id);
    }

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        processors.add(processor);
    }

    public void removeProcessor(ExternalVideoFrameProcessing processor) {
        processors.remove(processor);
    }

    @Override
    public void setSink(VideoSink sink) {
        this.sink = sink;
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        VideoFrame out = frame;
        for (ExternalVideoFrameProcessing p : processors) out = p.onFrame(out);
        VideoSink s = sink;
        if (s != null) s.onFrame(out);
    }
}
