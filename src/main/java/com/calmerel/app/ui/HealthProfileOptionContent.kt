/*
 * Renders one health-profile option as a padded row, with a bold title above a muted description
 * on the left and a check icon on the right only when selected. The caller owns the selection
 * state, and the title colour switches with it.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun HealthProfileOptionContent(selected: Boolean, title: String, desc: String) {
  Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    // Weight 1f gives the text column all the width the icon leaves free, so a long description
    // wraps instead of pushing the check mark off the row.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(text = title, color = if (selected) brandGreen else inkDark, fontWeight = FontWeight.Bold)
      Text(text = desc, color = inkMuted, style = MaterialTheme.typography.bodyMedium)
    }
    if (selected) Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, tint = brandGreen)
  }
}
