/*
 * Stand-in for the ESP32-CAM plate that hardware/Esp32PlateClient talks to, so runs and tests need
 * no device. A JDK HTTP server serving what the client calls: GET /latest, /capture, /photo,
 * /preview and POST /calibrate (the MJPEG stream on port 81 is left out; the client falls back to
 * /preview). It decides nothing for the app: the three raw scale readings and the JPEG are what
 * the tester gave it. Each raw reading stands for the load cell's counts at the default factor
 * (reading x 420); grams are (counts - tare offset) / factor, as on the plate, so until a
 * calibration command changes an offset or a factor, /latest reports the readings as given.
 *
 * Shell: java -cp <classes + kotlin-stdlib> com.calmerel.stubs.Esp32PlateStandInKt <port> <s1> <s2> <s3> <jpeg>
 */
package com.calmerel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale

class Esp32PlateStandIn(
    raw: DoubleArray,
    private val jpeg: File,
) {
    private val counts = DoubleArray(3) { raw[it] * DEFAULT_CAL }
    private val offset = DoubleArray(3)
    private val cal = DoubleArray(3) { DEFAULT_CAL }
    private var eventId = 0L
    private var tareCount = 0L
    private var hasPhoto = false
    private var cmdId = 0L
    private var ackCmdId = 0L
    private var ackOk = true
    private var ackMsg = ""
    private var server: HttpServer? = null

    /** The port actually bound, after start. */
    val port: Int get() = server?.address?.port ?: 0

    /** Starts on 127.0.0.1 at the given port; 0 picks a free one. Returns this, for chaining. */
    fun start(port: Int = 0): Esp32PlateStandIn {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/latest") { ex -> reply(ex, 200, "application/json", latestJson().toByteArray()) }
        s.createContext("/capture") { ex ->
            synchronized(this) { eventId++; hasPhoto = true }
            reply(ex, 200, "application/json", """{"ok":true}""".toByteArray())
        }
        s.createContext("/photo") { ex -> reply(ex, 200, "image/jpeg", jpeg.readBytes()) }
        s.createContext("/preview") { ex -> reply(ex, 200, "image/jpeg", jpeg.readBytes()) }
        s.createContext("/calibrate") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val id = calibrate(
                cmd = Regex("\"cmd\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1).orEmpty(),
                sensor = Regex("\"sensor\"\\s*:\\s*(-?\\d+)").find(body)?.groupValues?.get(1)?.toInt() ?: 0,
                grams = Regex("\"grams\"\\s*:\\s*(-?[0-9.]+)").find(body)?.groupValues?.get(1)?.toDouble() ?: 0.0,
            )
            reply(ex, 200, "application/json", """{"ok":true,"cmdId":$id}""".toByteArray())
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun grams(i: Int): Double = (counts[i] - offset[i]) / cal[i]

    private fun sensors(sensor: Int): IntRange = if (sensor in 1..3) sensor - 1..sensor - 1 else 0..2

    /**
     * "t" tares (zeroes) the sensor given, or all three for sensor 0; "c" sets the sensor's
     * factor so that its load reads as the given grams; "r" resets the factor of the sensor given,
     * or of all three for sensor 0. The outcome is acknowledged on the next /latest.
     */
    @Synchronized
    private fun calibrate(cmd: String, sensor: Int, grams: Double): Long {
        cmdId++
        val label = if (sensor in 1..3) "S$sensor" else "S1-S3"
        when (cmd) {
            "t" -> {
                sensors(sensor).forEach { offset[it] = counts[it] }
                tareCount++
                ack(true, "$label 已歸零 / tared")
            }
            "c" -> {
                val load = if (sensor in 1..3) counts[sensor - 1] - offset[sensor - 1] else 0.0
                if (sensor !in 1..3 || grams <= 0.0 || load <= 0.0) {
                    ack(false, "$label 校準失敗：沒有負載 / no load")
                } else {
                    cal[sensor - 1] = load / grams
                    ack(true, "$label 校準完成 / calibrated: ${"%.1f".format(Locale.US, cal[sensor - 1])}")
                }
            }
            "r" -> {
                sensors(sensor).forEach { cal[it] = DEFAULT_CAL }
                ack(true, "$label 校準已清除 / reset")
            }
            else -> ack(false, "未知指令 / unknown cmd: $cmd")
        }
        return cmdId
    }

    private fun ack(ok: Boolean, msg: String) {
        ackCmdId = cmdId
        ackOk = ok
        ackMsg = msg
    }

    @Synchronized
    private fun latestJson(): String = String.format(
        Locale.US,
        """{"eventId":%d,"tareCount":%d,"s1":%.2f,"s2":%.2f,"s3":%.2f,"cal1":%.2f,"cal2":%.2f,"cal3":%.2f,""" +
            """"ackCmdId":%d,"ackOk":%b,"ackMsg":"%s","hasPhoto":%b,"photoSize":%d}""",
        eventId, tareCount, grams(0), grams(1), grams(2), cal[0], cal[1], cal[2],
        ackCmdId, ackOk, ackMsg.replace("\"", "'"), hasPhoto, if (hasPhoto) jpeg.length() else 0L,
    )

    private fun reply(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The factor the plate reports before any calibration, as Esp32LatestPayload's default. */
        const val DEFAULT_CAL = 420.0
    }
}

/** Arguments: port, the raw readings of S1, S2 and S3, and the JPEG file. Runs until killed. */
fun main(args: Array<String>) {
    val standIn = Esp32PlateStandIn(
        doubleArrayOf(args[1].toDouble(), args[2].toDouble(), args[3].toDouble()),
        File(args[4]),
    ).start(args[0].toInt())
    println("ESP32 plate stand-in on http://127.0.0.1:${standIn.port}")
}
