/*
 * Turns the max-prey slider's float into a whole prey count, taking every other field from the
 * settings captured at construction.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings
import kotlin.math.roundToInt

internal class MaxPreyCountUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        // Rounds, then clamps to 1..5: 2.5 becomes 3, 0.2 becomes 1, 7.0 becomes 5.
        onUpdateSettings(settings.copy(maxPreyCount = it.roundToInt().coerceIn(1, 5)))
    }
}
