package com.privovik.whiskerworld

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.SettingsRepository
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Saves the settings the next start loads, then starts MainActivity and lays it out. The
 * choreographer is paused so that frames come only as the clock advances: the game loop posts a
 * frame from every frame and would never let the looper go idle otherwise.
 */
fun startApp(settings: GameSettings): MainActivity {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    SettingsRepository(ApplicationProvider.getApplicationContext()).save(settings)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { runFrames(100) }
}

/** Lets the main looper run for the given time; the canvas steps the engine once a frame. */
fun runFrames(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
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
