package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

private class ScaleFloatIdx2Update(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Float) -> Unit {
    /**
     * Stores the scale as given; no clamping or rounding happens here.
     */
    override fun invoke(it: Float) {
        onUpdateSettings(settings.copy(catScale = it))
    }
}
