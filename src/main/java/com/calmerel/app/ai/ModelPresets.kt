/*
 * Built-in model download presets shown as chips in the model downloader. Each preset names its
 * download URL, the file name it is stored under and the repository page the user can open to
 * accept the licence; the URLs are only data for the user to pick.
 */
package com.calmerel.app.ai

data class ModelPreset(
    val id: String,
    val labelZh: String,
    val labelEn: String,
    val downloadUrl: String,
    val fileName: String,
    val repoUrl: String,
)

object ModelPresets {
    val all: List<ModelPreset> = listOf(
        ModelPreset(
            id = "gemma3n_e2b",
            labelZh = "Gemma 3n E2B（較快）",
            labelEn = "Gemma 3n E2B (faster)",
            downloadUrl = "https://huggingface.co/google/gemma-3n-E2B-it-litert-preview/resolve/main/gemma-3n-E2B-it-int4.task",
            fileName = "gemma-3n-E2B-it-int4.task",
            repoUrl = "https://huggingface.co/google/gemma-3n-E2B-it-litert-preview",
        ),
        ModelPreset(
            id = "gemma3n_e4b",
            labelZh = "Gemma 3n E4B（較準）",
            labelEn = "Gemma 3n E4B (more accurate)",
            downloadUrl = "https://huggingface.co/google/gemma-3n-E4B-it-litert-preview/resolve/main/gemma-3n-E4B-it-int4.task",
            fileName = "gemma-3n-E4B-it-int4.task",
            repoUrl = "https://huggingface.co/google/gemma-3n-E4B-it-litert-preview",
        ),
    )
}
