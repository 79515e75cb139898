package ru.c17.dcu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs of the kiosk itself (issue 9), each through the app as it starts. */
class KioskJobsTest : AppTest() {

    @Test
    fun kioskStartsOnItsSavedBlockAndShowsTheIdleScreen() {
        startKiosk()
        waitScreen("default")
        assertEquals(TOOLS, root.currentBlock!!.id)
        assertEquals(9, root.cells!!.size)
        waitFor("start log") { server.logs().any { it.get("body").asString.contains("4.90.0.807") } }
        assertTrue(text(R.id.tvDefaultCurrentBlockName).contains("Tools"))
    }
}
