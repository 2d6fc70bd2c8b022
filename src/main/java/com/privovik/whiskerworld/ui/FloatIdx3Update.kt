package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

private class FloatIdx3Update(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Float) -> Unit {
    /**
     * Stores the opacity as given; no clamping or rounding happens here.
     */
    override fun invoke(it: Float) {
        onUpdateSettings(settings.copy(laserOpacity = it))
    }
}
