/*
 * Implements a Boolean callback that hands onUpdateSettings a copy of the stored settings with
 * autoRotateModes set to the received flag.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class AutoRotateModesUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Each call copies the same constructor snapshot, so other fields do not pick up later
        // changes.
        onUpdateSettings(settings.copy(autoRotateModes = it))
    }
}
