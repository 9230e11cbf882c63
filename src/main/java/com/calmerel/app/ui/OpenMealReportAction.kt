/*
 * Wraps a meal as a no-argument callback that asks the view model to open its report by id.
 */
package com.calmerel.app.ui

import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.data.MealRecord

internal class OpenMealReportAction(
    private val viewModel: CalmeRelViewModel,
    private val meal: MealRecord,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMealReport(meal.id)
    }
}
