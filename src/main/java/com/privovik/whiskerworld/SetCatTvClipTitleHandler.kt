/*
 * Callback that stores the current Cat TV clip title on the activity.
 */
package com.privovik.whiskerworld

internal class SetCatTvClipTitleHandler(private val activity: MainActivity) : Function1<String, Unit> {
    override fun invoke(title: String) {
        activity.currentCatTvClipTitle = title
    }
}
