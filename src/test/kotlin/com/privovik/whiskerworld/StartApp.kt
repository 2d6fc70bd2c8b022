package com.privovik.whiskerworld

import android.graphics.Bitmap
import android.graphics.Canvas
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README): saves the mode given by -Dwhiskerworld.mode, starts
 * MainActivity against a media host on 127.0.0.1, plays a few seconds with some taps and writes
 * a screenshot of the window under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val host = LocalMediaHost()

    @Test
    fun start() {
        val mode = PlayMode.valueOf(System.getProperty("whiskerworld.mode", PlayMode.BUG_HUNT.name))
        val activity = startApp(GameSettings(mode = mode))
        val canvas = activity.gameCanvasView!!
        repeat(4) {
            runFrames(1000)
            activity.gameEngine.activePreys.firstOrNull()?.let { canvas.tap(it.x, it.y) }
        }
        runFrames(300)
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/whiskerworld-${mode.name.lowercase()}.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of ${mode.displayName} written to $file")
    }
}
