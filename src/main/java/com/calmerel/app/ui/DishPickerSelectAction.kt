/*
 * Builds a no-argument handler that passes the captured dish to onSelect.
 */
package com.calmerel.app.ui

import com.calmerel.app.data.FoodItem

internal fun dishPickerSelectAction(dish: FoodItem, onSelect: (FoodItem) -> Unit): () -> Unit =
    { onSelect(dish) }
