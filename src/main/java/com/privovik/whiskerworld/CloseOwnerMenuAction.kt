/*
 * Callback that asks the activity to close the owner menu.
 */
package com.privovik.whiskerworld

internal class CloseOwnerMenuAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.closeOwnerMenu()
    }
}
