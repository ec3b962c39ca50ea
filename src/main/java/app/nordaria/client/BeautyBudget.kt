package app.nordaria.client

/** Capture and detection budget constants. */
object BeautyBudget {
    const val CAPTURE_WIDTH = 1280
    const val CAPTURE_HEIGHT = 720
    const val TARGET_FPS = 30

    const val DETECT_WIDTH = 320

    /** Detection runs on every frame regardless of tracking state. */
    fun detectEvery(hasFace: Boolean, rotationLocked: Boolean): Int {
        // Both arguments are ignored; the result is 1 for every call.
        return 1
    }
}
