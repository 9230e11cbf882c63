/*
 * Draws one editable cell for a plate zone: a thin strip tinted by zoneOverlayColor, a one-line
 * label and a decimal text field. The cell keeps no state of its own, so the caller must hold the
 * text, pass it in as textVal and store what onChange delivers, or typed input will not appear.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmerel.app.data.PlateZone

@Composable
internal fun CaptureZoneCell(
    zone: PlateZone,
    isEn: Boolean,
    textVal: String,
    onChange: (String) -> Unit
) {
    // The outer column has no padding, so the strip spans the full cell width, while the inner
    // column below insets the label and field by 8 dp.
    Column {
        // Coloured strip bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(zoneOverlayColor(zone))
        )
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The label joins sensorLabel and the language-chosen display label with one space;
            // ellipsis without wrapping keeps each cell's label row one line high.
            Text(
                text = "${zone.sensorLabel} ${zone.displayLabel(isEn)}",
                color = inkMuted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // Text goes to onChange unfiltered; the decimal keyboard only shapes the on-screen
            // keys, so any parsing or validation falls to the caller.
            OutlinedTextField(
                value = textVal,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                suffix = { Text("g") },
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
        }
    }
}
