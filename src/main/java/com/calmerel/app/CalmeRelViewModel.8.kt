/*
 * Sends scale calibration commands to an ESP32-CAM and reports the plate's reply through one
 * shared UI state flow. A call is checked first, then a coroutine sends the command and gets back
 * a command id. It then polls the device's latest readings until the acknowledged id reaches that
 * id or the attempts run out. The isCalibratingScale flag marks a command in flight and is cleared
 * when that wait ends.
 */
package com.calmerel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.hardware.Esp32PlateClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One client serves both the send and every poll, and it is reused across calls.
     */
    private val esp32Client = Esp32PlateClient()
    private val _uiState = MutableStateFlow(CalmeRelUiState())

    fun sendRemoteScaleCalibration(cmd: String, sensorNum: Int, grams: Double) {
        // Returns without effect while a command is being tracked; each ending path of the
        // coroutine below resets this flag to false.
        if (_uiState.value.isCalibratingScale) return
        // Trimmed, so an address of only spaces is treated as blank and rejected.
        val baseUrl = _uiState.value.settings.esp32BaseUrl.trim()
        if (baseUrl.isBlank()) {
            _uiState.update {
                it.copy(
                    statusMessage = msg("請先設定 ESP32-CAM 位址。", "Please set ESP32-CAM address first."),
                    statusIsError = true,
                )
            }
            return
        }

        // Calibration ("c") needs a sensor in 1..3 and a positive reference weight.
        if (cmd == "c") {
            if (sensorNum !in 1..3 || grams <= 0.0) {
                _uiState.update {
                    it.copy(
                        statusMessage = msg("請輸入大於 0 的標準重量（克）。", "Please enter a valid weight > 0 g."),
                        statusIsError = true,
                    )
                }
                return
            }
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isCalibratingScale = true,
                    statusMessage = msg(
                        "已送出指令，等待 LOLIN D32 餐盤執行（約 1–2 秒）...",
                        "Command sent, waiting for LOLIN D32 plate (1–2s)...",
                    ),
                    statusIsError = false,
                )
            }

            // On success the result carries the command id that the plate's acknowledgement is
            // compared against.
            val sendResult = esp32Client.sendCalibrationCommand(baseUrl, cmd, sensorNum, grams)
            if (sendResult.isFailure) {
                _uiState.update {
                    it.copy(
                        isCalibratingScale = false,
                        statusMessage = msg(
                            "無法連線至 ESP32-CAM（${sendResult.exceptionOrNull()?.message}），請確認手機已連上 ESP32-CAM-Photo 熱點並燒錄最新版韌體。",
                            "Failed to reach ESP32-CAM (${sendResult.exceptionOrNull()?.message}). Connect to ESP32-CAM-Photo and ensure latest firmware is flashed.",
                        ),
                        statusIsError = true,
                    )
                }
                return@launch
            }

            // Cannot throw here, because the failure case has already returned.
            val sentCmdId = sendResult.getOrThrow()
            var done = false
            // Poll up to 16 times, 450 ms apart, until the plate acknowledges the command.
            repeat(16) {
                delay(450)
                esp32Client.fetchLatest(baseUrl).onSuccess { latest ->
                    // Update the plate weights and calibration values on every poll.
                    _uiState.update { s ->
                        s.copy(
                            esp32Connected = true,
                            plateWeights = latest.toPlateWeights(),
                            esp32Cal1 = latest.cal1,
                            esp32Cal2 = latest.cal2,
                            esp32Cal3 = latest.cal3,
                        )
                    }
                    // The check uses >= rather than equality, so an acknowledgement for a later
                    // command also ends the wait; with sentCmdId 5, an ackCmdId of 6 counts.
                    if (latest.ackCmdId >= sentCmdId) {
                        done = true
                        _uiState.update { s ->
                            s.copy(
                                isCalibratingScale = false,
                                statusMessage = if (latest.ackOk) "✓ ${latest.ackMsg}" else "✕ ${latest.ackMsg}",
                                statusIsError = !latest.ackOk,
                            )
                        }
                        // onSuccess is inline, so this return leaves the whole coroutine rather
                        // than only the lambda.
                        return@launch
                    }
                }
                if (done) return@launch
            }

            // Reached only after all 16 polls pass without a matching acknowledgement.
            if (!done) {
                _uiState.update {
                    it.copy(
                        isCalibratingScale = false,
                        statusMessage = msg(
                            "ESP32-CAM 已收到指令，但未收到 LOLIN D32 回覆；請確認 LOLIN D32 已開機、連上熱點並燒錄最新版韌體。",
                            "Command queued on ESP32-CAM, but LOLIN D32 did not reply. Check LOLIN D32 power, Wi-Fi, and firmware.",
                        ),
                        statusIsError = true,
                    )
                }
            }
        }
    }

    fun toggleLivePreview() {
        // Which action runs depends only on the current isLivePreviewOn value.
        if (_uiState.value.isLivePreviewOn) stopLivePreview() else startLivePreview()
    }
}
