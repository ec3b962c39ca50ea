// Stand-in for the beauty library's frame rotation modes.
package com.tormeria.beautylibrary.render.gpuImage.rotation;

public enum RotationMode {
    kMHGPUImageNoRotation,
    kMHGPUImageRotateLeft,
    kMHGPUImageRotateRight,
    kMHGPUImageFlipVertical,
    kMHGPUImageFlipHorizontal,
    kMHGPUImageRotateRightFlipVertical,
    kMHGPUImageRotateRightFlipHorizontal,
    kMHGPUImageRotate180
}
