/*
 * Opens the owner menu of a running MOUSE_HOLES app by holding two opposite corners and checks
 * what it does: pausing the game until Close, passing changes to the engine, the repository and a
 * relaunch, showing and resetting stats, playing a test sound and exiting. The app starts fresh
 * before each test. openOwnerMenu holds the corners for 2.1 s of frames and then unpauses the
 * choreographer so the Compose rule can drive the menu. Wherever the game loop must run again, the
 * test pauses it once more.
 */
package com.privovik.whiskerworld

import android.content.Context
import android.os.VibratorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.model.SettingsRepository
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The owner menu of the running app, driven through the Compose UI test rule. */
@RunWith(RobolectricTestRunner::class)
class OwnerMenuTest {
    // The compose rule outlives the host, which closes the app while Compose can still settle.
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val host = LocalMediaHost()

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Each test gets its own activity; the host rule closes it afterwards.
        activity = startApp(GameSettings(mode = PlayMode.MOUSE_HOLES))
    }

    @Test
    fun holdingOppositeCornersOpensTheMenuAndPausesTheGameUntilClose() {
        activity.openOwnerMenu(compose)
        assertTrue(activity.ownerMenuOpen)
        compose.onNodeWithText("Owner Menu").assertExists()
        val vibrator = activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // An Android vibration timings array: wait 0 ms, vibrate 24, pause 50, vibrate 32; the
        // opening must use exactly this pattern.
        assertArrayEquals(longArrayOf(0L, 24L, 50L, 32L), shadowOf(vibrator).pattern)
        // 500 ms of frames with the menu open must leave the game clock where it was.
        val frozenAt = activity.gameEngine.elapsedTimeSec
        runFrames(500)
        assertEquals(frozenAt, activity.gameEngine.elapsedTimeSec)

        compose.onNodeWithText("Close").performClick()
        ShadowChoreographer.setPaused(true) // the loop runs again: frames only as the clock advances
        // With the choreographer paused again, these frames step the engine, so its clock must
        // move past the frozen value.
        runFrames(500)
        assertFalse(activity.ownerMenuOpen)
        assertNotEquals(frozenAt, activity.gameEngine.elapsedTimeSec)
    }

    @Test
    fun menuChangesReachTheEngineAndSurviveARestart() {
        activity.openOwnerMenu(compose)
        // One click flips haptics; the test expects it off afterwards, starting from the settings
        // startApp saved.
        compose.onNodeWithText("Haptics").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Prey speed").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.4f) }
        compose.onNodeWithText(PlayMode.KOI_POND.displayName).performScrollTo().performClick()

        val settings = activity.gameEngine.settings
        assertFalse(settings.hapticsEnabled)
        assertFalse(activity.hapticHelper.enabled)
        // Compared as a float within 0.01 of the value set.
        assertEquals(1.4f, settings.preySpeedMultiplier, 0.01f)
        assertEquals(PlayMode.KOI_POND, settings.mode)

        // The menu must have saved exactly the engine's settings.
        assertEquals(settings, SettingsRepository(activity).load())
        // launchApp saves nothing, so a second activity reads the same settings back; the host
        // closes both.
        assertEquals(settings, launchApp().gameEngine.settings)
    }

    @Test
    fun statsShowAndResetTestSoundPlaysAndExitFinishes() {
        // One catch before the menu opens, so the stats show 1 in total and 1 for Mouse Holes.
        activity.tapPrey(awaitCatchablePrey(activity.gameEngine))
        activity.openOwnerMenu(compose)
        // Matched as a substring, since the node holds more text than the count.
        compose.onNodeWithText("Catches: 1", substring = true).assertExists()
        compose.onNodeWithText("Mouse Holes: 1").assertExists()
        compose.onNodeWithText("Paw Pounce Heatmap").assertExists()

        compose.onNodeWithText("Reset stats").performScrollTo().performClick()
        compose.onNodeWithText("Catches: 0", substring = true).assertExists()
        // The reset clears pounces as well as catches.
        assertEquals(0, activity.gameEngine.snapshotStats().totalPounces)

        val pool = activity.soundPool()
        shadowOf(pool).notifyResourceLoaded(R.raw.real_mouse_squeak, true)
        compose.onNodeWithText("Test sound").performScrollTo().performClick()
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.real_mouse_squeak))

        compose.onNodeWithText("Exit app").performScrollTo().performClick()
        // Exit finishes the activity rather than only closing the menu.
        assertTrue(activity.isFinishing)
    }
}
