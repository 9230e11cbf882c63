/*
 * Maps a meal item to its food's display name, with the language flag fixed at construction.
 */
package com.calmerel.app.ui

import com.calmerel.app.data.MealItemRecord

internal class FoodDisplayName(
    private val isEn: Boolean,
) : (MealItemRecord) -> CharSequence {
    override fun invoke(item: MealItemRecord): CharSequence {
        return item.food.displayName(isEn)
    }
}
