/*
 * Holds the app's user settings as one serializable value, with a default for every field so a
 * partial record still decodes. Two read-only flags are derived from the stored language and the
 * three scale tares.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val esp32BaseUrl: String = "http://192.168.4.1",
    val autoPollEsp32: Boolean = true,
    val modelPath: String = "",
    val hfToken: String = "",
    val preferGpu: Boolean = true,
    val language: String = "zh",
    val fontScale: Float = 1.0f,
    val autoSpeakReport: Boolean = false,
    val useFixedRoiCrop: Boolean = true,
    val roiConfig: PlateRoiConfig = PlateRoiConfig(),
    val cameraView: CameraViewConfig = CameraViewConfig(),
    /** 秤容器皮重。默认：S1 / S2 = 46；S3 = 120。*/
    val bowlTareS1: Double = DEFAULT_BOWL_TARE_S1,
    val bowlTareS2: Double = DEFAULT_BOWL_TARE_S2,
    val bowlTareS3: Double = DEFAULT_BOWL_TARE_S3,
    /** 标记皮重是否已被用户改写过。*/
    val bowlTareCustomized: Boolean = false,
    val demoServerUrl: String = "http://192.168.137.1:8088",
) {
    /**
     * True only for exactly "en"; any other code, including the default "zh", reads as false.
     */
    val isEnglish: Boolean get() = language == "en"

    /** 是否已经为至少一只秤设置了皮重。*/
    val hasBowlTare: Boolean
        get() = bowlTareS1 > 0.05 || bowlTareS2 > 0.05 || bowlTareS3 > 0.05

    /**
     * These constants are the tare defaults, so with default settings hasBowlTare is true (46.0 >
     * 0.05).
     */
    companion object {
        const val DEFAULT_BOWL_TARE_S1 = 46.0
        const val DEFAULT_BOWL_TARE_S2 = 46.0
        const val DEFAULT_BOWL_TARE_S3 = 120.0
    }
}
