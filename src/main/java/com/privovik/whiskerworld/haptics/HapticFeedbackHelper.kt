/*
 * Plays short vibrations for catches, water taps and menu unlocks on a vibrator looked up once at
 * construction. Each trigger checks enabled, builds a VibrationEffect and passes it to vibrate.
 * vibrate does nothing if no vibrator was found, the hardware has none, or the call throws. From
 * API 31 onward the lookup goes through VibratorManager, and on earlier versions it uses the
 * vibrator service.
 */
package com.privovik.whiskerworld.haptics

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class HapticFeedbackHelper(context: Context) {
    /**
     * Volatile, so a change made on one thread is seen by triggers running on another.
     */
    @Volatile
    var enabled: Boolean = true

    private val vibrator: Vibrator? = resolveVibrator(context.applicationContext)

    fun triggerCatchHaptic() {
        if (!enabled) return
        val effect = VibrationEffect.createOneShot(26L, 210)
        vibrate(effect)
    }

    fun triggerWaterTapHaptic() {
        if (!enabled) return
        val effect = VibrationEffect.createOneShot(12L, 70)
        vibrate(effect)
    }

    fun triggerMenuUnlockHaptic() {
        if (!enabled) return
        // Timings and amplitudes pair up by index: 24 ms at 180, a 50 ms pause, then 32 ms at 220;
        // -1 means the pattern does not repeat.
        val effect = VibrationEffect.createWaveform(
            longArrayOf(0L, 24L, 50L, 32L),
            intArrayOf(0, 180, 0, 220),
            -1
        )
        vibrate(effect)
    }

    private fun vibrate(effect: VibrationEffect) {
        val vib = vibrator ?: return
        try {
            if (!vib.hasVibrator()) return
            vib.vibrate(effect)
        } catch (_: Throwable) {
            // Ignore haptics failures.
        }
    }

    companion object {
        private fun resolveVibrator(context: Context): Vibrator? {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val manager = context.getSystemService(VibratorManager::class.java)
                    manager?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
            } catch (_: Throwable) {
                null
            }
        }
    }
}
