/*
 * Implements a no-argument action that hands onUpdateSettings a copy of the stored settings with
 * mode replaced by the PlayMode supplied at construction.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode

internal class PlayModeAltAction(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings,
    private val mode: PlayMode
) : () -> Unit {
    override fun invoke() {
        // Its behaviour matches PlayModeAction: the mode and base settings are fixed at
        // construction and reused on every call.
        onUpdateSettings(settings.copy(mode = mode))
    }
}
