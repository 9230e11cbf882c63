/*
 * Serializable food or dish with bilingual names, its plate zone, allergens, tags, main
 * components and nutrients per 100 g, named like NutrientTotals; stored inside meals.json.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FoodItem(
    val id: String,
    val nameZh: String,
    val nameEn: String = "",
    val category: String = "dish",
    val defaultZone: String = "staple",
    // Per 100 g.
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
    // "low", "medium" or "high".
    val giLevel: String = "medium",
    val servingGrams: Double = 100.0,
    val isHardFood: Boolean = false,
    val allergens: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val components: List<String> = emptyList(),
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
    /** True when the local AI described the food instead of the catalog. */
    val aiDetected: Boolean = false,
) {
    /** English name when asked for and not blank, else the Chinese name. */
    fun displayName(isEn: Boolean): String = if (isEn) nameEn.ifBlank { nameZh } else nameZh

    /** Hard to chew, so kept away from people with chewing or swallowing issues. */
    fun isHard(): Boolean = isHardFood
}
