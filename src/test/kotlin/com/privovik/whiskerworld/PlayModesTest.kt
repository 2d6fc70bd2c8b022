/*
 * Runs one scenario for every non-video PlayMode. A near miss scares a prey into DART with no
 * catch. A tap on a prey catches it, with stats, heat, particles, ripples, the mode's cue and a 26
 * ms vibration. A far tap only counts a pounce, and then a prey becomes catchable again. Taps go
 * through the canvas's touch handling at drawn positions, where y is lifted by hopHeight. The
 * screen size is fixed, so the viewport geometry is the same in every run.
 */
package com.privovik.whiskerworld

import android.content.Context
import android.os.Vibrator
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import com.privovik.whiskerworld.engine.GameEngine
import com.privovik.whiskerworld.engine.GameEngine.AudioCue
import com.privovik.whiskerworld.engine.PreyEntity
import com.privovik.whiskerworld.engine.PreyState
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each prey mode through the running app: touches go to GameCanvasView, its loop drives frames. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayModesTest(private val mode: PlayMode) {
    @get:Rule
    val host = LocalMediaHost()

    @Test
    fun tapsCatchNearMissesScareAndFarMissesOnlyCount() {
        val activity = startApp(GameSettings(mode = mode))
        val engine = activity.gameEngine
        val cues = recordAudioCues(activity)

        // Near miss: just outside the prey's hit circle, toward the middle of the screen.
        val target = awaitCatchablePrey(engine)
        // Reach lands the tap past the scaled hit circle by 14 dp plus 30 px; at density 2 and a
        // scaled radius of 60 px it is 60 + 28 + 30 = 118 px.
        val reach = target.baseRadius * PreyEntity.HITBOX_SCALE + 14f * engine.density + 30f
        val dx = engine.viewportWidth / 2 - target.x
        val dy = engine.viewportHeight / 2 - target.y
        // At least 1 avoids dividing by zero when the prey sits at the screen's centre.
        val len = hypot(dx, dy).coerceAtLeast(1f)
        // Moving toward the centre keeps the tap on screen however close the prey is to an edge.
        activity.gameCanvasView!!.tap(target.x + dx / len * reach, target.y - target.hopHeight + dy / len * reach)
        assertEquals(PreyState.DART, target.state)
        assertEquals(0, engine.snapshotStats().totalCatches)

        // Catch.
        val prey = awaitCatchablePrey(engine)
        activity.tapPrey(prey)
        val stats = engine.snapshotStats()
        assertEquals(1, stats.totalCatches)
        // Two pounces: the near miss and the catch.
        assertEquals(2, stats.totalPounces)
        assertEquals(1, stats.catchesByMode[mode])
        assertTrue(stats.maxHeatValue > 0f)
        assertTrue(engine.particles.active.any { it })
        assertTrue(engine.ripples.active.any { it })
        // The recorded cues go into the failure message; any cue from the mode's set passes.
        assertTrue("$cues", cues.any { it in CATCH_CUES.getValue(mode) })
        // The last vibration of the app's default vibrator lasted 26 ms.
        assertEquals(26L, shadowOf(vibrator()).milliseconds)

        // Far miss: the middle of an empty stretch of screen counts as a pounce only.
        var far = farSpot(engine)
        // Advances 16 ms at a time until some grid point is clear of every prey; there is no
        // timeout.
        while (far == null) {
            runFrames(16)
            far = farSpot(engine)
        }
        activity.gameCanvasView!!.tap(far.first, far.second)
        // The far tap adds a pounce but no catch: 3 pounces, still 1 catch.
        assertEquals(1, engine.snapshotStats().totalCatches)
        assertEquals(3, engine.snapshotStats().totalPounces)

        // The caught prey comes back.
        awaitCatchablePrey(engine)
    }

    /** A point outside every prey's near-miss radius, away from the corners, if there is one. */
    private fun farSpot(engine: GameEngine): Pair<Float, Float>? {
        // 150 dp of clearance, measured to each prey's drawn position; the 3×5 grid spans 30–70%
        // of the width and 20–80% of the height, and the first clear point in order of fx, then
        // fy, wins.
        val clear = 150f * engine.density
        for (fx in listOf(0.3f, 0.5f, 0.7f)) for (fy in listOf(0.2f, 0.35f, 0.5f, 0.65f, 0.8f)) {
            val x = engine.viewportWidth * fx
            val y = engine.viewportHeight * fy
            if (engine.activePreys.all { hypot(it.x - x, it.y - it.hopHeight - y) > clear }) return x to y
        }
        return null
    }

    private fun vibrator(): Vibrator =
        ApplicationProvider.getApplicationContext<Context>().getSystemService(VibratorManager::class.java)!!.defaultVibrator

    companion object {
        /**
         * The cues that count as a catch sound for each mode; getValue fails the test for a mode
         * with no entry.
         */
        private val CATCH_CUES = mapOf(
            PlayMode.BUG_HUNT to setOf(AudioCue.BUG_SPLAT),
            PlayMode.LASER_POINTER to setOf(AudioCue.LASER_CLICK),
            PlayMode.MOUSE_HOLES to setOf(AudioCue.MOUSE_SQUEAK),
            PlayMode.STRING_TUG to setOf(AudioCue.STRING_WHIP),
            PlayMode.BACKYARD_FEEDER to setOf(AudioCue.WING_FLUTTER_STARTLED, AudioCue.CHIPMUNK_CHATTER_EXCITED),
            PlayMode.WHISPERING_MEADOW to setOf(AudioCue.BIRD_CHIRP, AudioCue.RUSTLE),
            PlayMode.KOI_POND to setOf(AudioCue.WATER_SPLASH),
            PlayMode.PEEK_A_BOO_BOX to setOf(AudioCue.BIRD_CHIRP, AudioCue.MOUSE_SQUEAK, AudioCue.RUSTLE),
            PlayMode.SPARK_MOTH to setOf(AudioCue.SPARK_BURST),
        )

        /**
         * One parameter array per non-video mode; "{0}" names each run after its mode.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun modes() = PlayMode.entries.filter { !it.isVideoMode }.map { arrayOf<Any>(it) }
    }
}
