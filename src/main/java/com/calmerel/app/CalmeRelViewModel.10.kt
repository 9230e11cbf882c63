/*
 * Drives a plate-scanning screen: it asks an ESP32 camera to take a photo, reads the plate's
 * weight sensors, downloads the photo and starts analysis. It also edits the user's health profile
 * and camera settings. Every step writes its results and messages into the shared `_uiState`
 * through `update` calls. The remote capture runs in a fixed order: trigger, then read the latest
 * weights, then fetch the photo.
 */
package com.calmerel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.data.CameraViewConfig
import com.calmerel.app.data.DietaryRestriction
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.PlateRoiConfig
import com.calmerel.app.hardware.Esp32PlateClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {
    private val esp32Client = Esp32PlateClient()
    /**
     * Set only inside the capture coroutine and cleared in its `finally`, so a new capture is
     * refused while one is still running.
     */
    @Volatile private var isRemoteCaptureInFlight = false



    fun triggerEsp32CaptureNow() {
        // Ignores the request when a remote capture is already running or an analysis is already
        // under way.
        if (isRemoteCaptureInFlight || _uiState.value.isAnalyzing) return
        stopLivePreview()
        val rawBase = _uiState.value.settings.esp32BaseUrl
        viewModelScope.launch {
            isRemoteCaptureInFlight = true
            try {
                _uiState.update {
                    it.copy(
                        statusMessage = msg("正在通知 ESP32-CAM 拍照...", "Requesting ESP32-CAM photo..."),
                        errorMessage = null,
                    )
                }
                // If the trigger fails, an error is shown and the coroutine returns before any
                // weights or photo are fetched.
                val triggerResult = esp32Client.triggerRemoteCapture(rawBase)
                triggerResult.exceptionOrNull()?.let { ex ->
                    _uiState.update {
                        it.copy(
                            errorMessage = msg(
                                "無法通知 ESP32-CAM（${ex.message}），請檢查 Wi-Fi 是否已連上 ESP32-CAM-Photo。",
                                "Cannot reach ESP32-CAM (${ex.message}). Check Wi-Fi: ESP32-CAM-Photo.",
                            ),
                        )
                    }
                    return@launch
                }

                // A failed `fetchLatest` is passed over without a message, and the photo is still
                // pulled below.
                esp32Client.fetchLatest(rawBase).onSuccess { latest ->
                    val now = _uiState.value
                    val cfg = now.settings
                    // Net weights are only taken when the sensors report a real load
                    val hasWeight = (latest.s1 + latest.s2 + latest.s3) >= 3.0
                    val netWeights = latest.toNetPlateWeights(
                        cfg.bowlTareS1,
                        cfg.bowlTareS2,
                        cfg.bowlTareS3,
                    )
                    _uiState.update {
                        it.copy(
                            pendingWeights = if (hasWeight) netWeights else it.pendingWeights,
                            esp32Connected = true,
                            lastCaptureEventId = latest.eventId,
                            latestWeight = latest.toPlateWeights(),
                        )
                    }
                }

                pullEsp32PhotoAndAnalyze(rawBase)
            } finally {
                // Runs on the early return and on exceptions too, so a failed attempt does not
                // block later captures.
                isRemoteCaptureInFlight = false
            }
        }
    }

    private suspend fun pullEsp32PhotoAndAnalyze(rawBase: String) {
        stopLivePreview()
        // Analysis starts only after the photo has downloaded; on failure only an error message is
        // set.
        esp32Client.fetchPhoto(rawBase).onSuccess { bmp ->
            _uiState.update {
                it.copy(
                    selectedTab = AppTab.CAPTURE,
                    isLivePreviewing = false,
                    esp32CapturePreview = bmp,
                    statusMessage = "已自動接收 ESP32-CAM 照片與三格重量，開始辨識...",
                )
            }
            analyzeCurrentPlate()
        }.onFailure { ex ->
            _uiState.update {
                it.copy(errorMessage = "下載 ESP32 照片失敗：${ex.message}")
            }
        }
    }

    fun updateProfile(profile: HealthProfile) {
        // Does nothing, not even save, when no user is signed in.
        val user = _uiState.value.currentUser ?: return
        store.saveProfile(user.id, profile)
        // The account's display name is changed only when the new name is not blank and differs
        // from the current one.
        val newName = profile.name.takeUnless { it.isBlank() || it == user.name }
        val updatedAuth = if (newName != null) store.updateAccountDisplayName(user.id, newName) else null
        // Keeps the existing user when there was no rename or the account is not in the returned
        // list.
        val updatedUser = updatedAuth?.accounts?.find { it.id == user.id } ?: user
        _uiState.update {
            it.copy(
                currentUser = updatedUser,
                profile = profile,
                availableAccounts = updatedAuth?.accounts ?: it.availableAccounts,
                statusMessage = "已更新健康檔案。",
            )
        }
    }

    fun addRestriction(kind: String, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        val updated = _uiState.value.profile.copy(
            restrictions = _uiState.value.profile.restrictions + DietaryRestriction(kind, clean),
        )
        updateProfile(updated)
    }

    fun removeRestriction(index: Int) {
        val list = _uiState.value.profile.restrictions.toMutableList()
        // An index outside the list still saves the profile, unchanged.
        if (index in list.indices) list.removeAt(index)
        updateProfile(_uiState.value.profile.copy(restrictions = list))
    }

    fun updateRoiAndCamera(roiConfig: PlateRoiConfig, cameraView: CameraViewConfig) {
        // Zoom and pan are reset to their defaults here; only the other camera fields, such as
        // rotation, are kept from the input.
        val clean = cameraView.copy(zoom = 1.0f, offsetX = 0.0f, offsetY = 0.0f).normalized()
        updateSettings(
            _uiState.value.settings.copy(
                plateRoiConfig = roiConfig,
                cameraView = clean,
            ),
        )
        _uiState.update { it.copy(statusMessage = msg("已儲存畫面旋轉與 S1／S2／S3 框位設定！", "Saved camera rotation and S1–S3 zone settings!")) }
    }

    fun updateCameraZoom(zoom: Float) {
        val current = _uiState.value.settings.cameraView
        updateSettings(
            _uiState.value.settings.copy(
                cameraView = current.copy(zoom = zoom).normalized(),
            ),
        )
    }

}
