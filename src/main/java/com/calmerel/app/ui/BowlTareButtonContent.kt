/*
 * Fills a button row with a scale icon, a 6 dp gap and a one-line label that shows the three saved
 * bowl tare weights when settings say one is set, or a prompt to configure them otherwise.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calmerel.app.CalmeRelUiState

/**
 * As a RowScope extension it must be called inside a row-style content lambda, such as a Button's,
 * so the icon, spacer and text sit side by side.
 */
@Composable
fun RowScope.BowlTareButtonContent(state: CalmeRelUiState) {
    Icon(Icons.Filled.Scale, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    // The label is capped at one unwrapped line, so a long weight readout ends in an ellipsis and
    // the button never grows taller.
    Text(
        text = if (state.settings.hasBowlTare) {
            // The "%.0f" format rounds each weight to whole grams, so a tare of 312.6 shows as
            // 313g.
            t(
                "不銹鋼兜去皮重（S3:${"%.0f".format(state.settings.bowlTareS3)}g · S2:${"%.0f".format(state.settings.bowlTareS2)}g · S1:${"%.0f".format(state.settings.bowlTareS1)}g）",
                "Bowl Tare (S3:${"%.0f".format(state.settings.bowlTareS3)}g · S2:${"%.0f".format(state.settings.bowlTareS2)}g · S1:${"%.0f".format(state.settings.bowlTareS1)}g)",
            )
        } else {
            t("設定不銹鋼空兜去皮重", "Configure Bowl Tare Weights")
        },
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}
