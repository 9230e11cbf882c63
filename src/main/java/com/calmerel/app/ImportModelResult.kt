/*
 * Copies a user-picked model file into the store's models directory and returns the outcome as a
 * Result, so any exception becomes a failure.
 */
package com.calmerel.app

import android.content.ContentResolver
import android.net.Uri
import java.io.File

/**
 * 從 Uri 串流拷貝模型檔至模型目錄，成功時回傳目的檔的絕對路徑。
 * 無法取得檔名時使用預設名稱。
 */
internal class ImportModelResult(private val viewModel: CalmeRelViewModel, private val uri: Uri) {
    fun load(): Result<String> = runCatching {
        val cr: ContentResolver = viewModel.application.contentResolver
        // Only the last path segment is kept, and blank, "." or ".." are rejected. For example,
        // "a/b.task" becomes "b.task".
        val name = viewModel.resolveDisplayName(uri)
            ?.let { File(it).name }
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
            ?: "gemma_vision.task"
        val destFile = File(viewModel.store.getModelsDir(), name)
        // An existing file with the same name is overwritten.
        cr.openInputStream(uri).use { input ->
            if (input == null) throw IllegalStateException("無法讀取所選模型檔案")
            destFile.outputStream().use { out ->
                input.copyTo(out, bufferSize = 256 * 1024)
            }
        }
        destFile.absolutePath
    }
}
