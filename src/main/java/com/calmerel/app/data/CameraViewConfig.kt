/*
 * Holds serializable zoom, pan and rotation display settings; normalized() returns a copy with
 * every field forced into its range.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

/**
 * Serializable view configuration for the camera panel.
 * These settings only affect what is displayed on screen.
 */
@Serializable
data class CameraViewConfig(
    val zoom: Float = 1.0f,     // zoom factor, clamped 1f..3f
    val panX: Float = 0f,       // horizontal pan offset, clamped -1f..1f
    val panY: Float = 0f,       // vertical pan offset, clamped -1f..1f
    val rotationDeg: Int = 0    // rotation in degrees, normalized to 0..359
) {
    /**
     * Kotlin % keeps the dividend's sign, so 360 is added before a second %; for example -90
     * becomes -90, then 270, then stays 270.
     */
    fun normalized(): CameraViewConfig = copy(
        zoom = zoom.coerceIn(1f, 3f),
        panX = panX.coerceIn(-1f, 1f),
        panY = panY.coerceIn(-1f, 1f),
        rotationDeg = ((rotationDeg % 360) + 360) % 360
    )
}
