/*
 * Steps GameEngine by hand in 0.05 s ticks and records every callback it fires, so each test can
 * assert on catches, pounces, audio and haptic cues, menu unlocks, mode rotation and Cat TV clip
 * requests. Taps and holds go straight to the pointer methods with chosen ids, and nothing moves
 * unless a helper calls update. Prey-seeking helpers poll up to 600 ticks, which is 30 s of game
 * time, before failing.
 */
package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.catchablePrey
import com.privovik.whiskerworld.engine.GameEngine.AudioCue
import com.privovik.whiskerworld.engine.GameEngine.HapticCue
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The engine's rules, stepped by hand on a 1080 x 1920 viewport at density 3. Robolectric runs it
 * too: outside its sandbox, Kotlin's first look at android.os.Build breaks that class for the
 * Robolectric tests that follow in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class GameEngineTest {
    /**
     * JUnit makes a new instance for each test method, so these recorders start empty in every
     * test.
     */
    private val cues = mutableListOf<AudioCue>()
    private val haptics = mutableListOf<HapticCue>()
    private var unlocks = 0
    private val rotations = mutableListOf<PlayMode>()
    private var clipRequests = 0

    private fun engine(settings: GameSettings) = GameEngine(
        initialSettings = settings,
        onAudioCue = { cues += it },
        onHapticCue = { haptics += it },
        onOwnerMenuUnlocked = { unlocks++ },
        onModeAutoRotated = { rotations += it },
        onCatTvNextClipRequested = { clipRequests++ },
    ).apply { setViewport(1080f, 1920f, 3f) }

    /**
     * Rounds seconds into whole ticks: 1.9 s is 38 updates and 4.1 s is 82.
     */
    private fun GameEngine.run(seconds: Float) = repeat((seconds / 0.05f).roundToInt()) { update(0.05f) }

    /**
     * Down and up on pointer 7 with no update between them make one instant tap at a point.
     */
    private fun GameEngine.tap(x: Float, y: Float) {
        onPointerDown(7, x, y)
        onPointerUp(7)
    }

    /**
     * Returns the live prey entity, so later assertions see its state change after taps.
     */
    private fun GameEngine.awaitPause(): PreyEntity {
        repeat(600) {
            activePreys.firstOrNull { it.state == PreyState.PAUSE }?.let { return it }
            update(0.05f)
        }
        fail("no prey paused")
        // JUnit's fail is typed as returning nothing to Kotlin, so this throw gives the function
        // its PreyEntity result type.
        throw AssertionError()
    }

    private fun GameEngine.catchOne() {
        repeat(600) {
            catchablePrey()?.let {
                // Aims at y minus hopHeight, offsetting the prey's current hop.
                tap(it.x, it.y - it.hopHeight)
                return
            }
            update(0.05f)
        }
        fail("nothing to catch")
    }

    @Test
    fun aTapCatchesAPreyANearMissScaresItAndAFarMissOnlyCounts() {
        val e = engine(GameSettings(mode = PlayMode.BUG_HUNT))
        val bug = e.awaitPause()

        // Moves 600 px toward the screen's middle, so the tap stays on screen and lands well
        // beyond the near-miss radius.
        e.tap(bug.x, if (bug.y < 960f) bug.y + 600f else bug.y - 600f)
        assertEquals(PreyState.PAUSE, bug.state)
        assertEquals(1, e.snapshotStats().totalPounces)

        // Outside the hit circle (about 171 px) but inside the 435 px near-miss radius.
        e.tap(bug.x - 250f, bug.y)
        assertEquals(PreyState.DART, bug.state)
        assertTrue(bug.isFleeDart)
        assertEquals(0, e.snapshotStats().totalCatches)

        val again = e.awaitPause()
        e.tap(again.x, again.y)
        assertEquals(PreyState.HIDE, again.state)
        assertEquals(1, e.snapshotStats().totalCatches)
        // Three taps in all: the far miss, the near miss and the catch.
        assertEquals(3, e.snapshotStats().totalPounces)
        assertTrue(AudioCue.BUG_SPLAT in cues)
        assertTrue(HapticCue.CATCH in haptics)
        assertTrue(e.particles.active.any { it })
        assertTrue(e.ripples.active.any { it })
    }

    @Test
    fun oppositeCornersHeldForTwoSecondsUnlockTheMenuOnce() {
        val e = engine(GameSettings(mode = PlayMode.CAT_TV))
        // Top-left and bottom-right corners.
        e.onPointerDown(0, 20f, 20f)
        e.onPointerDown(1, 1060f, 1900f)
        // 38 ticks fall short of 2 s; the next 4 ticks cross it.
        e.run(1.9f)
        assertEquals(0, unlocks)
        e.run(0.2f)
        assertEquals(1, unlocks)
        assertEquals(listOf(HapticCue.MENU_UNLOCK), haptics)
        // Keeping the hold 3 s longer fires no second unlock, and held fingers never count as
        // pounces.
        e.run(3f)
        assertEquals(1, unlocks)
        assertEquals(0, e.snapshotStats().totalPounces)

        // Adjacent corners never unlock, and lifting a finger cancels the hold.
        e.clearActiveTouches()
        // Top-left and top-right are adjacent.
        e.onPointerDown(2, 20f, 20f)
        e.onPointerDown(3, 1060f, 20f)
        e.run(3f)
        e.clearActiveTouches()
        // Top-right and bottom-left are opposite, but lifting pointer 5 after 1.5 s restarts
        // nothing.
        e.onPointerDown(4, 1060f, 20f)
        e.onPointerDown(5, 20f, 1900f)
        e.run(1.5f)
        e.onPointerUp(5)
        e.run(1f)
        assertEquals(1, unlocks)
    }

    @Test
    fun catTvAsksForTheNextClipOnEveryFourthTapAtMostOncePerFourSeconds() {
        val e = engine(GameSettings(mode = PlayMode.CAT_TV))
        repeat(3) { e.tap(540f, 960f) }
        assertEquals(0, clipRequests)
        e.tap(540f, 960f)
        assertEquals(1, clipRequests)
        // Taps five to eight fall within 4 s of the first request, so the eighth tap asks for
        // nothing.
        repeat(4) { e.tap(540f, 960f) }
        assertEquals(1, clipRequests)
        e.run(4.1f)
        repeat(4) { e.tap(540f, 960f) }
        assertEquals(2, clipRequests)
        // Every one of the twelve taps in Cat TV counts as a catch.
        assertEquals(12, e.snapshotStats().totalCatches)
    }

    @Test
    fun autoRotateMovesToTheNextModeEvery180Seconds() {
        val e = engine(GameSettings(mode = PlayMode.SPARK_MOTH, autoRotateModes = true))
        e.run(1f)
        // The countdown is 180 minus elapsed whole seconds.
        assertEquals(179, e.secondsUntilAutoRotate)
        e.run(178.9f)
        assertEquals(PlayMode.SPARK_MOTH, e.settings.mode)
        // Crossing 180 s moves SPARK_MOTH to the next mode, CAT_TV, and reports it once.
        e.run(0.2f)
        assertEquals(PlayMode.CAT_TV, e.settings.mode)
        assertEquals(listOf(PlayMode.CAT_TV), rotations)

        // Turning auto-rotate off freezes the mode and shows the countdown as 0.
        e.applySettings(e.settings.copy(autoRotateModes = false))
        e.run(200f)
        assertEquals(PlayMode.CAT_TV, e.settings.mode)
        assertEquals(0, e.secondsUntilAutoRotate)
    }

    @Test
    fun progressiveDifficultyAddsPreyAsCatchesGrowAndOtherwiseMaxPreyCountRules() {
        val e = engine(GameSettings(mode = PlayMode.MOUSE_HOLES, progressiveDifficulty = true, maxPreyCount = 1))
        assertEquals(1, e.activePreys.size)
        while (e.snapshotStats().totalCatches < 9) {
            e.catchOne()
            val catches = e.snapshotStats().totalCatches
            // Prey count is 1 below 3 catches, 2 from 3 to 7 and 3 from 8, even though
            // maxPreyCount is 1.
            assertEquals(if (catches < 3) 1 else if (catches < 8) 2 else 3, e.activePreys.size)
        }
        e.resetSessionStats()
        assertEquals(1, e.activePreys.size)

        // With progressive difficulty off, maxPreyCount alone sets the count.
        e.applySettings(e.settings.copy(progressiveDifficulty = false, maxPreyCount = 4))
        assertEquals(4, e.activePreys.size)
    }
}
