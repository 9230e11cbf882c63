// Capture jobs from the real MainActivity: tabs and meal-type picker, phone camera, gallery, live preview,
// snapshot and remote capture against the ESP32 plate stand-in, manual weights and bowl tare.
package com.calmerel.app.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.calmerel.app.AppDriver
import com.calmerel.app.AppTab
import com.calmerel.app.plateSettings
import com.calmerel.app.startPlate
import com.calmerel.app.testJpeg
import com.calmerel.app.ActiveOverlay
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.MealType
import com.calmerel.stubs.Esp32PlateStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric's native graphics mode gives Bitmaps real pixel storage, so decoded photos have
 * genuine widths to assert on. Every test logs in through AppDriver. Tests that need a plate start
 * one through appWithPlate.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureJobsTest {
    /**
     * This stays null in tests that start no plate, and stopPlate then does nothing.
     */
    private var plate: Esp32PlateStandIn? = null

    /**
     * Runs after every test, passed or failed, so a plate server started by appWithPlate does not
     * outlive its test.
     */
    @After fun stopPlate() { plate?.stop() }

    /** Starts the plate stand-in with raw readings [grams] and logs in with the app pointed at it. */
    private fun appWithPlate(vararg grams: Double): AppDriver {
        val p = startPlate(*grams).also { plate = it }
        return AppDriver(plateSettings(p)).apply { logInDemo() }
    }

    /**
     * Opening the capture tab raises the meal-type picker, and choosing a type both stores it and
     * closes the picker. Leaving for history must leave live preview off.
     */
    @Test
    fun tabsAndMealTypePicker() {
        val app = AppDriver().apply { logInDemo() }
        app.click("拍照辨識")
        assertEquals(AppTab.CAPTURE, app.state.currentTab)
        assertTrue(app.state.showMealTypePicker)
        app.click(MealType.SNACK.labelZh)
        assertEquals(MealType.SNACK, app.state.selectedMealType)
        assertFalse(app.state.showMealTypePicker)
        app.click("餐膳紀錄")
        assertEquals(AppTab.HISTORY, app.state.currentTab)
        assertFalse(app.state.isLivePreviewOn)
        app.click("首頁")
        assertEquals(AppTab.HOME, app.state.currentTab)
    }

    @Test
    fun phoneCameraPhotoBecomesPendingPhoto() {
        val app = AppDriver().apply { logInDemo() }
        // The camera permission is granted before the tap. The test then expects the IMAGE_CAPTURE
        // request to be the next activity started for result.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        // Opens the capture tab directly and clears the meal-type picker that opening it raises,
        // as tabsAndMealTypePicker shows.
        app.vm.openCaptureTab()
        app.vm.dismissMealTypePicker()
        app.click("手機相機")
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", request.intent.action)
        val shot = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        // The reply carries the thumbnail in the "data" extra, the way IMAGE_CAPTURE returns a
        // bitmap when no output URI is given.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
        app.idle()
        // The === operator checks identity, so the pending photo must be the very Bitmap the
        // result carried, not a copy.
        assertTrue(app.state.pendingPhoto === shot)
        assertFalse(app.state.isLivePreviewOn)
    }

    @Test
    fun galleryPictureIsDecoded() {
        val app = AppDriver().apply { logInDemo() }
        app.vm.openCaptureTab()
        app.vm.dismissMealTypePicker()
        app.click("相簿選圖")
        val request = shadowOf(app.activity).nextStartedActivityForResult
        val uri = Uri.parse("content://gallery/plate.jpg")
        // Registers the test JPEG as the content behind this URI, so the app's decode reads real
        // image bytes.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, testJpeg().inputStream())
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The test polls until a photo appears, rather than asserting straight after the result is
        // delivered.
        app.waitUntil { app.state.pendingPhoto != null }
        // 40 px is the width the test JPEG decodes to, the same width
        // remoteCapturePullsPhotoAndWeightsAndAnalyses checks for the plate photo.
        assertEquals(40, app.state.pendingPhoto!!.width)
    }

    @Test
    fun livePreviewShowsPlateFramesAndSnapshotFreezesOne() {
        val app = appWithPlate(150.0, 80.0, 200.0)
        app.click("拍照辨識")
        app.click(MealType.LUNCH.labelZh)
        assertTrue(app.state.isLivePreviewOn)
        // The first preview frame shows the preview loop has reached the plate, so the connection
        // flag is expected to be set by then.
        app.waitUntil { app.state.livePreviewFrame != null }
        assertTrue(app.state.esp32Connected)
        // Raw readings less the default bowl tare (46/46/120 g).
        assertEquals(listOf(104.0, 34.0, 80.0), app.state.pendingWeights.run { listOf(s1Grams, s2Grams, s3Grams) })
        // Freezing stops the preview and keeps the frame on screen as the pending photo, checked
        // by identity below.
        app.click("定格畫面")
        assertFalse(app.state.isLivePreviewOn)
        assertTrue(app.state.pendingPhoto === app.state.livePreviewFrame)
    }

    @Test
    fun remoteCapturePullsPhotoAndWeightsAndAnalyses() {
        // After the default tare of 46/46/120 g, these readings give 250 - 46 = 204, 46 - 46 = 0
        // and 300 - 120 = 180.
        val app = appWithPlate(250.0, 46.0, 300.0)
        app.vm.openCaptureTab()
        app.vm.dismissMealTypePicker()
        app.click("餐盤拍照")
        app.waitUntil { app.state.overlay == ActiveOverlay.REVIEW }
        assertEquals(1L, app.state.lastEsp32EventId)
        assertEquals(listOf(204.0, 0.0, 180.0), app.state.pendingWeights.run { listOf(s1Grams, s2Grams, s3Grams) })
        assertEquals(40, app.state.pendingPhoto!!.width)
        // No model is loaded, so the editable defaults come in: rice on S1, greens on S3, S2 too light.
        assertEquals(listOf("staple" to "dish_white_rice", "vegetable" to "dish_garlic_choy"),
            app.state.pendingItems.map { it.zoneKey to it.food.id })
    }

    @Test
    fun manualWeightsAndBowlTare() {
        val app = AppDriver().apply { logInDemo() }
        app.vm.openCaptureTab()
        app.vm.dismissMealTypePicker()
        app.type("g", "60", nth = 0)     // S3, the left cell
        app.type("g", "-5", nth = 1)     // S2
        app.type("g", "2500", nth = 2)   // S1
        app.click("套用手動重量")
        // The cells fill S3, S2 and S1 from left to right. Out-of-range entries come back clamped:
        // 2500 becomes 2000 on S1, and -5 becomes 0 on S2.
        assertEquals(listOf(2000.0, 0.0, 60.0), app.state.pendingWeights.run { listOf(s1Grams, s2Grams, s3Grams) })
        // Typed weights are marked as not coming from the sensor, unlike plate readings.
        assertFalse(app.state.pendingWeights.fromSensor)
        // setBowlTare is expected to persist at once, because a new LocalStore reads the values
        // back from storage.
        app.vm.setBowlTare(50.0, 50.0, 90.0)
        val saved = LocalStore(app.app).loadSettings()
        assertEquals(listOf(50.0, 50.0, 90.0), listOf(saved.bowlTareS1, saved.bowlTareS2, saved.bowlTareS3))
        // A status banner is expected to report the tare change.
        assertNotNull(app.state.statusBanner)
    }
}
