/*
 * Holds one suggested meal: an item for each sensor slot, plus its analysis, fit tags and reason.
 */
package com.calmerel.app.data

data class RecommendedPlateMeal(
    val mealType: MealType,
    val s1Item: MealItemRecord,
    val s2Item: MealItemRecord,
    val s3Item: MealItemRecord,
    val analysis: MealAnalysis,
    val fitTags: List<String>,
    val reason: String,
)
