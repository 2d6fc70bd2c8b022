/*
 * Implements a no-argument action that hands onUpdateSettings a copy of the stored settings with
 * preySpeedMultiplier fixed at 1.0.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class NormalSpeedAction(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : () -> Unit {
    override fun invoke() {
        // Calling it twice gives the same result, since the multiplier is set, not scaled.
        onUpdateSettings(settings.copy(preySpeedMultiplier = 1.0f))
    }
}
