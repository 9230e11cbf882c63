/*
 * Keeps the app's UI state in one MutableStateFlow seeded from LocalStore, and runs a coroutine
 * loop that repeatedly fetches the ESP32 plate's latest reading through Esp32PlateClient. A
 * successful reading may zero the stored bowl tares when the hardware tare count rises. It also
 * refreshes connection status and weights. When a signed-in user is past onboarding and outside
 * the leftover overlay, a new photo event is handed to pullEsp32PhotoAndAnalyze. Two volatile
 * flags, read and written by the loop, record whether the tare baseline has been taken and whether
 * a remote capture is running.
 */
package com.calmerel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.PlateWeights
import com.calmerel.app.hardware.Esp32PlateClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {

    private val store = LocalStore(application)
    private val esp32Client = Esp32PlateClient()

    /**
     * Initial state is read from the store once, at construction; later changes go through update,
     * so each copy is built from the current value.
     */
    private val _uiState = MutableStateFlow(
        CalmeRelUiState(
            settings = store.loadSettings(),
            messages = store.loadMessages(),
            users = store.loadUsers(),
            timeline = store.loadTimeline(),
            cigarettes = store.loadCigarettes(),
            conditionTrend = store.loadConditionTrend()
        )
    )

    /**
     * False until the first successful fetch, which only records the hardware tare count as a
     * baseline, so an already nonzero count does not clear saved bowl tares.
     */
    @Volatile
    private var hasSyncedInitialTareCount = false

    /**
     * True while a photo event is being pulled and analysed; it blocks a second capture and stops
     * live readings from overwriting pendingWeights.
     */
    @Volatile
    private var isRemoteCaptureInFlight = false

    // Polls the plate for its latest reading; a new photo event starts an analysis.
    private fun startEsp32PollingLoop() {
        viewModelScope.launch {
            // isActive turns false when viewModelScope is cancelled, which ends the loop.
            while (isActive) {
                val cfg = _uiState.value.settings
                val isLiveFeedActive = _uiState.value.isLivePreviewOn
                val isCalibMode = _uiState.value.overlay == ActiveOverlay.LEFTOVER

                // Polling needs auto-poll, live preview or the leftover calibration overlay, and
                // never runs with a blank base URL; otherwise the pass only sleeps.
                val shouldPoll = (cfg.autoPollEsp32 || isLiveFeedActive || isCalibMode) && cfg.esp32BaseUrl.isNotBlank()
                if (shouldPoll) {
                    val res = esp32Client.fetchLatest(cfg.esp32BaseUrl)
                    if (res.isSuccess) {
                        val latest = res.getOrThrow()

                        val prevEventId = _uiState.value.lastEsp32EventId
                        val prevTare = _uiState.value.lastEsp32TareCount

                        var activeSettings = _uiState.value.settings
                        if (!hasSyncedInitialTareCount) {
                            hasSyncedInitialTareCount = true
                            _uiState.update { it.copy(lastEsp32TareCount = latest.tareCount) }
                        } else if (latest.tareCount > prevTare) {
                            // hasBowlTare stays true, so the tare still counts as set, now at 0.0
                            // g per sensor.
                            activeSettings = if (activeSettings.hasBowlTare) {
                                val cleared = activeSettings.copy(
                                    bowlTareS1 = 0.0, bowlTareS2 = 0.0, bowlTareS3 = 0.0, hasBowlTare = true
                                )
                                store.saveSettings(cleared)
                                cleared
                            } else activeSettings
                            _uiState.update { current ->
                                current.copy(
                                    settings = activeSettings,
                                    lastEsp32TareCount = latest.tareCount,
                                    pendingWeights = PlateWeights(0.0, 0.0, 0.0, true, latest.eventId),
                                    weights = latest.toPlateWeights(),
                                    statusBanner = if (current.currentUser != null) {
                                        msg("餐盤硬體已完成不鏽鋼兜去皮歸零（S1/S2/S3 = 0.0g）！", "Hardware bowl tare complete (S1/S2/S3 = 0.0g)!")
                                    } else current.statusBanner
                                )
                            }
                        }

                        // Uses activeSettings rather than cfg, so tares zeroed just above apply to
                        // this same reading.
                        val netWeights = latest.toNetPlateWeights(activeSettings.bowlTareS1, activeSettings.bowlTareS2, activeSettings.bowlTareS3)
                        // Each variable holds the sensor named in the label it fills: wS1 carries
                        // S3 and wS3 carries S1.
                        val wS1 = "%.1f".format(netWeights.s3Grams)
                        val wS2 = "%.1f".format(netWeights.s2Grams)
                        val wS3 = "%.1f".format(netWeights.s1Grams)
                        val telemetryText = if (isEn()) {
                            "ESP32-CAM Connected | S3(L): ${wS1}g · S2(TR): ${wS2}g · S1(BR): ${wS3}g"
                        } else {
                            "已連線 ESP32-CAM｜S3(左): ${wS1}g · S2(右上): ${wS2}g · S1(右下): ${wS3}g"
                        }

                        _uiState.update { current ->
                            val shouldTrackLiveWeights = current.isLivePreviewOn && !isRemoteCaptureInFlight && !current.isAnalyzing
                            current.copy(
                                pendingWeights = if (shouldTrackLiveWeights) netWeights else current.pendingWeights,
                                isEsp32Connected = true,
                                weights = latest.toPlateWeights(),
                                cal1 = latest.cal1,
                                cal2 = latest.cal2,
                                cal3 = latest.cal3,
                                esp32StatusText = telemetryText
                            )
                        }

                        val checkState = _uiState.value
                        if (checkState.currentUser != null && !checkState.showOnboarding && checkState.overlay != ActiveOverlay.LEFTOVER) {
                            // A capture starts only for a positive event id that differs from the
                            // last handled one and has a photo; id 0 or a repeated id does
                            // nothing.
                            if (!isRemoteCaptureInFlight && !checkState.isAnalyzing && latest.eventId > 0L && latest.eventId != prevEventId && latest.hasPhoto) {
                                isRemoteCaptureInFlight = true
                                try {
                                    // The event id is stored before analysis so later polls skip
                                    // this event; the meal type is kept on the capture tab and
                                    // otherwise guessed from the time.
                                    _uiState.update {
                                        it.copy(
                                            lastEsp32EventId = latest.eventId,
                                            selectedMealType = if (it.currentTab == AppTab.CAPTURE) it.selectedMealType else guessMealTypeByTime(),
                                            isMealTypeManual = false,
                                            pendingWeights = netWeights
                                        )
                                    }
                                    pullEsp32PhotoAndAnalyze(cfg.esp32BaseUrl)
                                } finally {
                                    isRemoteCaptureInFlight = false
                                }
                            }
                        } else if (latest.eventId > checkState.lastEsp32EventId) {
                            _uiState.update { it.copy(lastEsp32EventId = latest.eventId) }
                        }
                    } else {
                        // A failed fetch changes only the connection flag and status text; last
                        // weights and event ids stay as they were.
                        _uiState.update {
                            it.copy(
                                isEsp32Connected = false,
                                esp32StatusText = msg(
                                    "未連到 ESP32-CAM（請確認手機已連上 ESP32-CAM-Photo 熱點）",
                                    "ESP32-CAM disconnected (connect phone to Wi-Fi: ESP32-CAM-Photo)"
                                )
                            )
                        }
                    }
                }
                // Checked after every pass, even when no fetch ran: 1000 ms with live preview or
                // the leftover overlay, 1500 ms otherwise.
                val pollSec = if (_uiState.value.isLivePreviewOn || _uiState.value.overlay == ActiveOverlay.LEFTOVER) 1000L else 1500L
                delay(pollSec)
            }
        }
    }

    /**
     * Sets the calibration text to empty and the success flag to false in one update.
     */
    fun clearCalibrationFeedback() {
        _uiState.update { it.copy(calibrationFeedback = "", calibrationSuccess = false) }
    }

}
