/*
 * Lays out the full-screen body of a developer options dialog: a white title bar, a scrollable
 * stack of three cards, and a white footer. No state is created here. Each MutableState and
 * callback passed in goes unchanged to the part that uses it, so the caller owns every value.
 * onDismiss is shared by the title and the footer. state goes to the title and all three cards,
 * and viewModel goes to each card.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.data.PlateWeights

@Composable
private fun DeveloperOptionsDialogContent(
    onDismiss: () -> Unit,
    state: CalmeRelUiState,
    esp32UrlState: androidx.compose.runtime.MutableState<String>,
    viewModel: CalmeRelViewModel,
    ipSavedNoticeState: androidx.compose.runtime.MutableState<Boolean>,
    showBowlTareDialogState: androidx.compose.runtime.MutableState<Boolean>,
    weights: PlateWeights,
    selectedSensorState: androidx.compose.runtime.MutableState<Int>,
    calGramsInputState: androidx.compose.runtime.MutableState<String>,
    hfTokenInputState: androidx.compose.runtime.MutableState<String>,
    onRequestAllFilesAccess: () -> Unit,
    onPickModelFile: () -> Unit,
    demoServerInputState: androidx.compose.runtime.MutableState<String>,
    showModelDownloaderState: androidx.compose.runtime.MutableState<Boolean>,
    selectedPresetIdState: androidx.compose.runtime.MutableState<String>,
    uriHandler: androidx.compose.ui.platform.UriHandler,
    customModelUrlState: androidx.compose.runtime.MutableState<String>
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
                DeveloperOptionsCardOne(
                    esp32UrlState = esp32UrlState,
                    viewModel = viewModel,
                    state = state,
                    ipSavedNoticeState = ipSavedNoticeState,
                    showBowlTareDialogState = showBowlTareDialogState
                )
            }

            StitchCard {
                // The selected sensor and the typed calibration grams live in caller-owned states.
                DeveloperOptionsCardTwo(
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
                DeveloperOptionsCardThree(
                    hfTokenInputState = hfTokenInputState,
                    state = state,
                    viewModel = viewModel,
                    onRequestAllFilesAccess = onRequestAllFilesAccess,
                    onPickModelFile = onPickModelFile,
                    demoServerInputState = demoServerInputState,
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
            DeveloperOptionsFooter(onDismiss)
        }
    }
}
