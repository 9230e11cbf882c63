/*
 * Holds a serializable device reading and turns its three channel values into PlateWeights, either
 * raw or net of caller-given tare baselines, with both results tagged with eventId and marked
 * as from the sensor.
 */
package com.calmerel.app.hardware

import com.calmerel.app.data.PlateWeights
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization fills in that default when the field is
 * absent from the input.
 */
@Serializable
data class Esp32LatestPayload(
    val eventId: Long = 0,
    val tareCount: Long = 0,
    val s1: Double = 0.0,
    val s2: Double = 0.0,
    val s3: Double = 0.0,
    val cal1: Double = 420.0,
    val cal2: Double = 420.0,
    val cal3: Double = 420.0,
    val ackCmdId: Long = 0,
    val ackOk: Boolean = true,
    val ackMsg: String = "",
    val hasPhoto: Boolean = false,
    val photoSize: Long = 0
) {
    /**
     * Uses `s1`/`s2`/`s3` as they are, clamped at zero.
     */
    fun toPlateWeights(): PlateWeights {
        return PlateWeights(
            s1Grams = s1.coerceAtLeast(0.0),
            s2Grams = s2.coerceAtLeast(0.0),
            s3Grams = s3.coerceAtLeast(0.0),
            fromSensor = true,
            eventId = eventId
        )
    }

    /**
     * Subtracts the given per-channel tare baselines from `s1`/`s2`/`s3` and clamps at zero.
     */
    fun toNetPlateWeights(tareS1: Double, tareS2: Double, tareS3: Double): PlateWeights {
        // Example: s1 = 5.2 with tareS1 = 5.5 gives -0.3, which is clamped to 0.0.
        return PlateWeights(
            s1Grams = (s1 - tareS1).coerceAtLeast(0.0),
            s2Grams = (s2 - tareS2).coerceAtLeast(0.0),
            s3Grams = (s3 - tareS3).coerceAtLeast(0.0),
            fromSensor = true,
            eventId = eventId
        )
    }
}
