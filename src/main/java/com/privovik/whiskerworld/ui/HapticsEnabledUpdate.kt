/*
 * Implements a Boolean callback that hands onUpdateSettings a copy of the stored settings with
 * hapticsEnabled set to the received flag.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class HapticsEnabledUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The copy keeps every other field exactly as in the snapshot given at construction.
        onUpdateSettings(settings.copy(hapticsEnabled = it))
    }
}
