package ru.c17.dcu

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import board.Board
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.c17.dcu.app.app
import ru.c17.dcu.presenter.RootPresenter
import ru.c17.dcu.view.root.RootActivity
import server.CabinetServer
import java.io.File
import java.time.Duration

/**
 * Runs the app as it starts: the cabinet server stand-in (seeded as a test asks), the board stand-in, a saved
 * login and block, then RootActivity. Helpers type, scan, click and wait as a user and the host would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: CabinetServer by lazy { CabinetServer.start() }
        const val TOOLS = 10L; const val PRODUCTS = 20L; const val BATTERIES = 30L
        const val WORKER = "1001"; const val MASTER = "1002"; const val ADMIN = "1003"; const val WORKER2 = "0a1b2c"
    }

    lateinit var board: Board
    var controller: ActivityController<out RootActivity>? = null
    val activity get() = controller!!.get()
    val root: RootPresenter get() = app().rootPresenter

    fun saveLogin(block: Long?, man: Long = 3) {
        server.reset()
        server.setOffline(false)
        app().getSharedPreferences("set.ini", Context.MODE_PRIVATE).edit().apply {
            putString("token", server.issueToken(man)).putString("host", server.url())
            if (block != null) putString("block", "$block").putString("block-name", "block $block")
        }.commit()
    }

    /** Starts RootActivity on a block with the board on the USB route, and waits for its cells. */
    fun startKiosk(block: Long = TOOLS, cells: Int = 9) {
        saveLogin(block)
        board = Board.usb(cells)
        controller = Robolectric.buildActivity(RootActivity::class.java).setup()
        waitFor("cells of the block") { root.cells?.isNotEmpty() == true && root.currentBlock != null }
    }

    /** The next start uses the seed with [edit] applied. */
    fun seed(edit: (JsonObject) -> Unit) {
        val s = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
        edit(s)
        val f = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(s.toString()) }
        System.setProperty("stub.server.seed", f.path)
    }

    fun JsonObject.row(table: String, id: Long): JsonObject = getAsJsonArray(table).map { it.asJsonObject }.first { it.get("id").asLong == id }

    @After
    fun stopKiosk() {
        controller?.pause()?.stop()?.destroy()
        idle()
        Board.detach()
        System.clearProperty("stub.server.seed")
        System.clearProperty("stub.server.builds")
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and lets the IO threads talk to the server) until [cond] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun screen(): String? = activity.supportFragmentManager.fragments.lastOrNull { it.isAdded }?.tag

    fun waitScreen(tag: String) = waitFor("screen $tag (now ${screen()})") { screen() == tag }

    fun fragment(): Fragment = activity.supportFragmentManager.fragments.last { it.isAdded }

    /** A label typed by the keyboard wedge: its characters, then Enter. */
    fun scan(label: String) {
        for (c in label) {
            val code = when (c) {
                '-' -> KeyEvent.KEYCODE_MINUS
                '/' -> KeyEvent.KEYCODE_SLASH
                else -> KeyEvent.keyCodeFromString("KEYCODE_" + c.uppercaseChar())
            }
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, if (c.isUpperCase()) KeyEvent.META_SHIFT_ON else 0))
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        settle()
    }

    /** Runs the main looper until the server has had no new request for 300 ms, so a reply is handled. */
    fun settle() {
        var count = -1
        var since = System.currentTimeMillis()
        val end = since + 5_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < 300) {
            idle()
            val now = server.requests().size
            if (now != count) { count = now; since = System.currentTimeMillis() }
            Thread.sleep(10)
        }
        idle()
    }

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id) ?: throw AssertionError("no view ${activity.resources.getResourceEntryName(id)}")

    fun click(id: Int) { view<View>(id).performClick(); idle() }

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun logsOfType(ltp: Int) = server.logs().filter { it.get("ltp")?.asInt == ltp }

    fun assertScreen(tag: String) = assertEquals(tag, screen())
}
