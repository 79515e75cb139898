/*
 * Tests login and block choice through AuthActivity against the test server. A test fills the
 * host, login and password fields, sends them, picks a stage and a block, and goes on to
 * RootActivity. It then checks the saved preferences and that the kiosk opens on that block, the
 * refusals of bad input and of a silent server, and the saved login with auto-login until it is
 * broken. One AuthActivity controller is kept at a time; it is torn down before each new one and
 * after each test, while AppTest's own teardown covers the kiosk.
 */
package ru.c17.dcu

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import board.Board
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.c17.dcu.app.app
import ru.c17.dcu.view.auth.AuthActivity
import ru.c17.dcu.view.root.RootActivity

/** Login and block choice through the launcher, AuthActivity, against the server stand-in. */
class AuthJobsTest : AppTest() {
    /**
     * Separate from AppTest's controller, which holds only a RootActivity.
     */
    private var auth: ActivityController<AuthActivity>? = null
    private val a get() = auth!!.get()
    private val prefs get() = app().getSharedPreferences("set.ini", Context.MODE_PRIVATE)

    @After
    fun stopAuth() { auth?.pause()?.stop()?.destroy() }

    /**
     * Destroys any earlier AuthActivity first, so only one is live at a time.
     */
    private fun open() { auth?.pause()?.stop()?.destroy(); auth = Robolectric.buildActivity(AuthActivity::class.java).setup(); idle() }
    private fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!
    private fun type(host: String, login: String, pass: String) {
        v<EditText>(R.id.etAuthHost).setText(host); v<EditText>(R.id.etAuthLogin).setText(login); v<EditText>(R.id.etAuthPassword).setText(pass)
    }
    private fun tap(id: Int) { v<View>(id).performClick(); idle() }
    /**
     * True when a toast with exactly that text was shown, or when the latest toast starts with it.
     */
    private fun toasted(id: Int) = app().getString(id).let { ShadowToast.showedToast(it) || lastToast()?.startsWith(it) == true }
    /** Runs the clock too, for the screen's slide animations. */
    private fun waitShown(what: String, cond: () -> Boolean) = waitFor(what) { idle(200); cond() }
    private fun row(id: Int, pos: Int) {
        val rv = v<RecyclerView>(id)
        // Measuring and laying out at an exact 600x800 makes the RecyclerView create its row
        // holders; without layout the lookup would return null and the !! would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 600, 800)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick(); idle()
    }
    private fun stagesShown() = v<View>(R.id.llAuthStageContainer).visibility == View.VISIBLE && v<View>(R.id.bAuthNext).visibility == View.VISIBLE
    /**
     * Counts the login requests the server has received, to prove that a login starts only once.
     */
    private fun logins() = server.requests().count { it == "POST /api/login" }

    @Test
    fun loginChoosesABlockAndNextOpensTheKioskOnIt() {
        server.reset(); server.setOffline(false)
        open()
        type(server.url(), "admin@dcu.test", "admin1")
        tap(R.id.bAuthTestConnection)
        waitFor("ping toast") { toasted(R.string.sever_connection_ok) }
        tap(R.id.bAuthSend)
        waitShown("stages") { stagesShown() }
        row(R.id.rvAuthStages, 0)
        // The first stage and the second block are chosen; the checks below expect block 20 named
        // Products.
        row(R.id.rvAuthBlocks, 1)
        tap(R.id.bAuthNext)
        // The activity finishes after starting the next one, whose intent is then read from the
        // shadow.
        waitFor("main screen") { a.isFinishing }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(RootActivity::class.java.name, next.component!!.className)
        assertEquals(server.url(), prefs.getString("host", null))
        assertEquals("20", prefs.getString("block", null))
        assertEquals("Products", prefs.getString("block-name", null))
        assertEquals("admin@dcu.test", prefs.getString("cash-login", null))
        // The saved token opens the kiosk on the chosen block.
        board = Board.usb(9)
        // Starting RootActivity with the same intent shows that the saved token is enough to reach
        // the idle screen.
        controller = Robolectric.buildActivity(RootActivity::class.java, next).setup()
        waitFor("block 20") { root.currentBlock?.id == PRODUCTS }
        waitScreen("default")
    }

    @Test
    fun loginRefusesABadLoginWrongCredentialsASilentServerAndNextWithNoBlock() {
        server.reset(); server.setOffline(false)
        open()
        type(server.url(), "admin", "admin1")
        tap(R.id.bAuthSend)
        // A login that is not an e-mail is refused before the wrong-credentials case is tried.
        waitFor("not an e-mail") { toasted(R.string.error_wrong_login) }
        type(server.url(), "admin@dcu.test", "nope")
        tap(R.id.bAuthSend)
        waitFor("wrong credentials") { toasted(R.string.error_get_auth) }
        server.setOffline(true)
        type(server.url(), "admin@dcu.test", "admin1")
        tap(R.id.bAuthSend)
        waitFor("no answer") { toasted(R.string.error_sever_connection) }
        // With no answer the stages stay hidden; the same fields are then sent again once the
        // server is back.
        assertFalse(stagesShown())
        server.setOffline(false)
        tap(R.id.bAuthSend)
        waitShown("stages") { stagesShown() }
        tap(R.id.bAuthNext)
        // Next with no block chosen gives a toast and keeps the activity open.
        waitFor("no block") { toasted(R.string.error_no_selected_block) }
        assertFalse(a.isFinishing)
        tap(R.id.bAuthBack)
        waitShown("form again") { v<View>(R.id.llAuthStageContainer).visibility == View.GONE && v<View>(R.id.etAuthHost).isEnabled }
    }

    @Test
    fun theSavedLoginFillsTheFormAndAutoLoginRunsUntilBroken() {
        server.reset(); server.setOffline(false)
        // A saved host, login and password with auto_login on and block 10 set.
        prefs.edit().putString("cash-host", server.url()).putString("cash-login", "admin@dcu.test")
            .putString("cash-password", "admin1").putBoolean("auto_login", true).putString("block", "10").commit()
        open()
        waitFor("form filled") { v<EditText>(R.id.etAuthLogin).text.toString() == "admin@dcu.test" }
        assertEquals(server.url(), v<EditText>(R.id.etAuthHost).text.toString())
        assertEquals("admin1", v<EditText>(R.id.etAuthPassword).text.toString())
        assertEquals(View.VISIBLE, v<View>(R.id.bAutoLoginBreak).visibility)
        // While auto-login runs, the form is disabled.
        assertFalse(v<View>(R.id.etAuthLogin).isEnabled)
        // A login still waiting for the server starts no other.
        synchronized(server) { idle(3000); Thread.sleep(200); idle(3000); Thread.sleep(200) }
        waitShown("auto-login to the kiosk") { a.isFinishing }
        settle()
        assertEquals(1, logins())
        assertEquals(RootActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        open()
        waitFor("auto-login on") { v<View>(R.id.bAutoLoginBreak).visibility == View.VISIBLE }
        tap(R.id.bAutoLoginBreak)
        // Breaking auto-login turns the preference off and enables the form again.
        assertFalse(prefs.getBoolean("auto_login", true))
        assertTrue(v<View>(R.id.etAuthLogin).isEnabled)
        val n = logins()
        idle(3000); idle(3000)
        Thread.sleep(300); idle()
        // A further 6 s of fake clock starts no new login, and the activity stays open.
        assertEquals(n, logins())
        assertFalse(a.isFinishing)
    }
}
