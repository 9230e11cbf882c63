/*
 * Test helper: starts the real MainActivity under Robolectric and drives its Compose tree through
 * the semantics that the screens expose, so tests read, click and type as a person would.
 */
package com.calmerel.app

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.calmerel.app.data.AppSettings
import com.calmerel.app.data.LocalStore
import com.calmerel.stubs.Esp32PlateStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

class AppDriver(settings: AppSettings = AppSettings(esp32BaseUrl = "http://127.0.0.1:9", autoPollEsp32 = false)) {
    val app: Application = RuntimeEnvironment.getApplication()

    init {
        // The saved settings point the plate client at this machine before the view model reads them.
        LocalStore(app).saveSettings(settings)
        // Robolectric lists no external storage; the start asks the primary one for all-files access.
        ShadowEnvironment.addExternalDir("external")
        // androidx keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Compose's one main-thread dispatcher may still wait on a frame that an earlier test's looper
        // dropped; it is told to schedule afresh, else nothing recomposes in this test.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
        }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val vm: CalmeRelViewModel get() = ViewModelProvider(activity)[CalmeRelViewModel::class.java]
    val state: CalmeRelUiState get() = vm.uiState.value

    /** Hands state changes to Compose and runs the main looper over two frames, so the screen shows them. */
    fun idle() = repeat(2) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    }

    /** Runs the main looper until [done] holds, for work that the view model sends to other threads. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; state: $state" }
            Thread.sleep(20)
        }
    }

    private fun composeRoot(view: View): ViewRootForTest? = when {
        view is ViewRootForTest -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        idle()
        // This activity's window and the dialogs opened after it, top first, so a dialog is read and
        // clicked before the screen beneath it; windows of earlier tests' activities are left out.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>)
            .filterIsInstance<View>()
        val roots = views.drop(views.indexOf(activity.window.decorView)).reversed().mapNotNull { composeRoot(it) }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): String = nodes().joinToString("\n") { it.label() }

    /** The first node that [match] accepts. */
    private fun find(what: String, match: (List<SemanticsNode>) -> SemanticsNode?): SemanticsNode {
        return match(nodes()) ?: error("no $what in:\n${texts()}")
    }

    fun click(text: String) {
        val node = find("control '$text'") { all -> all.firstOrNull { it.config.contains(SemanticsActions.OnClick) && it.label().contains(text) } }
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    fun type(label: String, value: String, nth: Int = 0) {
        val node = find("field '$label'") { all -> all.filter { it.config.contains(SemanticsActions.SetText) && it.label().contains(label) }.getOrNull(nth) }
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Logs in to the seeded demo account with the log-in form. */
    fun logInDemo() {
        type("帳號", "chan")
        type("密碼", "Demo1234!")
        click("登入")
        check(state.currentUser?.id == "demo_chan") { "log-in failed: $state" }
    }
}

/** A small solid JPEG, as the camera, the gallery or the plate would hand over. */
fun testJpeg(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        .compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

/** Starts the plate stand-in on a free loopback port with raw readings [grams] and [testJpeg]. */
fun startPlate(vararg grams: Double): Esp32PlateStandIn {
    val photo = File.createTempFile("plate", ".jpg").apply { writeBytes(testJpeg()); deleteOnExit() }
    return Esp32PlateStandIn(grams, photo).start(0)
}

/** Settings that point the app at [plate], with auto-poll off so tests decide when it is read. */
fun plateSettings(plate: Esp32PlateStandIn) = AppSettings(esp32BaseUrl = "http://127.0.0.1:${plate.port}", autoPollEsp32 = false)
