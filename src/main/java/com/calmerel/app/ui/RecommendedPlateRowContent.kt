/*
 * Renders the body of one recommended-plate card with two lines: a header row with a green marker
 * and the s1Item weight, then the food's name with the plate's energy. The meal supplies the item,
 * isEn picks the language of the name, and totals supplies the kcal figure.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calmerel.app.data.NutrientTotals
import com.calmerel.app.data.RecommendedPlateMeal
import kotlin.math.roundToInt

internal class RecommendedPlateRowContent(
    private val meal: RecommendedPlateMeal,
    private val isEn: Boolean,
    private val totals: NutrientTotals,
) {
    @Composable
    operator fun invoke() {
        // fillMaxSize with SpaceBetween pins the header to the top and the name line to the bottom
        // of whatever height the parent gives.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Surface(shape = RoundedCornerShape(6.dp), color = zoneS1Green) { Text("S1", Modifier.padding(horizontal = 6.dp), color = Color.White, fontWeight = FontWeight.Bold) }
                // The weighted spacer takes all leftover width, so the gram label sits against the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))
                // roundToInt rounds to the nearest integer, with ties going up, so 152.4 shows as
                // "152g" and 152.5 as "153g". It throws if grams is NaN.
                Text(
                    "${meal.s1Item.grams.roundToInt()}g",
                    color = zoneS1Green,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // A single line with an ellipsis keeps long names from pushing the card taller. For
            // example, kcal 349.6 shows as "350 kcal".
            Text(
                "${meal.s1Item.food.displayName(isEn)} · ${totals.kcal.roundToInt()} kcal",
                color = inkDark,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
