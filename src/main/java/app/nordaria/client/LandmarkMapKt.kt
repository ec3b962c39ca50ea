@file:JvmName("LandmarkMapKt")

package app.nordaria.client

/** Softens face shaping as face motion rises. */
fun reshapeGain(motion: Float): Float {
    val m = motion.coerceIn(0f, 1f)
    // Motion 0 → 1, 0.5 → 0.675, 1 → 0.35.
    return (1f - m * 0.65f).coerceIn(0.35f, 1f)
}
