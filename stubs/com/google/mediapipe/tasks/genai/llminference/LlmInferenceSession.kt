/*
 * Stand-in for MediaPipe's LlmInferenceSession. Images and query chunks are accepted and ignored;
 * generateResponseAsync streams the model file's text, in a few chunks on a background thread,
 * through the ProgressListener and then signals done.
 */
package com.google.mediapipe.tasks.genai.llminference

import com.google.mediapipe.framework.image.MPImage

class LlmInferenceSession private constructor(private val inference: LlmInference) : AutoCloseable {

    class LlmInferenceSessionOptions private constructor() {
        class Builder internal constructor() {
            fun setTopK(topK: Int): Builder = this
            fun setTemperature(temperature: Float): Builder = this
            fun setGraphOptions(graphOptions: GraphOptions): Builder = this
            fun build(): LlmInferenceSessionOptions = LlmInferenceSessionOptions()
        }

        companion object {
            @JvmStatic fun builder(): Builder = Builder()
        }
    }

    fun addImage(image: MPImage) {}

    fun addQueryChunk(inputText: String) {}

    fun generateResponseAsync(progressListener: ProgressListener<String>) {
        val text = inference.modelText
        val chunkSize = maxOf(1, (text.length + 3) / 4)
        Thread {
            text.chunked(chunkSize).forEach { progressListener.run(it, false) }
            progressListener.run("", true)
        }.start()
    }

    override fun close() {}

    companion object {
        @JvmStatic
        fun createFromOptions(llmInference: LlmInference, options: LlmInferenceSessionOptions): LlmInferenceSession =
            LlmInferenceSession(llmInference)
    }
}
