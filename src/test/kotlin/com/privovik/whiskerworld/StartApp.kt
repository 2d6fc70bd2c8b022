package com.privovik.whiskerworld

import android.graphics.Bitmap
import android.graphics.Canvas
import com.privovik.whiskerworld.engine.GameEngine
import com.privovik.whiskerworld.engine.PreyEntity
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
        if (!mode.isVideoMode) {
            repeat(3) {
                runFrames(600)
                activity.tapPrey(awaitCatchablePrey(activity.gameEngine))
            }
            // The shot waits for a prey out in the open rather than peeking at an edge.
            val engine = activity.gameEngine
            var frames = 0
            while (frames++ < 1200 && engine.catchablePrey()?.let { inOpen(engine, it) } != true) runFrames(16)
        } else {
            runFrames(2000)
        }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/whiskerworld-${mode.name.lowercase()}.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of ${mode.displayName} written to $file")
    }

    private fun inOpen(engine: GameEngine, prey: PreyEntity) =
        prey.x in engine.viewportWidth * 0.2f..engine.viewportWidth * 0.8f &&
            prey.y in engine.viewportHeight * 0.2f..engine.viewportHeight * 0.8f
}
