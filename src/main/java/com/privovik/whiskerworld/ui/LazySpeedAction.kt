/*
 * Implements a no-argument action that hands onUpdateSettings a copy of the stored settings with
 * preySpeedMultiplier fixed at 0.7.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class LazySpeedAction(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : () -> Unit {
    override fun invoke() {
        // The value ignores the current multiplier, so repeated calls always give 0.7.
        onUpdateSettings(settings.copy(preySpeedMultiplier = 0.7f))
    }
}
