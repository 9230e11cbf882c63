/*
 * Renders one plate zone as a white, bold label that joins its sensor label and its
 * language-dependent display label with one space.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calmerel.app.data.PlateZone

@Composable
internal fun PlateZoneLabel(zone: PlateZone, isEn: Boolean) {
  // No maxLines is set, so a long combined label can wrap onto more lines.
  Text(
    text = "${zone.sensorLabel} ${zone.displayLabel(isEn)}",
    color = Color.White,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.bodyMedium,
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
  )
}
