/*
 * Serializable record of one meal, whose computed properties total the item weights and turn
 * recorded leftovers into an eaten percentage.
 */
package com.calmerel.app.data

import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

@Serializable
data class MealRecord(
    val id: String,
    val mealTypeKey: String,
    val timestampMillis: Long,
    val dateStr: String,
    val timeStr: String,
    val photoPath: String? = null,
    val weights: PlateWeights = PlateWeights(),
    val items: List<MealItemRecord> = emptyList(),
    val aiSummaryZh: String = "",
    val recognizerName: String = "本地 AI 視覺辨識",
    val leftoverRecordedAt: String? = null
) {
    val hasLeftoverData: Boolean get() = items.any { it.leftoverGrams != null }

    val totalBeforeGrams: Double get() = items.sumOf { it.grams.coerceAtLeast(0.0) }

    /**
     * Each leftover is clamped to its own item's non-negative weight, so 250 g left of a 200 g
     * item counts as 200, and a missing leftover counts as 0.
     */
    val totalLeftoverGrams: Double get() = items.sumOf {
        (it.leftoverGrams ?: 0.0).coerceIn(0.0, it.grams.coerceAtLeast(0.0))
    }

    val totalEatenGrams: Double get() = (totalBeforeGrams - totalLeftoverGrams).coerceAtLeast(0.0)

    /** 本餐實際食用的百分比（0-100）。僅當有剩重資料且落膳前總重 > 0.1 才有值，否則為 null。 */
    val appetitePercent: Int? get() {
        if (!hasLeftoverData || totalBeforeGrams <= 0.1) return null
        // For 400 g served and 100 g left, 300/400 gives 75.
        return ((totalEatenGrams / totalBeforeGrams) * 100).roundToInt().coerceIn(0, 100)
    }
}
