/*
 * Defines four meal types, each with a lookup key, Chinese and English labels, and a fraction of
 * daily intake.
 */
package com.calmerel.app.data

/** Meal types with their share of the daily intake. */
enum class MealType(val key: String, val labelZh: String, val share: Double, val labelEn: String) {
    /**
     * The shares add up to 1.0 (0.25 + 0.35 + 0.35 + 0.05).
     */
    BREAKFAST("breakfast", "早餐", 0.25, "Breakfast"),
    LUNCH("lunch", "午餐", 0.35, "Lunch"),
    DINNER("dinner", "晚餐", 0.35, "Dinner"),
    SNACK("snack", "小食", 0.05, "Snack");

    fun displayLabel(isEn: Boolean): String = if (isEn) labelEn else labelZh

    companion object {
        /**
         * The match ignores case, so "Dinner" gives DINNER, and any key that matches nothing, such
         * as "brunch", falls back to LUNCH.
         */
        fun fromKey(key: String): MealType =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: LUNCH
    }
}
