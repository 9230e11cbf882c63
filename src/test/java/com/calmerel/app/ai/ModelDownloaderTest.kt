// ModelDownloader against a loopback JDK HttpServer: progress and file, token header, HTTP error, cancellation.
package com.calmerel.app.ai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A real JDK HttpServer on loopback offers three paths. /model.bin returns the payload and records
 * the Authorization header, /private.bin answers 401, and /slow.bin stalls after 1000 bytes until
 * release is counted down.
 */
@RunWith(RobolectricTestRunner::class)
class ModelDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The payload is 600,000 bytes, large enough for several progress callbacks. Its bytes vary
     * with position, so a shifted or truncated copy fails assertArrayEquals.
     */
    private val payload = ByteArray(600_000) { (it % 251).toByte() }
    /**
     * The server's pool threads append to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private val authSeen = CopyOnWriteArrayList<String>()
    /**
     * tearDown counts this down as well, so a /slow.bin handler still waiting is freed instead of
     * holding a thread for up to 10 s.
     */
    private val release = CountDownLatch(1)
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * A single downloader per test instance, created on first use.
     */
    private val downloader by lazy { ModelDownloader(RuntimeEnvironment.getApplication()) }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        // For the JDK server, -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Before fun setUp() {
        // Port 0 lets the OS choose a free port. base reads it back once the server has started.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/model.bin") { ex ->
            authSeen += ex.requestHeaders.getFirst("Authorization") ?: "<none>"
            send(ex, 200, payload)
        }
        server.createContext("/private.bin") { ex -> send(ex, 401, "no".toByteArray()) }
        server.createContext("/slow.bin") { ex ->
            ex.sendResponseHeaders(200, payload.size.toLong())
            ex.responseBody.use { out ->
                out.write(payload, 0, 1000); out.flush()
                release.await(10, TimeUnit.SECONDS)
                // After cancellation the client has gone, so writing the rest can throw.
                // runCatching keeps that failure inside the handler.
                runCatching { out.write(payload, 1000, payload.size - 1000) }
            }
        }
        // A cached pool keeps a blocked /slow.bin handler from stalling other requests.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After fun tearDown() { release.countDown(); server.stop(0) }

    @Test fun downloadReportsProgressToFullSizeAndWritesFile() = runBlocking {
        val dest = File(tmp.root, "model.bin")
        val progress = CopyOnWriteArrayList<Pair<Long, Long>>()
        // Progress arrives as (downloaded, total) pairs. An empty token means no Authorization
        // header is sent.
        val result = downloader.download("$base/model.bin", dest, "") { d, t -> progress += d to t }
        assertEquals(dest, result.getOrThrow())
        assertArrayEquals(payload, dest.readBytes())
        // On success no model.bin.part file is left beside the destination.
        assertFalse(File(tmp.root, "model.bin.part").exists())
        assertTrue(progress.size > 1)
        assertEquals(payload.size.toLong() to payload.size.toLong(), progress.last())
        // Downloaded counts must never go down between callbacks.
        assertEquals(progress.map { it.first }.sorted(), progress.map { it.first })
    }

    @Test fun tokenIsSentAsBearerHeaderOnlyWhenNotBlank() = runBlocking {
        downloader.download("$base/model.bin", File(tmp.root, "a.bin"), "hf_secret") { _, _ -> }.getOrThrow()
        downloader.download("$base/model.bin", File(tmp.root, "b.bin"), "  ") { _, _ -> }.getOrThrow()
        // A token of only spaces counts as blank, so the second request sends no header.
        assertEquals(listOf("Bearer hf_secret", "<none>"), authSeen.toList())
    }

    @Test fun httpErrorGivesFailedResultAndNoFile() = runBlocking {
        val dest = File(tmp.root, "private.bin")
        // A 401 becomes a failed Result holding an IOException whose message names the status. No
        // destination file is created.
        val err = downloader.download("$base/private.bin", dest, "t") { _, _ -> }.exceptionOrNull()
        assertTrue(err is IOException)
        assertTrue(err!!.message, err.message!!.contains("HTTP 401"))
        assertFalse(dest.exists())
    }

    @Test fun cancellingTheJobStopsTheDownload() = runBlocking {
        val dest = File(tmp.root, "slow.bin")
        val firstChunk = CountDownLatch(1)
        var last = 0L
        var result: Result<File>? = null
        // The download runs on Dispatchers.Default because the runBlocking thread blocks on the
        // latch below.
        val job = launch(Dispatchers.Default) {
            result = downloader.download("$base/slow.bin", dest, "") { d, _ -> last = d; firstChunk.countDown() }
        }
        // Waiting for the first progress callback makes sure the cancel lands in the middle of the
        // body.
        assertTrue(firstChunk.await(10, TimeUnit.SECONDS))
        job.cancel()
        // release is counted down only after cancel, so the rest of the body arrives after the job
        // is already cancelled.
        release.countDown()
        job.join()
        // download returns a failed Result holding the CancellationException instead of throwing
        // it, so result gets assigned.
        assertTrue(result?.exceptionOrNull() is CancellationException)
        assertTrue(last < payload.size)
        assertFalse(dest.exists())
    }
}
