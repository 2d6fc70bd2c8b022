package com.privovik.whiskerworld.ui

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode

private class PlayModeCatTvAction(
    private val onUpdateSettings: (GameSettings) -> Unit,
    private val settings: GameSettings
) : () -> Unit {
    /**
     * Always selects CAT_TV, whatever mode the captured settings held before.
     */
    override fun invoke() {
        onUpdateSettings(settings.copy(playMode = PlayMode.CAT_TV))
    }
}
