/*
 * Callback that opens the update download page in a browser through the update checker.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.update.PounceUpdateChecker

internal class OpenDownloadPageAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        PounceUpdateChecker.openDownloadPageInBrowser(activity)
    }
}
