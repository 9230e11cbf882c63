/*
 * Renders a developer-options panel whose state is owned by the caller through the MutableState
 * parameters and the view model. The IP field edits a local draft in esp32Url, and only the Save
 * button writes it into settings through updateSettings and raises ipSavedNotice. The auto-poll
 * switch writes to settings on every toggle. The tare button only sets showBowlTareDialog, leaving
 * the caller to react to it.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.ai.ModelPresets
import com.calmerel.app.data.PlateWeights

@Composable
private fun Esp32ConnectionCard(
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
                    state.settings.copy(esp32BaseUrl = esp32Url.value.trim())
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

/*
 * Renders the wireless three-sensor scale calibration panel as a single composable. It reads
 * CalmeRelUiState and the latest PlateWeights for display, and sends every user action through
 * CalmeRelViewModel.sendRemoteScaleCalibration. The selected sensor and the known-weight text are
 * held in MutableState objects supplied by the caller, so this panel only reads and writes them,
 * and their lifetime belongs to the caller. The buttons are numbered for a tare first and then a
 * per-zone calibrate, with reset buttons alongside. All four command buttons are disabled while
 * state.isCalibratingScale is true, and results return as state.calibrationFeedback in a bottom
 * banner.
 */
/**
 * Wireless 3-sensor calibration panel inside [DeveloperOptionsDialogContent].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ScaleCalibrationCard(
    state: CalmeRelUiState,
    viewModel: CalmeRelViewModel,
    weights: PlateWeights?,
    selectedSensorState: MutableState<Int>,
    calGramsInputState: MutableState<String>,
) {
    // Property delegation through the imported getValue/setValue means reads subscribe this
    // composable to the caller's state and writes update that same state, so a tile tap or a
    // keystroke recomposes the panel with the new value.
    var selectedSensor by selectedSensorState
    var calGramsInput by calGramsInputState

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = t("三格重量感測器校準（無線）", "3-Sensor Wireless Calibration"),
            style = MaterialTheme.typography.titleMedium,
            color = BrandGreen,
        )
        Text(
            text = t(
                "免插電腦線！先清空餐盤按「空盤歸零」，再把已知重物放到指定餐格並輸入克數即可永久寫入 LOLIN D32。",
                "No USB needed! First clear the plate and tap Tare, then place a known weight on the selected zone and tap Calibrate.",
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = InkMuted,
        )

        // Live raw readings for all three sensors.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each Triple holds a label, the current grams and the calibration factor. When
            // weights is null, every tile still shows and reads 0.0g. The S3, S2, S1 order sets
            // left-to-right placement, and weight(1f) gives the three tiles equal width.
            listOf(
                Triple(t("S3 左大格", "S3 Left"), weights?.s3Grams ?: 0.0, state.calFactorS3),
                Triple(t("S2 右上", "S2 Top-R"), weights?.s2Grams ?: 0.0, state.calFactorS2),
                Triple(t("S1 右下", "S1 Bot-R"), weights?.s1Grams ?: 0.0, state.calFactorS1),
            ).forEach { (label, grams, factor) ->
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = TileNeutral,
                    border = BorderStroke(1.dp, CardBorder),
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelLarge,
                            color = OnSurfaceMuted,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Shows one decimal place, so 123.456 is displayed as "123.5g".
                        Text(
                            text = "${"%.1f".format(grams)}g",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = InkDark,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // A non-null factor counts as calibrated and is rounded to a whole number,
                        // so 412.6 shows "✅ 413". A null factor switches both the text and the
                        // colour to the uncalibrated state.
                        Text(
                            text = if (factor != null) {
                                "✅ ${"%.0f".format(factor)}"
                            } else {
                                t("未校準", "Uncalibrated")
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = if (factor != null) BrandGreen else DangerRed,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }

        // Step 1 — Tare the empty plate.
        OutlinedButton(
            onClick = { viewModel.sendRemoteScaleCalibration(cmd = "t") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.isCalibratingScale,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.5.dp, BrandGreen),
        ) {
            // The tare click passes only cmd, so slot and grams take the default values of
            // sendRemoteScaleCalibration, unlike the calibrate and reset calls below.
            Text(
                text = "① " + t("空盤歸零（所有感測器）", "Tare All: Clear the Plate"),
                fontWeight = FontWeight.Bold,
                color = BrandGreen,
            )
        }

        HorizontalDivider(color = CardBorder)

        // Step 2 — Select sensor + known weight, then calibrate.
        Text(
            text = t("② 選擇要校準的餐格與標準重量", "2. Select Zone & Known Weight"),
            fontWeight = FontWeight.SemiBold,
            color = InkDark,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These slot numbers are the values stored in selectedSensor and later sent as slot.
            // They match the S-numbers in the labels, so tapping the middle tile stores 2 and the
            // buttons below then read "S2".
            listOf(
                3 to t("S3 左格", "S3 Left"),
                2 to t("S2 右上", "S2 Top-R"),
                1 to t("S1 右下", "S1 Bot-R"),
            ).forEach { (slot, label) ->
                val selected = selectedSensor == slot
                // clip comes before clickable so the press ripple stays inside the rounded
                // corners. An unselected tile gets a border, while the selected one relies on its
                // green fill to stand out.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { selectedSensor = slot },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) BrandGreen else TileNeutral,
                    border = if (!selected) BorderStroke(1.dp, CardBorder) else null,
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = if (selected) Color.White else OnSurfaceMuted,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // Text is stored exactly as typed and only parsed at calibGrams below, so the field never
        // rejects input. The Decimal keyboard type is only a hint to the on-screen keyboard.
        OutlinedTextField(
            value = calGramsInput,
            onValueChange = { calGramsInput = it },
            label = { Text(t("標準重量（克）", "Known Weight (g)")) },
            suffix = { Text("g") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )

        // Quick weight presets.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Presets are compared as strings, so typing "100.0" gives the same grams but leaves
            // the 100g chip unhighlighted. Tapping a chip overwrites whatever was typed.
            listOf("50", "100", "200", "500", "1000").forEach { preset ->
                val active = calGramsInput == preset
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { calGramsInput = preset },
                    shape = RoundedCornerShape(10.dp),
                    color = if (active) BrandGreen else TileNeutral,
                    border = BorderStroke(1.dp, CardBorder),
                ) {
                    Text(
                        text = "${preset}g",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = if (active) Color.White else InkDark,
                    )
                }
            }
        }

        val calibGrams = calGramsInput.toDoubleOrNull() ?: 0.0
        // The lambda captures the selectedSensor and calibGrams of the current composition, so a
        // tap sends the zone and weight shown on screen at that moment.
        Button(
            onClick = { viewModel.sendRemoteScaleCalibration(cmd = "c", slot = selectedSensor, grams = calibGrams) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !state.isCalibratingScale && calibGrams > 0,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandGreen),
        ) {
            // The label rounds with %.0f, but the click sends the unrounded calibGrams. An input
            // of 12.6 therefore reads "Calibrate S3 (13g)" yet sends 12.6.
            Text(
                text = "② " + t(
                    "校準 S${selectedSensor}（${"%.0f".format(calibGrams)}g）",
                    "Calibrate S${selectedSensor} (${"%.0f".format(calibGrams)}g)",
                ),
                fontWeight = FontWeight.Bold,
            )
        }

        // Reset calibration for the selected sensor or for all sensors.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Acts only on the currently selected slot, and its label follows selectedSensor, so
            // it always names the zone it will clear.
            OutlinedButton(
                onClick = { viewModel.sendRemoteScaleCalibration(cmd = "r", slot = selectedSensor) },
                modifier = Modifier.weight(1f),
                enabled = !state.isCalibratingScale,
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Text(
                    text = t("清除 S${selectedSensor} 校準", "Reset S${selectedSensor}"),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Sends slot 0 instead of selectedSensor, so its effect does not depend on which tile
            // is highlighted. The red label sets it apart from the per-sensor reset beside it.
            OutlinedButton(
                onClick = { viewModel.sendRemoteScaleCalibration(cmd = "r", slot = 0) },
                modifier = Modifier.weight(1f),
                enabled = !state.isCalibratingScale,
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Text(
                    text = t("清除校準", "Reset Factors"),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = DangerRed,
                )
            }
        }

        // Feedback banner for the last calibration command.
        if (state.calibrationFeedback.isNotBlank()) {
            // A single boolean, calibrationFeedbackIsError, picks the background, the border
            // colour at 35% alpha and the text colour together, so error and success banners never
            // mix colours.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = if (state.calibrationFeedbackIsError) LightRedBg else LightGreenBg,
                border = BorderStroke(
                    1.dp,
                    (if (state.calibrationFeedbackIsError) LightRedColor else LightGreenColor).copy(alpha = 0.35f),
                ),
            ) {
                Text(
                    text = state.calibrationFeedback,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (state.calibrationFeedbackIsError) DangerRed else BrandGreen,
                )
            }
        }
    }
}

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
/**
 * The typed token, the demo server text, the downloader toggle, the chosen preset and the custom
 * URL are passed in as MutableState holders rather than plain values. Their values therefore live
 * with the caller, and edits made here write back into the caller's state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LocalModelCard(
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
    // is read-only here because only PresetChipsContent, which receives the holder itself, changes the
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
                PresetChipsContent(selectedPresetIdState)(this)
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
                    ) { modelPageLabel() }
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
                        if (activePreset != null) {
                            // A preset supplies both the download URL and the stored file name.
                            // activePreset is the value captured when this content last composed.
                            viewModel.downloadModel(activePreset.downloadUrl, activePreset.fileName, hfTokenInput)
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

/*
 * Lays out the full-screen body of a developer options dialog: a white title bar, a scrollable
 * stack of three cards, and a white footer. No state is created here. Each MutableState and
 * callback passed in goes unchanged to the part that uses it, so the caller owns every value.
 * onDismiss is shared by the title and the footer. state goes to the title and all three cards,
 * and viewModel goes to each card.
 */
@Composable
internal fun DeveloperOptionsDialogContent(
    onDismiss: () -> Unit,
    state: CalmeRelUiState,
    esp32UrlState: MutableState<String>,
    viewModel: CalmeRelViewModel,
    ipSavedNoticeState: MutableState<Boolean>,
    showBowlTareDialogState: MutableState<Boolean>,
    weights: PlateWeights,
    selectedSensorState: MutableState<Int>,
    calGramsInputState: MutableState<String>,
    hfTokenInputState: MutableState<String>,
    onRequestAllFilesAccess: () -> Unit,
    onPickModelFile: () -> Unit,
    demoServerInputState: MutableState<String>,
    showModelDownloaderState: MutableState<Boolean>,
    selectedPresetIdState: MutableState<String>,
    uriHandler: UriHandler,
    customModelUrlState: MutableState<String>
) {
    // The Column starts at the top and the middle Column is weighted 1f, which keeps the title at
    // the top and the footer at the bottom. The cards get whatever height is left between them.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // ── CalmeRel title bar (white) ───────────────────────────────────────
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
            // The title receives the same onDismiss as the footer, so either one closes the
            // dialog.
            DeveloperOptionsTitle(onDismiss, state)
        }

        // ── Scrollable content ────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each section sits in its own StitchCard. The enclosing spacedBy puts 14 dp between
            // cards, and verticalScroll lets the stack grow taller than the space it is given.
            StitchCard {
                // Writes to the ESP32 address, the saved-notice flag and the tare dialog flag land
                // in the caller's states.
                Esp32ConnectionCard(
                    esp32Url = esp32UrlState,
                    viewModel = viewModel,
                    state = state,
                    ipSavedNotice = ipSavedNoticeState,
                    showBowlTareDialog = showBowlTareDialogState
                )
            }

            StitchCard {
                // The selected sensor and the typed calibration grams live in caller-owned states.
                ScaleCalibrationCard(
                    state = state,
                    viewModel = viewModel,
                    weights = weights,
                    selectedSensorState = selectedSensorState,
                    calGramsInputState = calGramsInputState
                )
            }

            StitchCard {
                // This card takes the most inputs, including both host callbacks, which are passed
                // through as they are.
                LocalModelCard(
                    hfTokenInputState = hfTokenInputState,
                    state = state,
                    viewModel = viewModel,
                    onRequestAllFilesAccess = onRequestAllFilesAccess,
                    onPickModelFile = onPickModelFile,
                    demoServerInput = demoServerInputState,
                    showModelDownloaderState = showModelDownloaderState,
                    selectedPresetIdState = selectedPresetIdState,
                    uriHandler = uriHandler,
                    customModelUrlState = customModelUrlState
                )
            }
        }

        // ── Close button ──────────────────────────────────────────────────────
        Surface(color = Color.White, shadowElevation = 4.dp) {
            // A 4 dp shadow separates the footer from the scrolling cards above it.
            DeveloperOptionsDismissContent(onDismiss)()
        }
    }
}
