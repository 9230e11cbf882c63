/*
 * Carries gram weights for each zone, together with a sensor-source flag and an event id; gramsFor
 * maps a PlateZone to its matching field.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

/**
 * Weights in grams for ZONE_1, ZONE_2 and ZONE_3,
 * with whether they came from the sensor and the event they belong to.
 */
@Serializable
data class PlateWeights(
    val s1Grams: Double = 120.0,
    val s2Grams: Double = 90.0,
    val s3Grams: Double = 85.0,
    val fromSensor: Boolean = false,
    val eventId: Long = 0L,
) {
    /**
     * Returns the stored value as it is, and fromSensor and eventId play no part in it.
     */
    fun gramsFor(zone: PlateZone): Double = when (zone) {
        PlateZone.ZONE_1 -> s1Grams
        PlateZone.ZONE_2 -> s2Grams
        PlateZone.ZONE_3 -> s3Grams
    }
}
