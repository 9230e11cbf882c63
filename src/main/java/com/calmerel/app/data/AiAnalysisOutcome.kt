/*
 * Holds the meal items, a summary, the raw model response and the recognizer name.
 */
package com.calmerel.app.data

data class AiAnalysisOutcome(
    val items: List<MealItemRecord>,
    val aiSummaryZh: String,
    val rawResponse: String,
    val recognizerName: String,
)
