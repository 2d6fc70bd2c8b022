/*
 * Callback that forwards owner-menu settings changes to the activity's change handler.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.model.GameSettings

internal class OwnerSettingsChangedHandler(private val activity: MainActivity) : Function1<GameSettings, Unit> {
    override fun invoke(updated: GameSettings) {
        activity.handleOwnerSettingsChange(updated)
    }
}
