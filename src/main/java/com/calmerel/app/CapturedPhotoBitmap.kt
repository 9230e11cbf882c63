/*
 * Decodes an image Uri into a Bitmap through the app's content resolver.
 */
package com.calmerel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * 從 Uri 解碼所選的照片。
 */
internal class CapturedPhotoBitmap(private val viewModel: CalmeRelViewModel, private val uri: Uri) {
    /** 解碼 Uri 指向的圖片；無法開啟或解碼時回 null。 */
    fun decode(): Bitmap? = runCatching {
        // The stream is closed after decoding, even if decoding throws.
        viewModel.application.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
