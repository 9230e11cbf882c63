/*
 * Downloads a model file over HTTP with OkHttp. The body is streamed into a temporary file beside
 * the destination, progress is reported as bytes so far and Content-Length (-1 when unknown), and
 * the temporary file is renamed onto the destination once complete. Every failure, including a
 * non-2xx reply and a cancelled job (as a CancellationException), comes back as a failed Result.
 */
package com.calmerel.app.ai

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ModelDownloader(context: Context) {
    private val client = OkHttpClient()

    /**
     * The Authorization header is sent only when hfToken is not blank. onProgress runs on the IO
     * thread after each chunk written.
     */
    suspend fun download(
        url: String,
        destFile: File,
        hfToken: String,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<File> = runCatching {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .apply { if (hfToken.isNotBlank()) header("Authorization", "Bearer $hfToken") }
                .get()
                .build()
            val tmpFile = File(destFile.parentFile, "${destFile.name}.part")
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("下載失敗 HTTP ${response.code}")
                val body = response.body ?: throw IOException("下載內容為空")
                val total = body.contentLength()
                var downloaded = 0L
                body.byteStream().use { input ->
                    tmpFile.outputStream().use { out ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            // A cancelled job stops the copy here with a CancellationException.
                            ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            downloaded += n
                            onProgress(downloaded, total)
                        }
                    }
                }
            }
            if (!tmpFile.renameTo(destFile)) throw IOException("無法儲存模型檔：${destFile.absolutePath}")
            destFile
        }
    }
}
