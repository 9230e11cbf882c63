/*
 * Serializable record of one food portion in a plate zone, deriving eaten grams and eaten
 * percentage from an optional leftover weight.
 */
package com.calmerel.app.data

import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

@Serializable
data class MealItemRecord(
    val zoneKey: String,
    val food: FoodItem,
    val grams: Double,
    val confidence: Double = 0.85,
    val corrected: Boolean = false,
    val leftoverGrams: Double? = null
) {
    // Served grams minus leftovers, kept within the served amount; null when no leftover was recorded.
    val eatenGrams: Double?
        get() = leftoverGrams?.let { leftover -> (grams - leftover).coerceIn(0.0, grams.coerceAtLeast(0.0)) }

    val eatenPercent: Int?
        get() {
            val eaten = eatenGrams ?: return null
            // Portions of 0.1 g or less give null; otherwise 200 g with 50 g left gives 75.
            if (grams <= 0.1) return null
            return ((eaten / grams) * 100.0).roundToInt().coerceIn(0, 100)
        }
}
