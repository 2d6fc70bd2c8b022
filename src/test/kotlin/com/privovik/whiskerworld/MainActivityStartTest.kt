/*
 * Starts the app in BUG_HUNT and checks that the canvas is attached, the engine runs the saved
 * mode and prey have already spawned during the 100 ms of frames that launchApp runs.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val host = LocalMediaHost()

    @Test
    fun startShowsTheCanvasAndSpawnsPreyInAPreyMode() {
        val activity = startApp(GameSettings(mode = PlayMode.BUG_HUNT))

        // Fails the test here if the activity has no canvas view.
        val canvas = activity.gameCanvasView!!
        assertTrue(canvas.isAttachedToWindow)
        assertEquals(PlayMode.BUG_HUNT, activity.gameEngine.settings.mode)
        assertTrue(activity.gameEngine.activePreys.isNotEmpty())
    }
}
