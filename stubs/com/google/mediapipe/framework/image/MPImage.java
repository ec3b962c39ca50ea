// Stand-in for MediaPipe's MPImage: holds a Bitmap until closed.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;
import java.io.Closeable;

public class MPImage implements Closeable {
    private Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The held bitmap; throws IllegalStateException once closed. */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            throw new IllegalStateException("MPImage closed");
        }
        return bitmap;
    }

    @Override
    public synchronized void close() {
        bitmap = null;
    }
}
