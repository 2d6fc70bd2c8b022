/*
 * Implements a Boolean callback that hands onUpdateSettings a copy of the stored settings with
 * showLiveHeatmap set to the received flag.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class ShowLiveHeatmapUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Each call starts from the same constructor snapshot, so earlier toggles are not carried
        // over.
        onUpdateSettings(settings.copy(showLiveHeatmap = it))
    }
}
