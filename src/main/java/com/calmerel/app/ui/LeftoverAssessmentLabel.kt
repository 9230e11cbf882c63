/*
 * Shows the appetite assessment label and the leftover percentage as one bold line, coloured by
 * trafficColor of the assessment's light.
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

@Composable
internal fun LeftoverAssessmentLabel(assessment: AppetiteAssessment, leftPct: Int) {
    // The label is joined by a middle dot to the result of t, which gets a Chinese and an English
    // form of the leftover text.
    val text = "${assessment.label} · ${t("剩 $leftPct%", "$leftPct% left")}"
    // softWrap = false together with maxLines = 1 keeps the text on one line.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = trafficColor(assessment.light),
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium)
}
