package com.calmerel.app

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.hardware.Esp32PlateClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the camera-plate UI state and runs the live-preview loop against the ESP32 client;
 * previewJob and the isLivePreviewOn flag together decide whether that loop keeps running.
 */
class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {

    private val esp32Client = Esp32PlateClient()
    /**
     * Handle to the running preview loop, so it can be cancelled on stop or before a restart.
     */
    private var previewJob: Job? = null

    private val _uiState = MutableStateFlow(CalmeRelUiState())

    /**
     * 啟動串流預覽 (Live Preview MJPEG)
     */
    fun startLivePreview() {
        // Guards against a second call starting a parallel preview loop while one is already on.
        if (_uiState.value.isLivePreviewOn) return
        
        previewJob?.cancel()
        _uiState.update { it.copy(
            pendingPhoto = null,
            isLivePreviewOn = true,
            esp32FrameCaptureErrorMessage = null // 清空舊的即時預覽錯誤
        )}

        // 立即抓取一次重量讀數
        viewModelScope.launch {
            // Settings are read when this coroutine runs; a blank base URL skips the weight read,
            // but the preview loop still starts.
            val cfg = _uiState.value.settings
            if (cfg.esp32BaseUrl.isNotBlank()) {
                esp32Client.fetchLatest(cfg.esp32BaseUrl).onSuccess { latest ->
                    val nw = latest.toNetPlateWeights(cfg.bowlTareS1, cfg.bowlTareS2, cfg.bowlTareS3)
                    // The fetch is asynchronous, so the state is re-checked inside the update,
                    // after the result arrives.
                    _uiState.update { state ->
                        if (state.isLivePreviewOn && !state.isAnalyzing) {
                            state.copy(
                                latestNetWeights = nw,
                                isEsp32Connected = true,
                                latestRawWeights = latest.toPlateWeights()
                            )
                        } else {
                            state // 辨識中或預覽已關閉時不覆蓋
                        }
                    }
                }
            }
        }

        previewJob = viewModelScope.launch {
            // Starts on the MJPEG stream; once it is cleared, the loop stays on single-frame
            // polling until preview is restarted.
            var useMjpegStream = true
            // Counts consecutive single-frame failures; any received frame resets it to 0.
            var failCount = 0

            // Ends either through job cancellation or when another call clears isLivePreviewOn.
            while (isActive && _uiState.value.isLivePreviewOn) {
                // 辨識進行中時暫停更新預覽畫面
                if (_uiState.value.isAnalyzing) {
                    delay(300)
                    continue
                }

                val cfg = _uiState.value.settings
                val baseUrl = cfg.esp32BaseUrl
                
                // Set from inside onFrame, so it is true only if the stream delivered at least one
                // frame before returning.
                var streamSuccess = false
                if (useMjpegStream) {
                    val mjRes = esp32Client.streamPreviewFrames(
                        baseUrl = baseUrl,
                        onFrame = { bitmap ->
                            streamSuccess = true
                            failCount = 0
                            _uiState.update { it.copy(
                                livePreviewFrame = bitmap,
                                isEsp32Connected = true
                            )}
                        }
                    )

                    // The stream call can block for a long time, so the loop checks for stop or
                    // cancel before it does anything else.
                    if (!isActive || !_uiState.value.isLivePreviewOn) break
                    
                    // A stream that returns without a failure and without frames keeps MJPEG on
                    // but also runs one poll below in this pass.
                    if (streamSuccess) {
                        delay(150)
                        continue
                    } else if (mjRes.isFailure) {
                        useMjpegStream = false // 自動降級回退至單圖查詢
                    }
                }

                // 單圖輪詢迴退降級 (Fallback polling path)
                val frameResult = esp32Client.fetchPreviewFrame(baseUrl)
                frameResult.onSuccess { bitmap ->
                    failCount = 0
                    _uiState.update { it.copy(
                        livePreviewFrame = bitmap,
                        isEsp32Connected = true
                    )}
                }.onFailure { ex ->
                    failCount++
                    // 連續失敗 4 次時才顯示錯誤訊息
                    if (failCount == 4) {
                        // The message is set only when the count equals 4, not on every later
                        // failure; for example, failures 5 and 6 leave it as it is.
                        _uiState.update { it.copy(
                            esp32FrameCaptureErrorMessage = "無法取得 ESP32-CAM 即時預覽（" + ex.message +
                                "），請確認已燒錄最新版韌體並連上 ESP32-CAM-Photo。"
                        )}
                    }
                    // After a failure the pause is 250 plus 50, so 300 ms in total before the next
                    // try.
                    delay(250)
                }
                
                delay(50)
            }
        }
    }

    /**
     * 停止即時預覽
     */
    fun stopLivePreview() {
        previewJob?.cancel()
        previewJob = null
        
        // 保留停留畫面的最後一幀
        val lastFrame = _uiState.value.livePreviewFrame
        _uiState.update { 
            it.copy(
                isLivePreviewOn = false,
                pendingPhoto = if (it.pendingPhoto == null) lastFrame else it.pendingPhoto
            )
        }
    }

    /**
     * 定格目前預覽畫面為圖片 (Snapshot)
     */
    fun captureCurrentPreviewSnapshot() {
        val frame = _uiState.value.livePreviewFrame
        if (frame != null) {
            // Stopping first ends the loop, so no later frame can replace the snapshot; the update
            // below then overwrites pendingPhoto and adds the message.
            stopLivePreview()
            _uiState.update { 
                it.copy(
                    pendingPhoto = frame,
                    esp32CaptureMessage = "已定格目前預覽畫面，可按「開始本地 AI 逐格裁切辨識」。"
                )
            }
        } else {
            // With no frame to freeze, the call goes to triggerEsp32CaptureNow instead.
            triggerEsp32CaptureNow()
        }
    }
}
