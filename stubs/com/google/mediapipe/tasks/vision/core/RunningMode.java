// Stand-in for MediaPipe's vision RunningMode enum.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    VIDEO
}
