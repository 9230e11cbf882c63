/*
 * Renders a developer-options panel whose state is owned by the caller through the MutableState
 * parameters and the view model. The IP field edits a local draft in esp32Url, and only the Save
 * button writes it into settings through updateSettings and raises ipSavedNotice. The auto-poll
 * switch writes to settings on every toggle. The tare button only sets showBowlTareDialog, leaving
 * the caller to react to it.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel

@Composable
private fun DeveloperOptionsDialogContent(
    esp32Url: MutableState<String>,
    viewModel: CalmeRelViewModel,
    state: CalmeRelUiState,
    ipSavedNotice: MutableState<Boolean>,
    showBowlTareDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
        Text(t("ESP32-CAM 連線與 IP 位址","ESP32-CAM Connection & IP"), color = brandGreen, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            esp32Url.value, { esp32Url.value = it; ipSavedNotice.value = false },
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            label = { Text("ESP32-CAM IP") }, singleLine = true
        )
        Button(
            {
                viewModel.updateSettings(
                    state.settings.copy(esp32Url = esp32Url.value.trim())
                )
                ipSavedNotice.value = true
            },
            Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
        ) { Text(t("儲存 IP","Save IP")) }
        Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
            Text(t("自動監聽餐盤實體按鈕","Auto-listen to plate hardware button"), Modifier.weight(1f))
            // Unlike the IP field, this has no draft. checked comes from state, so the switch
            // moves only after updateSettings produces a new state.
            Switch(
                checked = state.settings.autoPollEsp32,
                onCheckedChange = { viewModel.updateSettings(state.settings.copy(autoPollEsp32 = it)) }
            )
        }
        Text(
            t("固定餐格：左大格 S3 · 右上 S2 · 右下 S1（0° 原始畫面）","Fixed Zones: Left S3 · Top-Right S2 · Bottom-Right S1 (0°)"),
            color = inkMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        HorizontalDivider(color = cardBorder)
        // Only raises the flag; the caller owning showBowlTareDialog decides what opens.
        OutlinedButton(
            { showBowlTareDialog.value = true },
            Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp)
        ) {
            Text(t("準備秤重","Prepare tare"))
        }
    }
}
