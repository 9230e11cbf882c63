/*
 * Lays out a recommended-plate card: a header row with a caption and the total grams, then a plate
 * diagram made of three tinted, rounded zones. The caller passes the meal and three nutrient
 * totals that are already scaled. Each zone passes the meal, the language flag and one of those
 * totals to its own slot composable, which draws the zone's contents. Nothing is remembered here,
 * so the card is drawn only from its arguments.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calmerel.app.data.NutrientTotals
import com.calmerel.app.data.RecommendedPlateMeal

// One tall S3 zone on the left, S2 and S1 zones stacked on the right.
@Composable
internal fun RecommendedPlateCardContent(
    totalGrams: Int,
    rec: RecommendedPlateMeal,
    isEn: Boolean,
    s1Scaled: NutrientTotals,
    s2Scaled: NutrientTotals,
    s3Scaled: NutrientTotals,
) {
    // The 10dp padding insets the whole card, and the 8dp spacing separates the header row from
    // the plate row.
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the caption whatever width the unweighted total text leaves. This
            // keeps the total at the right end, and a long caption shrinks instead of pushing the
            // total out.
            Text(
                text = t("左 1 右 2 餐盤擺放示意", "Left-1 / Right-2 Smart Plate"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = inkMuted,
            )
            Text(
                text = t("共 ${totalGrams}g", "Total ${totalGrams}g"),
                style = MaterialTheme.typography.bodyMedium,
                color = inkMuted,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Both children have weight 1f, so after the 8dp gap the two columns split the row width
        // evenly.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The left zone is 166dp tall, which equals the right column's two 79dp zones plus
            // their 8dp gap (79 + 8 + 79 = 166), so both columns start and end at the same height.
            Surface(
                modifier = Modifier.weight(1f).height(166.dp),
                shape = RoundedCornerShape(14.dp),
                color = zoneS3Blue.copy(alpha = 0.11f),
                border = BorderStroke(1.5.dp, zoneS3Blue.copy(alpha = 0.55f)),
            ) {
                RecommendedPlateLeftSlot(rec = rec, isEn = isEn, scaledTotals = s3Scaled)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each zone fills with its colour at alpha 0.11 and draws a 1.5dp border in the
                // same colour at alpha 0.55.
                Surface(
                    modifier = Modifier.fillMaxWidth().height(79.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = zoneS2Orange.copy(alpha = 0.11f),
                    border = BorderStroke(1.5.dp, zoneS2Orange.copy(alpha = 0.55f)),
                ) {
                    RecommendedPlateMiddleSlot(rec = rec, isEn = isEn, scaledTotals = s2Scaled)
                }
                Surface(
                    modifier = Modifier.fillMaxWidth().height(79.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = zoneS1Green.copy(alpha = 0.11f),
                    border = BorderStroke(1.5.dp, zoneS1Green.copy(alpha = 0.55f)),
                ) {
                    RecommendedPlateRightSlot(rec = rec, isEn = isEn, scaledTotals = s1Scaled)
                }
            }
        }
    }
}
