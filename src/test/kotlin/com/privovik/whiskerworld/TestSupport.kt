package com.privovik.whiskerworld

import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.privovik.whiskerworld.audio.CatAudioEngine
import com.privovik.whiskerworld.engine.GameEngine
import com.privovik.whiskerworld.engine.PreyEntity
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.SettingsRepository
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Saves the settings the next start loads, then starts MainActivity and lays it out. The
 * choreographer is paused so that frames come only as the clock advances: the game loop posts a
 * frame from every frame and would never let the looper go idle otherwise.
 */
fun startApp(settings: GameSettings): MainActivity {
    SettingsRepository(ApplicationProvider.getApplicationContext()).save(settings)
    return launchApp()
}

/** Starts MainActivity with whatever settings are saved; LocalMediaHost closes it after the test. */
fun launchApp(): MainActivity {
    ShadowChoreographer.setPostFrameCallbackDelay(FRAME_MS)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    launched += controller
    runFrames(100)
    return controller.get()
}

/** Activities of the running test, closed at its end so that no game loop outlives it. */
val launched = mutableListOf<ActivityController<MainActivity>>()

/** The audio engine's SoundPool, whose shadow tells which real samples were played. */
fun MainActivity.soundPool(): SoundPool =
    CatAudioEngine::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(audioEngine) as SoundPool

/** Puts one finger in the top-left corner zone and one in the bottom-right, and keeps them there. */
fun View.holdOppositeCorners() {
    val t = SystemClock.uptimeMillis()
    val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i } }
    val coords = arrayOf(
        MotionEvent.PointerCoords().apply { x = 10f; y = 10f },
        MotionEvent.PointerCoords().apply { x = width - 10f; y = height - 10f },
    )
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    dispatchTouchEvent(MotionEvent.obtain(t, t, secondDown, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/** Lets the main looper run for the given time, one frame at a time; each frame steps the engine. */
fun runFrames(millis: Long) {
    val frame = ShadowChoreographer.getFrameDelay()
    repeat((millis / frame.toMillis()).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(frame) }
}

const val FRAME_MS = 16

/** Runs the main looper for a while of real time, for background work that shows no end. */
fun settle(millis: Long = 300) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs the main looper until the condition holds; background downloads run meanwhile. */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun View.tap(x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0))
}

/** A prey on screen that a tap at its drawn position would catch, if any. */
fun GameEngine.catchablePrey(): PreyEntity? = activePreys.firstOrNull {
    val y = it.y - it.hopHeight
    it.x in 0f..viewportWidth && y in 0f..viewportHeight && it.containsHit(it.x, y, settings.preySizeMultiplier, 0f)
}

/** Runs frames until some prey can be caught, and returns it. */
fun awaitCatchablePrey(engine: GameEngine, timeoutMs: Long = 15_000): PreyEntity {
    var waited = 0L
    while (true) {
        engine.catchablePrey()?.let { return it }
        check(waited < timeoutMs) { "no catchable prey within $timeoutMs ms" }
        runFrames(16)
        waited += 16
    }
}

/** Taps the canvas where the prey is drawn. */
fun MainActivity.tapPrey(prey: PreyEntity) = gameCanvasView!!.tap(prey.x, prey.y - prey.hopHeight)

/** Records the engine's audio cues on their way to the activity's audio engine. */
fun recordAudioCues(activity: MainActivity): List<GameEngine.AudioCue> {
    val cues = mutableListOf<GameEngine.AudioCue>()
    val toAudioEngine = activity.gameEngine.onAudioCue
    activity.gameEngine.onAudioCue = {
        cues += it
        toAudioEngine?.invoke(it)
    }
    return cues
}

/**
 * Holds two opposite corners until the owner menu opens. The game loop stops while the menu is
 * open, so the choreographer may then run frames as fast as the Compose rule asks for them.
 */
fun MainActivity.openOwnerMenu(compose: ComposeTestRule) {
    gameCanvasView!!.holdOppositeCorners()
    runFrames(2_100)
    check(ownerMenuOpen) { "the owner menu did not open" }
    ShadowChoreographer.setPaused(false)
    compose.waitForIdle()
}
