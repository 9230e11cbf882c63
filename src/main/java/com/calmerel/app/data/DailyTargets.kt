/*
 * Plain holder of daily energy and nutrient goals, including saturated-fat and sugar caps.
 */
package com.calmerel.app.data

data class DailyTargets(
    val energyKcal: Int,
    val proteinG: Double,
    val proteinGPerKg: Double,
    val sodiumMg: Int,
    val calciumMg: Int,
    val fiberG: Double,
    val satFatMaxG: Double,
    val sugarMaxG: Double
)
