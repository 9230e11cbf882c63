/*
 * Stand-in for MediaPipe's LlmInference (com.google.mediapipe:tasks-genai is served by no registry
 * here). It runs no model: it keeps the text of the model file it was created from, and every
 * LlmInferenceSession opened on it streams that text back as its reply.
 */
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File

class LlmInference private constructor(internal val modelText: String) : AutoCloseable {
    enum class Backend { DEFAULT, CPU, GPU }

    class LlmInferenceOptions private constructor(internal val modelPath: String) {
        class Builder internal constructor() {
            private var modelPath = ""
            fun setModelPath(path: String): Builder = apply { modelPath = path }
            fun setMaxTokens(maxTokens: Int): Builder = this
            fun setMaxNumImages(maxNumImages: Int): Builder = this
            fun setPreferredBackend(backend: Backend): Builder = this
            fun build(): LlmInferenceOptions = LlmInferenceOptions(modelPath)
        }

        companion object {
            @JvmStatic fun builder(): Builder = Builder()
        }
    }

    override fun close() {}

    companion object {
        /** Reads the model file as text; a missing file throws, as a failed engine creation does. */
        @JvmStatic
        fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference =
            LlmInference(File(options.modelPath).readText().trim())
    }
}
