/*
 * Gets a local AI model file onto the device and hands it to loadLocalModel. It either downloads
 * the file into the store's preferred download directory or finds a file that is already there,
 * then saves the path in settings. downloadModelFromDemoServer turns a LAN address into a model
 * URL and passes it to downloadModel. Both scan methods refresh the storage-permission flag before
 * they search. Every method reads and updates the shared _uiState, whose isDownloadingModel,
 * isLoadingModel and isModelLoaded flags block overlapping work. User-facing text is passed to msg
 * as a pair of Chinese and English strings.
 */
package com.calmerel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.ai.ModelDownloader
import com.calmerel.app.data.LocalStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Single source of UI state; every change goes through update with copy, so fields not named
     * in a copy are left as they were.
     */
    private val _uiState = MutableStateFlow(CalmeRelUiState())
    private val store = LocalStore(application)
    private val modelDownloader = ModelDownloader(application)
    /**
     * Holds the running download coroutine so that a new download or cancelModelDownload can
     * cancel it; it is null when no download has been started or after a cancel.
     */
    private var downloadJob: Job? = null

    fun downloadModel(url: String, fileName: String, hfToken: String) {
        // Returns silently while a download is running, so a second request cannot start a second
        // job.
        if (_uiState.value.isDownloadingModel) return
        val cleanedUrl = url.trim()
        if (cleanedUrl.isEmpty()) {
            _uiState.update { it.copy(error = "請輸入有效的模型下載網址。") }
            return
        }
        // The trimmed token is saved to settings before the file name is checked, so it stays
        // saved even if the name is rejected below.
        updateSettings(_uiState.value.settings.copy(huggingFaceToken = hfToken.trim()))
        
        val safeFileName = fileName.trim().takeIf { it.isNotEmpty() } ?: "gemma-3n-E2B-it-int4.task"
        val destFile = File(store.preferredDownloadDir(), safeFileName)
        val downloadDirPath = File(store.preferredDownloadDir(), ".").canonicalPath
        // The name is resolved inside the download directory and must still lie within it. For
        // example, "../x.task" resolves outside the directory and is rejected. A bare "." resolves
        // to the directory itself, lacks the trailing separator and is also rejected.
        if (!destFile.canonicalPath.startsWith(downloadDirPath + File.separator)) {
            _uiState.update {
                it.copy(error = msg("請輸入有效的模型檔案名稱。", "Please enter a valid model file name."))
            }
            return
        }
        
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isDownloadingModel = true,
                    downloadProgress = 0f,
                    status = msg("連線中，準備下載本地 AI...", "Connecting to download Local AI..."),
                    modelLoadError = null,
                    error = null
                )
            }
            val result = modelDownloader.download(cleanedUrl, destFile, hfToken) { downloaded, total ->
                val downloadedMb = downloaded.toDouble() / 1048576.0
                val progress = if (total > 0L) {
                    (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                } else {
                    // A total of zero or less means the size is unknown. Progress then stays at 0
                    // and the status shows only the bytes received.
                    0f
                }
                val statusText = if (total > 0L) {
                    msg(
                        "下載本地 AI：${"%.1f".format(downloadedMb)} / ${"%.1f".format(total.toDouble() / 1048576.0)} MB（${(progress * 100).toInt()}%）",
                        "Downloading Local AI: ${"%.1f".format(downloadedMb)} / ${"%.1f".format(total.toDouble() / 1048576.0)} MB (${(progress * 100).toInt()}%)"
                    )
                } else {
                    msg(
                        "下載本地 AI：已接收 ${"%.1f".format(downloadedMb)} MB...",
                        "Downloading Local AI: ${"%.1f".format(downloadedMb)} MB..."
                    )
                }
                _uiState.update {
                    it.copy(
                        downloadProgress = progress,
                        status = statusText
                    )
                }
            }
            
            result.onSuccess { downloaded ->
                _uiState.update {
                    it.copy(
                        isDownloadingModel = false,
                        downloadProgress = 1f,
                        status = msg("下載完成，正在啟動本地 AI...", "Download complete, starting Local AI...")
                    )
                }
                // The path is saved to settings before loading, so the settings record it even if
                // loading then fails.
                updateSettings(_uiState.value.settings.copy(localModelPath = downloaded.absolutePath))
                loadLocalModel(downloaded.absolutePath)
            }
            
            // The coroutine CancellationException is the java.util.concurrent class, so a
            // cancelled download is reported as cancelled and no error is shown.
            result.onFailure { throwable ->
                val isCancelled = throwable is CancellationException
                _uiState.update {
                    it.copy(
                        isDownloadingModel = false,
                        downloadProgress = 0f,
                        status = if (isCancelled) msg("已取消下載", "Download cancelled") else msg("下載失敗", "Download failed"),
                        error = if (isCancelled) null else throwable.message ?: msg("本地 AI 下載失敗", "Local AI download failed")
                    )
                }
            }
        }
    }

    fun downloadModelFromDemoServer(serverInput: String) {
        val cleanedInput = serverInput.trim()
        if (cleanedInput.isEmpty()) {
            _uiState.update {
                it.copy(
                    error = msg(
                        "請輸入現場電腦分享位址（例如 http://192.168.137.1:8088）。",
                        "Please enter the Demo PC Server address (e.g. http://192.168.137.1:8088)."
                    )
                )
            }
            return
        }
        
        val normalizedWithScheme = if (cleanedInput.startsWith("http://", ignoreCase = true) || cleanedInput.startsWith("https://", ignoreCase = true)) {
            cleanedInput
        } else {
            "http://$cleanedInput"
        }
        
        // Input ending in .task is the model URL itself; otherwise it is the server base URL.
        val (baseUrl, modelUrl) = if (normalizedWithScheme.endsWith(".task", ignoreCase = true)) {
            normalizedWithScheme.substringBeforeLast('/') to normalizedWithScheme
        } else {
            val base = normalizedWithScheme.trimEnd('/')
            base to "$base/model.task"
        }
        updateSettings(_uiState.value.settings.copy(lanFileBaseUrl = baseUrl))
        // Passes an empty token, which downloadModel saves to settings in place of any stored
        // Hugging Face token.
        downloadModel(modelUrl, "gemma-3n-E2B-it-int4.task", "")
    }

    fun refreshStorageAccessAndAutoScanModel() {
        val granted = store.hasAllFilesAccess()
        _uiState.update { it.copy(isAllFilesAccessGranted = granted) }
        val state = _uiState.value
        // Auto-scan does nothing while a model is loaded, loading or downloading, so it never
        // replaces a model in use.
        if (state.isModelLoaded || state.isLoadingModel || state.isDownloadingModel) {
            return
        }
        val discovered = store.findAvailableModelPath()
        // Finding nothing is silent here, unlike scanAndLoadPreloadedModel, which shows an error.
        if (discovered.isNullOrBlank()) return
        updateSettings(state.settings.copy(localModelPath = discovered))
        loadLocalModel(discovered)
    }

    /**
     * Resets the state at once instead of waiting for the job to finish. The job's own failure
     * handler may later write the same cancelled status.
     */
    fun cancelModelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        _uiState.update {
            it.copy(
                isDownloadingModel = false,
                downloadProgress = 0f,
                status = msg("已取消下載", "Download cancelled")
            )
        }
    }

    fun scanAndLoadPreloadedModel() {
        val granted = store.hasAllFilesAccess()
        _uiState.update { it.copy(isAllFilesAccessGranted = granted) }
        val preloadedModelPath = store.findAvailableModelPath()
        if (preloadedModelPath != null) {
            updateSettings(_uiState.value.settings.copy(localModelPath = preloadedModelPath))
            loadLocalModel(preloadedModelPath)
        } else {
            _uiState.update {
                it.copy(
                    error = if (granted)
                        msg(
                            "在 Download/Calmerel/ 及 App 資料夾找不到 .task 檔案，請先放入檔案或使用「一鍵從現場電腦安裝本地 AI」。",
                            "No .task model found in Download/Calmerel/ or app folder. Place the file there or tap 1-Tap Fast Local AI Install."
                        )
                    else
                        msg(
                            "尚未允許讀取手機下載資料夾，請先按「允許讀取 Download/Calmerel/」授權。",
                            "Storage access not granted yet. Tap Allow Download/Calmerel/ first."
                        )
                )
            }
        }
    }

}
