package com.calmerel.app.data

/** One nutrient row with its value, target, percentage and status. */
data class NutrientProgressRow(
    val label: String,
    val unit: String,
    val value: Double,
    val target: Double,
    val percent: Int,
    val status: TrafficLight,
)
