/*
 * Holds the plate-analysis screen state in one StateFlow and drives an on-device food analyzer
 * from it. Each change replaces the state with a copy rather than mutating it. The local model has
 * to be loaded first. Analysis then picks a frame, streams partial text into the state and opens
 * the review overlay with the detected items. If the model is not loaded, or analysis fails, a
 * fallback item list is shown instead. The user can then swap the food of any pending item.
 */
package com.calmerel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.ai.OnDeviceFoodAnalyzer
import com.calmerel.app.data.FoodItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The same repository instance is handed to the analyzer, so both read one nutrition data
     * source.
     */
    private val repository = NutritionRepository(application)
    private val analyzer = OnDeviceFoodAnalyzer(application, repository)
    private val _uiState = MutableStateFlow(CalmeRelUiState())

    /**
     * The path defaults to the one saved in settings. A blank path only sets an error message and
     * never touches the analyzer.
     */
    fun loadLocalModel(path: String = _uiState.value.settings.modelPath) {
        if (path.isBlank()) {
            _uiState.update {
                it.copy(
                    analysisErrorText = "請先選擇本地 AI 檔案（.task）。"
                )
            }
            return
        }

        // Loading runs in viewModelScope, so it is cancelled with the ViewModel and stays off the
        // caller's stack.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "準備中...",
                    analysisErrorText = null
                )
            }
            // The GPU preference is read from the current settings at load time, so changing it
            // later needs another call here to take effect.
            val result = analyzer.loadModel(path, _uiState.value.settings.preferGpu)
            // A success result also copies the analyzer's technical detail label, which is only
            // known after loading.
            if (result.isSuccess) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isReady = true,
                        statusMessage = "已就緒",
                        technicalDetailLabel = analyzer.technicalDetailLabel,
                        infoMessage = "本地 AI 已就緒！"
                    )
                }
            }
            // On failure the state is marked not ready, so a model that loaded earlier is no
            // longer reported as ready. A null exception message falls back to a generic text.
            result.exceptionOrNull()?.let { error ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isReady = false,
                        statusMessage = "未就緒",
                        technicalDetailLabel = "載入失敗",
                        analysisErrorText = error.message ?: "無法載入模型"
                    )
                }
            }
        }
    }

    fun analyzeCurrentPlate() {
        val current = _uiState.value
        // A second call while an analysis is running is ignored.
        if (current.isAnalyzing) return

        // Prefer the live frame while preview runs, otherwise the captured photo.
        val frame = if (current.isLivePreviewOn && current.livePreviewFrame != null) {
            current.livePreviewFrame
        } else {
            current.pendingPhoto ?: current.livePreviewFrame
        }

        // The preview is stopped even when no frame turns out to be available.
        stopLivePreview()

        if (frame == null) {
            _uiState.update {
                it.copy(
                    analysisErrorText = msg(
                        "請先開啟即時預覽、拍攝餐盤相片或由 ESP32-CAM 接收相片。",
                        "Please start Live Preview, take a photo, or capture from ESP32-CAM first."
                    )
                )
            }
            return
        }

        // The chosen frame is stored as the pending photo, so a live frame survives after the
        // preview stops.
        _uiState.update {
            it.copy(
                pendingPhoto = frame
            )
        }

        // This snapshot is taken after pendingPhoto is set. The weights, profile and settings used
        // below come from it rather than from later state.
        val state = _uiState.value

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isAnalyzing = true,
                    analysisPartialText = "",
                    infoMessage = if (analyzer.isLoaded) "本地 AI 正在辨識餐盤食物..." else null,
                    analysisErrorText = null
                )
            }

            // Without a loaded model, the fallback preview is built from the pending weights and
            // shown for manual editing. The analyzer is never called.
            if (!analyzer.isLoaded) {
                val fallback = analyzer.createFallbackPreview(state.pendingWeights)
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        activeOverlay = ActiveOverlay.REVIEW,
                        pendingItems = fallback.items,
                        aiSummaryZh = fallback.aiSummaryZh,
                        pendingRecognizerName = fallback.recognizerName,
                        infoMessage = "尚未載入本地模型，已帶入預設結果供你修改測試。"
                    )
                }
                return@launch
            }

            // Each streamed partial replaces analysisPartialText, which was cleared to an empty
            // string just before.
            val result = analyzer.analyzePlate(
                bitmap = frame,
                pendingWeights = state.pendingWeights,
                profile = state.profile,
                useFixedRoiCrop = state.settings.useFixedRoiCrop,
                roiConfig = state.settings.roiConfig,
                cameraViewConfig = state.settings.cameraView,
                onStream = { partial ->
                    _uiState.update {
                        it.copy(
                            analysisPartialText = partial
                        )
                    }
                }
            )

            result.onSuccess { analysis ->
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        activeOverlay = ActiveOverlay.REVIEW,
                        pendingItems = analysis.items,
                        aiSummaryZh = analysis.aiSummaryZh,
                        pendingRecognizerName = analysis.recognizerName,
                        infoMessage = "本地 AI 辨識完成，請逐格確認菜式。"
                    )
                }
            }

            // A failure still opens the review overlay, with the fallback list and the error
            // message in the state, so the user is never left without items to edit.
            result.onFailure { error ->
                val fallback = analyzer.createFallbackPreview(state.pendingWeights)
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        activeOverlay = ActiveOverlay.REVIEW,
                        pendingItems = fallback.items,
                        aiSummaryZh = fallback.aiSummaryZh,
                        pendingRecognizerName = fallback.recognizerName,
                        analysisErrorText = "AI 辨識出現錯誤（${error.message}），已改用預設清單供手動修改。"
                    )
                }
            }
        }
    }

    /**
     * An index outside the list leaves the items unchanged, but the state is still rewritten with
     * a copied list.
     */
    fun replacePendingItemFood(index: Int, newFood: FoodItem) {
        _uiState.update { current ->
            val newItems = current.pendingItems.toMutableList()
            if (index in newItems.indices) {
                // A user-chosen food is marked as corrected with full confidence (1.0), replacing
                // whatever score the analyzer gave.
                newItems[index] = newItems[index].copy(
                    foodItem = newFood,
                    confidence = 1.0,
                    userCorrected = true
                )
            }
            current.copy(pendingItems = newItems)
        }
    }

}
