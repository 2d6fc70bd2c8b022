/*
 * Implements a no-argument action that hands onUpdateSettings a copy of the stored settings with
 * mode replaced by the PlayMode supplied at construction.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode

internal class PlayModeAction(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings,
    private val mode: PlayMode
) : () -> Unit {
    override fun invoke() {
        // Both the mode and the base settings are fixed when the object is built, so each call
        // sends the same result.
        onUpdateSettings(settings.copy(mode = mode))
    }
}
