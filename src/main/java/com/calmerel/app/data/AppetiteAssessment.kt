/*
 * Carries eaten and leftover percentages with a label, advice and a traffic-light rating.
 */
package com.calmerel.app.data

data class AppetiteAssessment(
    val eatenPercent: Int,
    val leftoverPercent: Int,
    val label: String,
    val advice: String,
    val light: TrafficLight,
)
