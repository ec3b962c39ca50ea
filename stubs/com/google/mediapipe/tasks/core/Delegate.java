// Stand-in for MediaPipe's Delegate enum.
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
