package us.evvanix.grokbot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import example.portal.AgenthServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the app as the launcher opens it, with the stand-ins up and one approved
 * Google account on the device. Plays the intro, saves the screen to target/agenth.png and prints
 * the texts on it. Surefire's default patterns skip this class; it runs by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    @Test
    fun start() {
        AgenthServer(setOf(APPROVED)).use {
            addGoogleAccount(APPROVED)
            val activity = launchApp()
            idleUntil(4000)

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/agenth.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to target/agenth.png; on it:")
            activity.views().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
                .forEach { println("  ${it.text}") }
        }
    }
}
