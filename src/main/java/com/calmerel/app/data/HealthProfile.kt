package com.calmerel.app.data

import kotlinx.serialization.Serializable

/**
 * Health & dietary profile.
 */
@Serializable
data class HealthProfile(
    val name: String = "林秀英",
    val age: Int = 78,
    val sex: String = "female",
    val heightCm: Double = 156.0,
    val weightKg: Double = 54.0,
    val activityLevel: String = "low",
    // Chewing / swallowing ability.
    val chewingIssue: Boolean = true,
    val swallowingIssue: Boolean = false,
    // Condition codes, e.g. hypertension, diabetes, osteoporosis.
    val conditions: List<String> = listOf("hypertension", "diabetes", "osteoporosis"),
    val restrictions: List<DietaryRestriction> = listOf(
        DietaryRestriction("allergy", "花生", "嚴重過敏"),
        DietaryRestriction("avoidance", "牛肉", "個人飲食習慣"),
    ),
)
