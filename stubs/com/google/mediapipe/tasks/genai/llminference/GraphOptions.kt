/*
 * Stand-in for MediaPipe's GraphOptions: the vision switch is accepted and has no effect.
 */
package com.google.mediapipe.tasks.genai.llminference

class GraphOptions private constructor() {
    class Builder internal constructor() {
        fun setEnableVisionModality(enableVisionModality: Boolean): Builder = this
        fun build(): GraphOptions = GraphOptions()
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
