/*
 * Keeps the screen's state in one MutableStateFlow of CalmeRelUiState, and each public method
 * changes it through update with a copy that touches only the fields it needs. A photo picked from
 * a Uri is decoded on the IO dispatcher and then goes through setCapturedPhoto, which stops the
 * live preview before storing the bitmap. Closing an overlay stops the speaker and restarts the
 * camera preview only on the CAPTURE tab when no photo is pending. Model import copies the file on
 * the IO dispatcher, stores the copied path in settings and then loads it; on failure it clears
 * the processing flag and shows the error.
 */
package com.calmerel.app

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.MealType
import com.calmerel.app.util.CantoneseSpeaker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {

    private val store: LocalStore
    private val speaker: CantoneseSpeaker
    private val _uiState: MutableStateFlow<CalmeRelUiState>

    /**
     * A new menu comes only from raising mealPlanVariant by one, so variant 3 becomes 4, and the
     * toast is set in the same atomic update.
     */
    fun shuffleMealPlan() {
        _uiState.update {
            it.copy(
                mealPlanVariant = it.mealPlanVariant + 1,
                toastMessage = msg("已為你換上一組新的今日適配餐單！", "Generated a fresh tailored menu for today!")
            )
        }
    }

    fun closeOverlay() {
        // Speech stops on every close path, including the one that goes back from the Leftover
        // dialog to the report.
        speaker.stop()
        // The Leftover dialog returns to the report when it was opened from there; otherwise it
        // closes and, on the CAPTURE tab without a pending photo, restarts the camera preview.
        val cur = _uiState.value
        if (cur.overlay == ActiveOverlay.LEFTOVER) {
            if (cur.leftoverReturnToReport && cur.leftoverMealId != null) {
                _uiState.update {
                    it.copy(
                        overlay = ActiveOverlay.REPORT,
                        reportMealId = cur.leftoverMealId,
                        leftoverMealId = null,
                        leftoverReturnToReport = false
                    )
                }
            } else {
                // This is read from the cur snapshot taken before the update, because the update
                // below does not change currentTab or pendingPhoto.
                val restartCamera = cur.currentTab == AppTab.CAPTURE && cur.pendingPhoto == null
                _uiState.update {
                    it.copy(
                        overlay = ActiveOverlay.NONE,
                        leftoverMealId = null,
                        leftoverReturnToReport = false
                    )
                }
                if (restartCamera) startLivePreview()
            }
            return
        }
        // Non-leftover overlay close. If we are on the CAPTURE tab with no pending photo, the
        // camera preview was showing before the overlay opened, so restart it.
        val wantsCamera = cur.currentTab == AppTab.CAPTURE && cur.pendingPhoto == null
        _uiState.update {
            it.copy(
                overlay = ActiveOverlay.NONE
            )
        }
        if (wantsCamera) startLivePreview()
    }

    fun dismissBanners() {
        _uiState.update { it.copy(toastMessage = null, errorMessage = null) }
    }

    fun setMealType(type: MealType) {
        _uiState.update { it.copy(pendingMealType = type) }
    }

    fun setManualWeights(s1: Double, s2: Double, s3: Double) {
        // Each weight is clamped to 0..2000 grams, so -5.0 becomes 0.0 and 2500.0 becomes 2000.0,
        // and isEstimated is set to false whenever weights are entered here.
        _uiState.update {
            it.copy(
                pendingWeights = it.pendingWeights.copy(
                    meatGrams = s1.coerceIn(0.0, 2000.0),
                    starchGrams = s2.coerceIn(0.0, 2000.0),
                    vegGrams = s3.coerceIn(0.0, 2000.0),
                    isEstimated = false
                )
            )
        }
    }

    fun setCapturedPhoto(bitmap: Bitmap) {
        // Stop the live preview so the captured photo is not painted over by camera frames.
        stopLivePreview()
        _uiState.update {
            it.copy(
                pendingIsManual = false,
                pendingPhoto = bitmap,
                toastMessage = "已取得餐盤相片，可按「開始本地 AI 辨識」。",
                errorMessage = null
            )
        }
    }

    fun setCapturedPhotoFromUri(uri: android.net.Uri) {
        viewModelScope.launch {
            // Decoding runs off the main thread, and the result comes back to viewModelScope
            // before the state is touched.
            val bmp = withContext(Dispatchers.IO) {
                decodeUriBitmap(uri)
            }
            if (bmp != null) {
                setCapturedPhoto(bmp)
            } else {
                // A null decode leaves any earlier pendingPhoto in place and shows only an error.
                _uiState.update { it.copy(errorMessage = "無法讀取所選圖片，請重新選擇。") }
            }
        }
    }

    fun loadMealPhoto(path: String?): Bitmap? {
        // This runs synchronously on the caller's thread.
        return store.loadPhoto(path)
    }

    fun importModelFromUri(uri: android.net.Uri) {
        viewModelScope.launch {
            // The processing flag and the status text are set before the copy begins, so the UI
            // shows progress for the whole IO step.
            _uiState.update { it.copy(isProcessingModel = true, inferenceState = "準備中...", errorMessage = null) }
            
            val result = withContext(Dispatchers.IO) {
                copyModelFile(uri)
            }
            
            result.onSuccess { copiedPath ->
                // Update settings and load local model
                updateSettings(_uiState.value.settings.copy(localModelPath = copiedPath))
                loadLocalModel(copiedPath)
            }
            
            result.onFailure { e ->
                _uiState.update { 
                    // On failure the processing flag is cleared and inferenceState goes back to
                    // its not-ready label, and the exception message is shown in the error.
                    it.copy(
                        isProcessingModel = false, 
                        inferenceState = "未就緒", 
                        errorMessage = "模型匯入失敗：${e.message}"
                    )
                }
            }
        }
    }

}
