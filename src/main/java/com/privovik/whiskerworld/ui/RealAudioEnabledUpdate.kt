/*
 * Implements a Boolean callback that hands onUpdateSettings a copy of the stored settings with
 * realAudioEnabled set to the received flag.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class RealAudioEnabledUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The copy keeps all other fields from the settings captured at construction.
        onUpdateSettings(settings.copy(realAudioEnabled = it))
    }
}
