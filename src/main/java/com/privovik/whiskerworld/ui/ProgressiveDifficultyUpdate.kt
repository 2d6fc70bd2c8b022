/*
 * Implements a Boolean callback that hands onUpdateSettings a copy of the stored settings with
 * progressiveDifficulty set to the received flag.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings

internal class ProgressiveDifficultyUpdate(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Other fields come from the snapshot given at construction, not from any later settings.
        onUpdateSettings(settings.copy(progressiveDifficulty = it))
    }
}
