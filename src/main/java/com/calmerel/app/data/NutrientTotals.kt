/*
 * Holds summed nutrient amounts in one immutable record, and every field defaults to zero, so a
 * no-argument instance means nothing consumed.
 */
package com.calmerel.app.data

/**
 * Macronutrients and sodium come first, then minerals and vitamins, and because it is a data
 * class, copy() can change single fields while equality compares all of them.
 */
data class NutrientTotals(
    val kcal: Double = 0.0,
    val proteinG: Double = 0.0,
    val carbsG: Double = 0.0,
    val fatG: Double = 0.0,
    val satFatG: Double = 0.0,
    val fiberG: Double = 0.0,
    val sugarG: Double = 0.0,
    val sodiumMg: Double = 0.0,

    val calciumMg: Double = 0.0,
    val ironMg: Double = 0.0,
    val potassiumMg: Double = 0.0,
    val vitaminAUg: Double = 0.0,
    val vitaminCMg: Double = 0.0,
    val vitaminDUg: Double = 0.0,
    val vitaminEMg: Double = 0.0,
    val vitaminB1Mg: Double = 0.0,
    val vitaminB2Mg: Double = 0.0,
    val vitaminB12Ug: Double = 0.0,
    val folateUg: Double = 0.0,
    val magnesiumMg: Double = 0.0,
    val zincMg: Double = 0.0,
    val phosphorusMg: Double = 0.0,
)
