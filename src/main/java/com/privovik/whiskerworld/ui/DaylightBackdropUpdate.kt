/*
 * Implements a Boolean callback that hands onUpdateSettings a copy of the stored settings with
 * daylightBackdrop set to the received flag.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class DaylightBackdropUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Other fields are taken from the settings snapshot held since construction.
        onUpdateSettings(settings.copy(daylightBackdrop = it))
    }
}
