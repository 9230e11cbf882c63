/*
 * Stand-in for MediaPipe's ProgressListener: receives each partial result, then done = true.
 */
package com.google.mediapipe.tasks.genai.llminference

fun interface ProgressListener<T> {
    fun run(partialResult: T?, done: Boolean)
}
