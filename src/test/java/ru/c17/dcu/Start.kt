package ru.c17.dcu

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import board.Board
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.c17.dcu.app.app
import server.CabinetServer
import java.io.File

/**
 * The app's start, not a test of it: `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 * Robolectric hosts the app as a device would: App from the manifest, the board stand-in attached, the
 * launcher activity launched; the server stand-in's address is the saved host of the login form. The
 * screen it shows is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
class Start {
    @Test
    fun start() {
        val server = CabinetServer.start()
        Board.usb(9)
        app().getSharedPreferences("set.ini", Context.MODE_PRIVATE).edit().putString("cash-host", server.url()).commit()
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${cls.simpleName} is showing; screenshot: $file")
        Board.detach()
        server.stop()
    }
}
