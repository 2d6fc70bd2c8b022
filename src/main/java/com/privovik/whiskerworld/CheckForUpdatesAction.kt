/*
 * Callback that starts an update check on the activity with true.
 */
package com.privovik.whiskerworld

internal class CheckForUpdatesAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.checkForUpdates(true)
    }
}
