/*
 * Shows a padded settings column with a font-size picker and an auto-speak switch, both bound to
 * caller-owned MutableState holders. Picking a font size updates its holder and then saves it
 * through the view model. The switch only flips its own holder.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel

@Composable
internal fun DisplayVoicePreferences(
    viewModel: CalmeRelViewModel,
    state: CalmeRelUiState,
    fontScale: MutableState<Float>,
    autoSpeak: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            t("長者閱讀與語音偏好", "Display & Voice Preferences"),
            color = BrandGreen,
            style = MaterialTheme.typography.titleMedium
        )
        Text(t("字體大小", "Font Size"), color = InkDark, fontWeight = FontWeight.SemiBold)
        FontSizeASelector(fontScale.value) { scale ->
            fontScale.value = scale
            // Copies the current settings from state with only fontScale replaced, so every other
            // field is sent back unchanged. The holder is set on the line before, so the picker
            // reads the new value from it directly.
            viewModel.updateSettings(state.settings.copy(fontScale = scale))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the width the switch does not use, which pushes the
            // switch to the end of the row.
            Text(
                t("產生報告時自動語音朗讀", "Auto-speak meal report"),
                modifier = Modifier.weight(1f)
            )
            // Writes only to the autoSpeak holder and never calls the view model, so keeping this
            // choice is left to whoever owns that holder.
            Switch(checked = autoSpeak.value, onCheckedChange = { autoSpeak.value = it })
        }
    }
}
