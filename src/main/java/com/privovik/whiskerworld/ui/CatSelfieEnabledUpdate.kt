/*
 * Implements a Boolean callback that hands onUpdateSettings a copy of the stored settings with
 * catSelfieEnabled set to the received flag.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class CatSelfieEnabledUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Other fields come from the settings passed at construction, not from any newer state.
        onUpdateSettings(settings.copy(catSelfieEnabled = it))
    }
}
