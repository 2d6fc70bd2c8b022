package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class PreySpeedUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Float) -> Unit {
    /**
     * Stores the speed multiplier as given; no clamping or rounding happens here.
     */
    override fun invoke(it: Float) {
        onUpdateSettings(settings.copy(preySpeedMultiplier = it))
    }
}
