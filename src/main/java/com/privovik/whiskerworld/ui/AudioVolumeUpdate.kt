/*
 * Implements a Float callback that hands onUpdateSettings a copy of the stored settings with
 * audioVolume set to the received value.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class AudioVolumeUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        // The copy starts from the settings captured at construction, so every other field comes
        // from that snapshot.
        onUpdateSettings(settings.copy(audioVolume = it))
    }
}
