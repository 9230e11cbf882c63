/*
 * Talks to a plate device over HTTP to read its latest payload, queue calibration commands,
 * download photos and preview frames, trigger a capture, and follow a multipart MJPEG stream.
 * Every call builds on one shared OkHttpClient from getBaseClient, rebuilt only when the Wi-Fi
 * network changes and otherwise derived with per-call timeouts. Public calls run on Dispatchers.IO
 * and wrap all failures, including HTTP errors, empty bodies, parse errors and undecodable images,
 * in a failed Result instead of throwing.
 */
package com.calmerel.app.hardware

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.BufferedInputStream
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Esp32PlateClient(private val context: Context) {

    /**
     * Reply to a calibration POST; because every field has a default, a reply missing "ok" decodes
     * as ok=false and is treated as a rejection.
     */
    @kotlinx.serialization.Serializable
    private data class CalibrateQueueResponse(
        val ok: Boolean = false,
        val cmdId: Long = 0L,
        val error: String = ""
    )

    private val json = Json {
        /**
         * Extra keys in device JSON are dropped instead of failing the decode.
         */
        ignoreUnknownKeys = true
        /**
         * Also accepts non-strict JSON such as unquoted string values.
         */
        isLenient = true
    }

    @Volatile private var cachedClient: OkHttpClient? = null
    @Volatile private var cachedWifiNetwork: Network? = null
    private val clientLock = Any()

    private fun findWifiNetwork(): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        // Picks the first network with Wi-Fi transport; null when none exists or the connectivity
        // service is unavailable.
        return cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    // Reuses the cached client while the Wi-Fi network is unchanged; sockets are bound to Wi-Fi when present.
    private fun getBaseClient(): OkHttpClient {
        // Looked up on every call, so a Wi-Fi switch is noticed on the next request; null equals
        // null, so without Wi-Fi the cached client is kept.
        val wifiNet = findWifiNetwork()
        val existing = cachedClient
        if (existing != null && cachedWifiNetwork == wifiNet) return existing
        synchronized(clientLock) {
            val lockedClient = cachedClient
            // Rechecked under the lock so two threads seeing a stale cache build only one client.
            if (lockedClient == null || cachedWifiNetwork != wifiNet) {
                val builder = OkHttpClient.Builder()
                    .connectionPool(ConnectionPool(4, 30, TimeUnit.SECONDS))
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                if (wifiNet != null) {
                    // Binds sockets to Wi-Fi even when another network is the default; without
                    // Wi-Fi the default socket factory is used.
                    builder.socketFactory(wifiNet.socketFactory)
                }
                val client = builder.build()
                cachedWifiNetwork = wifiNet
                cachedClient = client
                return client
            }
            return lockedClient
        }
    }

    private fun clientWithTimeout(readTimeoutSec: Long): OkHttpClient {
        val base = getBaseClient()
        // A 6 s read timeout matches the base client and reuses it; other values derive a client
        // via newBuilder, which shares the base connection pool.
        return if (readTimeoutSec == 6L) base
        else base.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .build()
    }

    private fun cleanBase(baseUrl: String): String = baseUrl.trim().trimEnd('/')

    // The MJPEG stream is served on port 81 of the same host.
    private fun buildStreamUrl(baseUrl: String): String {
        val clean = cleanBase(baseUrl)
        return runCatching {
            val uri = URI(if (clean.contains("://")) clean else "http://$clean")
            val scheme = uri.scheme ?: "http"
            // A host the URI parser cannot extract, or a parse exception, falls back to the fixed
            // default host.
            val host = uri.host ?: "192.168.4.1"
            "$scheme://$host:81/stream"
        }.getOrElse { "http://192.168.4.1:81/stream" }
    }

    suspend fun fetchLatest(baseUrl: String): Result<Esp32LatestPayload> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("${cleanBase(baseUrl)}/latest")
                .get()
                .build()
            clientWithTimeout(4).newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body?.string().orEmpty()
                // An empty or non-JSON body makes decoding throw, which runCatching turns into a
                // failed Result.
                json.decodeFromString(Esp32LatestPayload.serializer(), body)
            }
        }
    }

    suspend fun sendCalibrationCommand(
        baseUrl: String,
        cmd: String,
        sensor: Int = 0,
        grams: Double = 0.0,
    ): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            // Locale.US keeps a dot as decimal separator, e.g. 12.5 becomes "12.50", so the JSON
            // number stays valid in any device locale.
            val gramsText = String.format(Locale.US, "%.2f", grams)
            // JsonPrimitive(cmd) renders as a quoted, escaped JSON string, so quotes in cmd cannot
            // break the payload.
            val payload = """{"cmd":${JsonPrimitive(cmd)},"sensor":$sensor,"grams":$gramsText}"""
            val request = Request.Builder()
                .url("${cleanBase(baseUrl)}/calibrate")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            clientWithTimeout(5).newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body?.string().orEmpty()
                val parsed = json.decodeFromString(CalibrateQueueResponse.serializer(), body)
                // A non-positive cmdId counts as a rejection even when ok is true; a blank error
                // falls back to a fixed message.
                if (!parsed.ok || parsed.cmdId <= 0L) {
                    error(parsed.error.ifBlank { "校準指令被拒" })
                }
                parsed.cmdId
            }
        }
    }

    suspend fun fetchPhoto(baseUrl: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("${cleanBase(baseUrl)}/photo?t=${System.currentTimeMillis()}")
                .get()
                .build()
            clientWithTimeout(10).newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("下載照片失敗 HTTP ${response.code}")
                val bytes = response.body?.bytes() ?: error("照片內容為空")
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: error("無法解碼 JPEG 照片")
            }
        }
    }

    suspend fun fetchPreviewFrame(baseUrl: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("${cleanBase(baseUrl)}/preview?t=${System.currentTimeMillis()}")
                .get()
                .build()
            clientWithTimeout(4).newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("預覽失敗 HTTP ${response.code}")
                val bytes = response.body?.bytes() ?: error("預覽畫面為空")
                val opts = BitmapFactory.Options().apply {
                    // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory for
                    // frequent previews at the cost of alpha and color depth.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?: error("無法解碼預覽 JPEG")
            }
        }
    }

    suspend fun streamPreviewFrames(
        baseUrl: String,
        onFrame: (Bitmap) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val streamUrl = buildStreamUrl(baseUrl)
            val request = Request.Builder().url(streamUrl).get().build()
            val client = getBaseClient().newBuilder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("stream HTTP ${response.code}")
                val bis = BufferedInputStream(response.body?.byteStream() ?: error("stream 無內容"))
                val headerBuf = StringBuilder()
                while (true) {
                    // The loop ends only at end of stream; boundary and other header lines are
                    // skipped until a Content-Length line appears.
                    val headerLine = readHeaderLine(bis, headerBuf) ?: break
                    if (!headerLine.startsWith("Content-Length:", ignoreCase = true)) continue
                    val len = headerLine.substringAfter(':').trim().toIntOrNull() ?: continue
                    // Sizes outside 1 byte to 8 MiB (8388608) are ignored so a bad header cannot
                    // force a huge allocation.
                    if (len <= 0 || len > 8 * 1024 * 1024) continue
                    // Skip the remaining part headers up to the blank line before the JPEG data.
                    var skipped = 0
                    while (skipped < 256) {
                        val blank = readHeaderLine(bis, headerBuf)
                        // The blank separator line is consumed here, leaving the stream positioned
                        // at the first JPEG byte.
                        if (blank.isNullOrEmpty()) break
                        skipped++
                    }
                    val jpeg = ByteArray(len)
                    var read = 0
                    while (read < len) {
                        // Reads from the same BufferedInputStream as the header lines, so bytes
                        // already buffered by header reads are not lost.
                        val n = bis.read(jpeg, read, len - read)
                        if (n < 0) break
                        read += n
                    }
                    // A short read means the stream ended mid-frame; continuing reaches the null
                    // header read and exits the loop.
                    if (read != len) continue
                    val opts = BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
                        ?: continue
                    // Invoked on the IO thread, so the callback must switch threads itself before
                    // touching UI.
                    onFrame(bmp)
                }
            }
        }
    }

    // Reads one line without its line terminator, keeping at most 256 chars; null at end of stream with nothing read.
    private fun readHeaderLine(
        bis: BufferedInputStream,
        sb: StringBuilder,
    ): String? {
        // The caller's builder is reused across lines to avoid allocating per line and is cleared
        // first.
        sb.setLength(0)
        while (true) {
            val b = bis.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) {
                if (sb.isNotEmpty() && sb[sb.lastIndex] == '\r') {
                    sb.setLength(sb.lastIndex)
                }
                return sb.toString()
            }
            // Each byte is mapped directly to a char, so only ASCII headers read correctly; bytes
            // past 256 are dropped but still consumed up to the newline.
            if (sb.length < 256) sb.append(b.toChar())
        }
    }

    suspend fun triggerRemoteCapture(baseUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("${cleanBase(baseUrl)}/capture")
                .get()
                .build()
            // Only the status code matters; the body is closed unread by use.
            clientWithTimeout(10).newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("遠端觸發拍照失敗 HTTP ${response.code}")
            }
        }
    }
}
