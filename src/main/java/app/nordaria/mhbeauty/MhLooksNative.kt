/*
 * Holds one immutable set of look settings with defaults: mostly float strengths, several written
 * as fractions of 72, plus two boolean toggles and an integer filter value.
 */
package app.nordaria.mhbeauty

/**
 * Being a data class, it supports copy(), so a caller can change one setting and keep every other
 * value.
 */
data class MhLooksNative(
    val enabled: Boolean = true,
    val smooth:  Float   = 32f / 72f,
    val white:   Float   = 24f / 72f,
    val rosy:    Float   = 16f / 72f,
    val bright:  Float   = 36f / 72f,
    val faceLift: Float  = 0.18f,
    val faceShave: Float = 0f / 72f,
    val bigEye:  Float   = 0.12f,
    val nose:    Float   = 0.5f,
    val mouth:   Float   = 0.5f,
    val chin:    Float   = 0.5f,
    val forehead:Float   = 0.5f,
    val blush:   Boolean = false,
    val lipstick: Boolean = false,
    val filter:  Int     = 1000,
    val filterAmt: Float = 0f,
)
