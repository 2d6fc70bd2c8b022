/*
 * Implements a no-argument action that hands onUpdateSettings a copy of the stored settings with
 * mode set to PlayMode.CAT_TV.
 */
package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode

internal class PlayModeCatTvAction(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : () -> Unit {
    override fun invoke() {
        // The mode is hard-coded here rather than passed in, unlike PlayModeAction, so each call
        // sends CAT_TV.
        onUpdateSettings(settings.copy(mode = PlayMode.CAT_TV))
    }
}
