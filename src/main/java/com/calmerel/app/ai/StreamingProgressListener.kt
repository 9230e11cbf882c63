/*
 * Appends each streamed chunk to a shared buffer and reports the whole text so far. When done is
 * signalled, it resumes the waiting coroutine with the full text.
 */
package com.calmerel.app.ai

import com.google.mediapipe.tasks.genai.llminference.ProgressListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class StreamingProgressListener(
    private val buffer: StringBuilder,
    private val onStreamProgress: (String) -> Unit,
    private val cont: CancellableContinuation<String>,
) : ProgressListener<String> {
    override fun run(partialResult: String?, done: Boolean) {
        if (partialResult != null) {
            buffer.append(partialResult)
            onStreamProgress(buffer.toString())
        }
        // Skips resuming a continuation that is already cancelled or resumed.
        if (done && cont.isActive) {
            cont.resume(buffer.toString())
        }
    }
}
