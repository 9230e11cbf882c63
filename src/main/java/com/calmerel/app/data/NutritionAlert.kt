/*
 * Carries one alert's severity, code and text, and advice defaults to empty.
 */
package com.calmerel.app.data

data class NutritionAlert(
    val severity: AlertSeverity,
    val code: String,
    val title: String,
    val message: String,
    val advice: String = "",
)
