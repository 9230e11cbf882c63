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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.data.PlateWeights
import kotlin.text.toDoubleOrNull

/**
 * Wireless 3-sensor calibration panel inside [DeveloperOptionsDialog].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DeveloperOptionsDialogContent(
    state: CalmeRelUiState,
    model: CalmeRelViewModel,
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
            onClick = { model.sendRemoteScaleCalibration(cmd = "t") },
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
            onClick = { model.sendRemoteScaleCalibration(cmd = "c", slot = selectedSensor, grams = calibGrams) },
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
                onClick = { model.sendRemoteScaleCalibration(cmd = "r", slot = selectedSensor) },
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
                onClick = { model.sendRemoteScaleCalibration(cmd = "r", slot = 0) },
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
