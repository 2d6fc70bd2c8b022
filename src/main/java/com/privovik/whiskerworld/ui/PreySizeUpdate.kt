package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class PreySizeUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Float) -> Unit {
    /**
     * Stores the size multiplier as given; no clamping or rounding happens here.
     */
    override fun invoke(it: Float) {
        onUpdateSettings(settings.copy(preySizeMultiplier = it))
    }
}
