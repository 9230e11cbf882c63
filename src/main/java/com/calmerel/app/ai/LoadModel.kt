/*
 * Loads a MediaPipe LLM model file into the given analyzer and returns the analyzer's status
 * label, with any failure wrapped in a Result. If an engine already exists for the same path, it
 * is reused. Otherwise the analyzer is closed and each backend candidate is tried in turn. The
 * first success writes the engine, the absolute path and a backend label onto the analyzer's
 * shared fields.
 */
package com.calmerel.app.ai

import com.google.mediapipe.tasks.genai.llminference.LlmInference
import java.io.File

internal suspend fun loadModel(
    analyzer: OnDeviceFoodAnalyzer,
    modelPath: String,
    preferGpu: Boolean,
): Result<String> {
    return runCatching {
        val modelFile = File(modelPath)
        // A missing or empty file fails the Result here, before the analyzer is closed.
        require(modelFile.exists() && modelFile.length() > 0L) { "找不到模型檔案：$modelPath" }
        if (analyzer.llmInference != null && analyzer.loadedModelPath == modelPath) {
            return@runCatching analyzer.statusLabel
        }

        analyzer.close()
        // With preferGpu, GPU is tried first and CPU is the fallback; otherwise only CPU is tried.
        val backendCandidates = if (preferGpu) {
            listOf(LlmInference.Backend.GPU, LlmInference.Backend.CPU)
        } else {
            listOf(LlmInference.Backend.CPU)
        }

        // Try each backend in order; the first one that loads wins.
        var lastError: Throwable? = null
        backendCandidates.forEach { backend ->
            try {
                val options = LlmInference.LlmInferenceOptions.builder()
                    .setModelPath(modelFile.absolutePath)
                    .setMaxTokens(2048)
                    .setMaxNumImages(1)
                    .setPreferredBackend(backend)
                    .build()
                analyzer.llmInference = LlmInference.createFromOptions(analyzer.context, options)
                analyzer.loadedModelPath = modelFile.absolutePath
                analyzer.activeBackendLabel = if (backend == LlmInference.Backend.GPU) "GPU" else "CPU"
                return@runCatching analyzer.statusLabel
            } catch (e: Throwable) {
                lastError = e
                // Clears any engine left from the failed attempt so the analyzer holds null before
                // the next backend is tried.
                analyzer.llmInference?.close()
                analyzer.llmInference = null
            }
        }

        // Reached only when every candidate threw; the last error becomes the cause.
        throw IllegalStateException("本地 AI 模型載入失敗：${lastError?.message}", lastError)
    }
}
