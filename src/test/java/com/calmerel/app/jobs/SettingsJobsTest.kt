// Settings jobs from the real MainActivity: restrictions, camera view and zones, scale calibration
// against the plate stand-in, and the model jobs (download from a loopback demo server, cancel, import).
package com.calmerel.app.jobs

import android.net.Uri
import com.calmerel.app.AppDriver
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.PlateRoiConfig
import com.calmerel.app.plateSettings
import com.calmerel.app.startPlate
import com.calmerel.stubs.Esp32PlateStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test logs in through AppDriver. The stop hook releases the latch, then shuts down any plate
 * or demo server the test started.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The model bytes: a reply naming the steamed fish dish, padded to 1,200,000 characters.
     * demoServer serves them, and the import test reads them from a document.
     */
    private val model = "{\"name_zh\":\"魚\",\"matched_catalog_id\":\"dish_steamed_fish\"}".padEnd(1_200_000).toByteArray()
    /**
     * Kept closed so /slow.task blocks. Counting down an already open latch does nothing, so both
     * the test and stop may release it.
     */
    private val release = CountDownLatch(1)
    private var plate: Esp32PlateStandIn? = null
    private var server: HttpServer? = null

    /**
     * Releasing the latch first lets a blocked /slow.task handler finish before the server stops
     * with no delay.
     */
    @After fun stop() {
        release.countDown()
        plate?.stop()
        server?.stop(0)
    }

    /** A demo PC serving [model] at /model.task; /slow.task waits until the test ends. */
    private fun demoServer(): String {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the system
        // default.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { server = it }
        s.createContext("/") { ex ->
            if (ex.requestURI.path == "/slow.task") release.await()
            ex.sendResponseHeaders(200, model.size.toLong())
            ex.responseBody.use { it.write(model) }
        }
        s.start()
        // The base URL carries the bound port. One test types it without the scheme.
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun settingsTab() = AppDriver().apply { logInDemo(); click("健康與設定") }

    @Test
    fun restrictionsAreAddedAndRemoved() {
        val app = settingsTab()
        // The demo profile may already hold restrictions, so the checks compare against this
        // starting count.
        val before = app.state.profile.restrictions.size
        app.type("食物名稱", "芒果")
        app.click("新增忌口")
        assertEquals("芒果", app.state.profile.restrictions.last().name)
        assertEquals(before + 1, LocalStore(app.app).loadProfile("demo_chan").restrictions.size)
        // Index before is the restriction just added, since it was appended last.
        app.vm.removeRestriction(before)
        assertEquals(before, LocalStore(app.app).loadProfile("demo_chan").restrictions.size)
    }

    @Test
    fun cameraViewZoomAndZones() {
        val app = settingsTab()
        app.click("90°")
        app.click("放大")
        assertEquals(1.5f, app.state.settings.cameraView.zoom)
        assertEquals(90, app.state.settings.cameraView.rotationDeg)
        // Saves default zones with the current camera view before the zone reset below.
        app.vm.updateRoiAndCamera(PlateRoiConfig(), app.state.settings.cameraView)
        app.click("重設餐格框位")
        assertEquals(PlateRoiConfig.LEFT_ONE_RIGHT_TWO, app.state.settings.roiConfig)
        // A zone reset keeps the rotation and, as updateRoiAndCamera says, puts the zoom back to 1.
        assertEquals(90, app.state.settings.cameraView.rotationDeg)
        // The string match depends on the file's formatting, with a space after the colon.
        assertTrue(File(app.app.filesDir, "settings.json").readText().contains("\"rotationDeg\": 90"))
    }

    @Test
    fun scaleCalibrationIsAcknowledgedByThePlate() {
        val p = startPlate(0.0, 0.0, 0.0).also { plate = it }
        val app = AppDriver(plateSettings(p)).apply { logInDemo() }
        // The acknowledgement arrives on a later /latest poll, so the test waits for the
        // calibrating flag to clear.
        app.vm.sendRemoteScaleCalibration("t")
        app.waitUntil { !app.state.isCalibratingScale }
        // The feedback text is the assertion message, so a reported error shows what the plate
        // said.
        assertFalse(app.state.calibrationFeedback, app.state.calibrationFeedbackIsError)
        app.vm.sendRemoteScaleCalibration("c", 1, 0.0)
        // Checked straight after the call, without the wait used for the tare.
        assertTrue(app.state.calibrationFeedbackIsError)
    }

    @Test
    fun modelDownloadFromDemoServerLoadsIt() {
        val app = settingsTab()
        val base = demoServer()
        app.click("開發者選項")
        app.type("示範伺服器", base.removePrefix("http://"))
        app.click("從示範電腦下載")
        app.waitUntil { app.state.isModelLoaded }
        assertEquals(base, app.state.settings.demoServerUrl)
        // The stored model file must hold exactly the number of bytes served.
        assertEquals(model.size.toLong(), File(app.state.settings.modelPath).length())
    }

    @Test
    fun modelDownloadCanBeCancelled() {
        val app = AppDriver().apply { logInDemo() }
        // The server holds this request on the latch, so the download is still running when it is
        // cancelled.
        app.vm.downloadModel(demoServer() + "/slow.task", "slow.task", "")
        assertTrue(app.state.isDownloadingModel)
        app.vm.cancelModelDownload()
        // Releasing after the cancel lets the server answer. The cancelled download must then
        // ignore the bytes.
        release.countDown()
        app.waitUntil { !app.state.isDownloadingModel }
        // Gives any late completion time to land before checking that no model loaded.
        Thread.sleep(200)
        app.idle()
        assertFalse(app.state.isModelLoaded)
        assertEquals("已取消下載", app.state.downloadStatusText)
    }

    @Test
    fun modelImportFromDocumentLoadsIt() {
        val app = AppDriver().apply { logInDemo() }
        val uri = Uri.parse("content://docs/plate.task")
        shadowOf(app.app.contentResolver).registerInputStream(uri, model.inputStream())
        app.vm.importModelFromUri(uri)
        app.waitUntil { app.state.isModelLoaded }
        assertTrue(app.state.settings.modelPath.startsWith(LocalStore(app.app).getModelsDir().path))
    }
}
