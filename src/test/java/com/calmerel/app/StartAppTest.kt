/*
 * The README's start command: builds MainActivity under Robolectric, lets it compose, checks that
 * the first screen is the log-in screen and writes a picture of it to target/calmerel-start.png.
 */
package com.calmerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun startsOnTheLogInScreen() {
        val driver = AppDriver()
        assertTrue(driver.texts(), driver.state.currentUser == null && driver.texts().contains("登入"))
        val view = driver.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(File("target").apply { mkdirs() }, "calmerel-start.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
