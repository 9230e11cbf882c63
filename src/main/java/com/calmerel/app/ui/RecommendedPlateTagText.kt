/*
 * Draws one fit tag as semibold brand-green text, padded so the pill drawn around it has room.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class RecommendedPlateTagText(
    private val tag: String,
) {
    @Composable
    operator fun invoke() {
        // The padding sits inside the caller's border, so it sets the gap between text and
        // outline.
        Text(
            tag,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = brandGreen,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
