// Esp32PlateClient against the ESP32 plate stand-in on a loopback port: /latest, /calibrate and HTTP failures.
package com.calmerel.app.hardware

import com.calmerel.stubs.Esp32PlateStandIn
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test starts a plate server on a free loopback port with sensor weights 12.5, 0.0 and 30.25
 * g and a 3-byte JPEG.
 */
@RunWith(RobolectricTestRunner::class)
class Esp32PlateClientTest {
    private lateinit var plate: Esp32PlateStandIn
    private lateinit var base: String
    private val client by lazy { Esp32PlateClient(RuntimeEnvironment.getApplication()) }

    @Before fun setUp() {
        val jpeg = File.createTempFile("plate", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        // start(0) lets the OS choose the port, which plate.port then reports.
        plate = Esp32PlateStandIn(doubleArrayOf(12.5, 0.0, 30.25), jpeg).start(0)
        base = "http://127.0.0.1:${plate.port}"
    }

    @After fun tearDown() = plate.stop()

    @Test fun fetchLatestParsesWeightsAndEventId() = runBlocking {
        // After one capture trigger, /latest reports eventId 1 and a photo size of 3, the length
        // of the temporary JPEG.
        client.triggerRemoteCapture(base).getOrThrow()
        // Surrounding spaces and a trailing slash in the base URL are accepted.
        val p = client.fetchLatest("  $base/ ").getOrThrow()
        assertEquals(listOf(12.5, 0.0, 30.25), listOf(p.s1, p.s2, p.s3))
        assertEquals(1L, p.eventId)
        assertTrue(p.hasPhoto && p.photoSize == 3L)
        // toPlateWeights carries the eventId along with the grams.
        val w = p.toPlateWeights()
        assertEquals(1L, w.eventId)
        assertEquals(12.5, w.s1Grams, 1e-9)
    }

    @Test fun calibrationRejectedThenAcceptedIsAcknowledgedOnNextLatest() = runBlocking {
        // The stand-in queues every command (ok + cmdId) and reports the outcome on the next /latest.
        val badId = client.sendCalibrationCommand(base, "c", sensor = 2, grams = 100.0).getOrThrow()
        // Sensor 2 reads 0 g, so calibrating it to 100 g is rejected with a "no load" message and
        // cal2 stays at 420.
        var p = client.fetchLatest(base).getOrThrow()
        assertEquals(badId, p.ackCmdId)
        assertTrue(p.ackMsg, !p.ackOk && p.ackMsg.contains("no load"))
        assertEquals(420.0, p.cal2, 1e-9)

        // "x" is not a known command, and command ids keep increasing.
        val unknownId = client.sendCalibrationCommand(base, "x").getOrThrow()
        p = client.fetchLatest(base).getOrThrow()
        assertTrue(p.ackMsg, unknownId > badId && p.ackCmdId == unknownId && !p.ackOk && p.ackMsg.contains("unknown cmd"))

        // 12.5 g worth of counts calibrated as 50 g: factor becomes 12.5 * 420 / 50 and S1 reads 50.
        val okId = client.sendCalibrationCommand(base, "c", sensor = 1, grams = 50.0).getOrThrow()
        p = client.fetchLatest(base).getOrThrow()
        assertEquals(okId, p.ackCmdId)
        assertTrue(p.ackMsg, p.ackOk)
        // 12.5 * 420 = 5250, and 5250 / 50 gives 105.
        assertEquals(105.0, p.cal1, 1e-9)
        assertEquals(50.0, p.s1, 1e-9)
    }

    @Test fun httpErrorsBecomeFailedResults() = runBlocking {
        // The failure message is exactly "HTTP 404".
        val notFound = client.fetchLatest("$base/nope").exceptionOrNull()
        assertEquals("HTTP 404", notFound?.message)
        assertTrue(client.sendCalibrationCommand("$base/nope", "t").isFailure)
        // The port is bound and then closed at once, so nothing listens there and the connection
        // fails with an IOException.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(client.fetchLatest("http://127.0.0.1:$closedPort").exceptionOrNull() is java.io.IOException)
    }
}
