/*
 * Shows a meal's eaten percentage and appetite assessment label as one padded, semibold line
 * coloured by the assessment's traffic light.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calmerel.app.data.AppetiteAssessment

internal class AppetiteLabel(
    private val appetitePct: Int?,
    private val assess: AppetiteAssessment,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both language versions of the text go to t. A null appetitePct shows as "--".
        val pct = appetitePct?.let { "$it%" } ?: "--"
        Text(
            t(
                "已吃 $pct · ${assess.label}",
                "Eaten $pct · ${assess.label}"
            ),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = trafficColor(assess.light),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
