// Stand-in for flutter_webrtc's GetUserMediaImpl: each opened camera is a VideoSource kept in
// mVideoCapturers under its track's id. Ids count up, so a script can name them.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import org.webrtc.VideoSource;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetUserMediaImpl {
    public static class VideoCapturerInfoEx {
        public VideoSource videoSource;
    }

    private final Map<String, VideoCapturerInfoEx> mVideoCapturers = new LinkedHashMap<>();

    LocalVideoTrack openCamera() {
        String id = "camera-video-" + (mVideoCapturers.size() + 1);
        VideoCapturerInfoEx info = new VideoCapturerInfoEx();
        info.videoSource = new VideoSource();
        mVideoCapturers.put(id, info);
        return new LocalVideoTrack(id);
    }

    public VideoCapturerInfoEx getCapturerInfo(String trackId) {
        return mVideoCapturers.get(trackId);
    }
}
