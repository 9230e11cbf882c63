/*
 * Draws one meal row of a history list as a callable composable object, so an instance can stand
 * wherever a composable lambda is expected. Data flows from the meal record, its analysis and its
 * meal type into a colored status dot, a heading, an item line, and either an appetite badge or a
 * prompt, with a trailing icon button. The shared showAllMeals state is read on every invoke, so
 * changing it recomposes the heading with or without the date.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.data.MealAnalysis
import com.calmerel.app.data.MealRecord
import com.calmerel.app.data.MealType
import com.calmerel.app.nutrition.NutritionEngine

/**
 * All inputs are held as constructor fields, and invoke must run inside a composition because the
 * class's supertype is a composable function.
 */
internal class HistoryMealRowContent(
    private val analysis: MealAnalysis,
    private val viewModel: CalmeRelViewModel,
    private val meal: MealRecord,
    private val isEn: Boolean,
    private val mealType: MealType,
    private val showAllMeals: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The outer 34dp circle is tinted by trafficHaloColor of analysis.light and centers a
            // smaller dot for the same light.
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(trafficHaloColor(analysis.light)),
                contentAlignment = Alignment.Center
            ) {
                // The 18dp inner dot leaves an 8dp ring of halo color on each side, since (34 -
                // 18) / 2 = 8.
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(trafficColor(analysis.light))
                )
            }
            Spacer(Modifier.width(12.dp))
            // A weight of 1f lets the text column take all the width left after the dot, the
            // spacer and the icon button.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The date prefix appears only when showAllMeals is true. For example, with
                // showAllMeals false, timeStr "12:30", score 80 and isEn true, the heading reads
                // "12:30 · <type label> (80 pts)". The non-English branch uses full-width
                // parentheses.
                Text(
                    if (isEn) "${if (showAllMeals.value) "${meal.dateStr} " else ""}${meal.timeStr} · ${mealType.displayLabel(true)} (${analysis.score} pts)" else "${if (showAllMeals.value) "${meal.dateStr} " else ""}${meal.timeStr} · ${mealType.displayLabel(false)}（${analysis.score} 分）",
                    color = inkDark,
                    fontWeight = FontWeight.Bold
                )
                // The transform is remembered with isEn as its key, so it is rebuilt only when the
                // language flag changes.
                Text(
                    meal.items.joinToString(if (isEn) ", " else "、", transform = remember(isEn) { FoodDisplayName(isEn) }),
                    color = inkMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(4.dp))
                // Copying the value into a local val lets the null check below smart-cast it to
                // non-null.
                val appetitePercent = meal.appetitePercent
                if (appetitePercent != null) {
                    val appetite = NutritionEngine.assessAppetite(appetitePercent, isEn)
                    // RoundedCornerShape(50) is a percentage, which gives a pill shape, and the
                    // border reuses the appetite color at 30% alpha.
                    Surface(shape = RoundedCornerShape(50), color = trafficSoftBg(appetite.light), border = BorderStroke(1.dp, trafficColor(appetite.light).copy(alpha = 0.3f))) {
                        AppetiteLabel(appetitePercent, appetite)()
                    }
                } else {
                    // This prompt is shown when no leftover percentage has been recorded for the
                    // meal.
                    Text(t("尚未量度吃後剩餘量（點入可記錄）", "Leftovers not logged yet (tap to record)"), color = lightGrayColor, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The click action is remembered with viewModel and meal as keys, so the same lambda
            // is kept across recompositions until either of them changes.
            IconButton(onClick = remember(viewModel, meal) { openLeftoverMeasureAction(viewModel, meal) }) {
                leftoverIcon()
            }
        }
    }
}
