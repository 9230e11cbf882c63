/*
 * Turns each of the meal's fitTags into an outlined pill chip inside a flow row that wraps.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.calmerel.app.data.RecommendedPlateMeal

@OptIn(ExperimentalLayoutApi::class)
internal class RecommendedPlateTags(
    private val meal: RecommendedPlateMeal,
) {
    @Composable
    fun FlowRowScope.invoke() {
        meal.fitTags.forEach { tag ->
            Surface(
                shape = RoundedCornerShape(50),
                color = brandGreenLight,
                border = BorderStroke(1.dp, brandGreenSoft),
            ) {
                RecommendedPlateTagText(tag)()
            }
        }
    }
}
