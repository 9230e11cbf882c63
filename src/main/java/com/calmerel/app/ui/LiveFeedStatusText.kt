/*
 * Shows a one-line status for the plate camera feed, chosen from whether a live frame has arrived
 * or the ESP32 plate is connected, with Chinese and English wording passed side by side.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LiveFeedStatusText(hasLiveFrame: Boolean, esp32Connected: Boolean) {
  Text(
    text = when {
      hasLiveFrame -> t("● 即時鏡頭預覽已就緒", "● Live preview ready")
      esp32Connected -> t("● 已連上餐盤，預覽準備中...", "● Plate connected, loading live feed...")
      else -> t("選好後即可檢視鏡頭或改用手機相機", "Live feed or Phone Camera opens right after")
    },
    color = if (hasLiveFrame || esp32Connected) lightGreenColor else inkMuted,
    fontWeight = FontWeight.Medium,
    style = MaterialTheme.typography.bodyMedium,
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    softWrap = false,
  )
}
