/*
 * Runs the game loop of a started MainActivity and checks three behaviours: a catch plays the
 * mode's real sample through the audio engine's SoundPool, idle time raises a summon cue, and
 * auto-rotation changes the mode and saves it. Frames come only as runFrames advances the clock,
 * so the milliseconds given to it act as game time.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.engine.GameEngine.AudioCue
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.model.SettingsRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The running app's loop: sounds of a catch, summons when idle, auto-rotation. */
@RunWith(RobolectricTestRunner::class)
class GameLoopTest {
    @get:Rule
    val host = LocalMediaHost()

    @Test
    fun aCatchPlaysTheModesSoundThroughTheAudioEngine() {
        val activity = startApp(GameSettings(mode = PlayMode.MOUSE_HOLES))
        val pool = activity.soundPool()
        // Marks the squeak sample as loaded in the shadow pool before the catch that should play
        // it.
        shadowOf(pool).notifyResourceLoaded(R.raw.real_mouse_squeak, true)

        activity.tapPrey(awaitCatchablePrey(activity.gameEngine))

        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.real_mouse_squeak))
    }

    @Test
    fun eightIdleSecondsRaiseASummonCue() {
        val activity = startApp(GameSettings(mode = PlayMode.MOUSE_HOLES))
        val cues = recordAudioCues(activity)
        // 7,500 ms is 468 frames of 16 ms, just under eight seconds, so no squeak is expected yet;
        // 800 ms more crosses it.
        runFrames(7_500)
        assertFalse(AudioCue.MOUSE_SQUEAK in cues)
        runFrames(800)
        assertTrue(AudioCue.MOUSE_SQUEAK in cues)
    }

    @Test
    fun autoRotateMovesOnAfter180SecondsAndTheActivitySavesTheMode() {
        val activity = startApp(GameSettings(mode = PlayMode.STRING_TUG, autoRotateModes = true))
        // 50 ms frames make 181 s take 3,620 frames instead of about 11,300 at 16 ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50))
        runFrames(181_000)
        assertEquals(PlayMode.BACKYARD_FEEDER, activity.gameEngine.settings.mode)
        assertEquals(PlayMode.BACKYARD_FEEDER, activity.uiSettings.mode)
        // A fresh repository load shows that the activity also saved the new mode, not only the
        // engine and the UI.
        assertEquals(PlayMode.BACKYARD_FEEDER, SettingsRepository(activity).load().mode)
    }
}
