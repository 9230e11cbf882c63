/*
 * Renders the on-device AI developer options as one Compose column: a model status header, a GPU
 * preference switch, buttons to load a preloaded model or pick a model file, a demo server
 * section, and a collapsible model downloader. Inputs come from CalmeRelUiState and from
 * MutableState holders owned by the caller. User actions leave through CalmeRelViewModel calls,
 * the UriHandler, or the two callbacks. The downloader uses either the preset whose id matches the
 * selected id or a typed URL, and passes a URL, a file name and the typed token to
 * viewModel.downloadModel. While a download runs, the start button is replaced by status text, a
 * progress bar and a cancel button.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.ai.ModelPreset
import com.calmerel.app.ai.ModelPresets

/**
 * The typed token, the demo server text, the downloader toggle, the chosen preset and the custom
 * URL are passed in as MutableState holders rather than plain values. Their values therefore live
 * with the caller, and edits made here write back into the caller's state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun developerOptionsDialogContent(
    state: CalmeRelUiState,
    viewModel: CalmeRelViewModel,
    hfTokenInputState: MutableState<String>,
    demoServerInput: MutableState<String>,
    showModelDownloaderState: MutableState<Boolean>,
    selectedPresetIdState: MutableState<String>,
    customModelUrlState: MutableState<String>,
    uriHandler: UriHandler,
    onRequestAllFilesAccess: () -> Unit,
    onPickModelFile: () -> Unit,
) {
    // These delegated properties read and write straight through to the holders. selectedPresetId
    // is read-only here because only presetChips, which receives the holder itself, changes the
    // selection.
    var hfTokenInput by hfTokenInputState
    var showModelDownloader by showModelDownloaderState
    val selectedPresetId by selectedPresetIdState
    var customModelUrl by customModelUrlState
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("本地離線 AI", "On-Device Offline AI"),
                modifier = Modifier.weight(1f),
                color = brandGreen,
                style = MaterialTheme.typography.titleMedium,
            )
            // The badge background is light green once state reports a loaded model and neutral
            // otherwise.
            Surface(
                shape = RoundedCornerShape(50),
                color = if (state.isModelLoaded) lightGreenBg else tileNeutral,
            ) {
                modelStatusBadge(state)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("優先使用 GPU 加速", "Prefer GPU Acceleration"),
                modifier = Modifier.weight(1f),
            )
            // The switch keeps no local flag. Toggling copies the current settings with only
            // preferGpu changed and hands the whole object to updateSettings, and the switch then
            // shows whatever state reports back.
            Switch(
                checked = state.settings.preferGpu,
                onCheckedChange = { viewModel.updateSettings(state.settings.copy(preferGpu = it)) },
            )
        }
        // Load + manual file picker side by side, with tight horizontal padding.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Without all-files access this button asks for that access through the callback
            // instead of scanning. Both buttons in this row are disabled while a model is loading
            // or downloading.
            OutlinedButton(
                onClick = {
                    if (state.hasAllFilesAccess) {
                        viewModel.scanAndLoadPreloadedModel()
                    } else {
                        onRequestAllFilesAccess()
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !state.isLoadingModel && !state.isDownloadingModel,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) { loadModelLabel(state) }
            // File picking is left entirely to the caller's onPickModelFile callback.
            OutlinedButton(
                onClick = onPickModelFile,
                modifier = Modifier.weight(1f),
                enabled = !state.isLoadingModel && !state.isDownloadingModel,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) { pickModelFileLabel() }
        }
        // Demo server endpoint settings.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = brandGreenLight,
            border = BorderStroke(1.dp, brandGreenSoft),
        ) {
            demoServerSection(demoServerInput, state, viewModel)
        }
        // Flips the caller-owned flag that decides whether the downloader below is composed. The
        // label receives the holder so it can reflect the current open or closed state.
        TextButton(onClick = { showModelDownloader = !showModelDownloader }) { modelDownloaderToggleLabel(showModelDownloaderState) }
        if (showModelDownloader) {
            HorizontalDivider(color = cardBorder)

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                presetChips(selectedPresetIdState)
            }

            // When no preset in ModelPresets.all has the selected id, activePreset is null. In
            // that case the custom URL field is shown instead of the preset links, and the
            // download button uses that URL.
            val activePreset = ModelPresets.all.firstOrNull { it.id == selectedPresetId }

            if (activePreset != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = { uriHandler.openUri(activePreset.repoUrl) },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    ) { presetLabel() }
                    // The token page link appears only in the preset branch, next to the preset's
                    // repository link.
                    OutlinedButton(
                        onClick = { uriHandler.openUri("https://huggingface.co/settings/tokens") },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    ) { hfTokenLinkLabel() }
                }
            } else {
                OutlinedTextField(
                    value = customModelUrl,
                    onValueChange = { customModelUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { customModelUrlLabel() },
                    singleLine = true,
                )
            }

            // PasswordVisualTransformation only masks the field on screen. The token is kept as
            // typed in hfTokenInputState and is passed unchanged, even when empty, to
            // downloadModel.
            OutlinedTextField(
                value = hfTokenInput,
                onValueChange = { hfTokenInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { hfTokenLabel() },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )

            // The download controls depend on state.isDownloadingModel. While it is true, the
            // start button is not composed, so a second download cannot be started from here.
            if (state.isDownloadingModel) {
                Text(
                    state.downloadStatusText,
                    color = brandGreen,
                    fontWeight = FontWeight.SemiBold,
                )
                // Progress is clamped so the bar always shows a sliver and never overflows. For
                // example, 0f becomes 0.01f and 1.3f becomes 1f.
                LinearProgressIndicator(
                    progress = { state.downloadProgress.coerceIn(0.01f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(RoundedCornerShape(50)),
                    color = brandGreen,
                    trackColor = tileNeutral,
                )
                // Cancelling is delegated to the view model. This branch then switches back to the
                // start button once state reports the download has stopped.
                OutlinedButton(
                    onClick = { viewModel.cancelModelDownload() },
                    modifier = Modifier.fillMaxWidth(),
                ) { cancelDownloadLabel() }
            } else {
                // The start button is disabled while a model is loading, so a download and a load
                // cannot be started together from this panel.
                Button(
                    onClick = {
                        val pending: ModelPreset? = activePreset
                        if (pending != null) {
                            // A preset supplies both the download URL and the stored file name.
                            // pending is the activePreset value captured when this content last
                            // composed.
                            viewModel.downloadModel(pending.downloadUrl, pending.fileName, hfTokenInput)
                        } else {
                            // File name from the URL's last path segment, without the query.
                            val fileName = customModelUrl.substringAfterLast('/').substringBefore('?').ifBlank { "local_model.task" }
                            viewModel.downloadModel(customModelUrl, fileName, hfTokenInput)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.isLoadingModel,
                    colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
                ) { startDownloadLabel() }
            }
        }
    }
}
