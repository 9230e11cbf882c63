/*
 * Holds one meal's nutrient totals, alerts, score, traffic light, targets, progress rows and
 * display, speech and next-meal texts as one immutable result.
 */
package com.calmerel.app.data

data class MealAnalysis(
    val totals: NutrientTotals,
    val alerts: List<NutritionAlert>,
    val score: Int,
    val light: TrafficLight,
    val targets: DailyTargets,
    val progressRows: List<NutrientProgressRow>,
    val leadText: String,
    val ttsText: String,
    val nextMealSuggestion: String
)
