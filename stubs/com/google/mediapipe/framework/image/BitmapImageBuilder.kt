/*
 * Stand-in for MediaPipe's BitmapImageBuilder and MPImage: the image only wraps the bitmap.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
