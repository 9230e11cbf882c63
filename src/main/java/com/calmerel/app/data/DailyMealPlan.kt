/*
 * Groups a day's recommended meals, summed nutrients, targets, badge strings and text for one
 * variant.
 */
package com.calmerel.app.data

data class DailyMealPlan(
    val dateStr: String,
    val variant: Int,
    val meals: List<RecommendedPlateMeal>,
    val dailyTotals: NutrientTotals,
    val dailyTargets: DailyTargets,
    val profileBadges: List<String>,
    val ttsText: String
)
