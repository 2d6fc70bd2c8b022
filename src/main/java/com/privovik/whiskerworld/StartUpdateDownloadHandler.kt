/*
 * Callback that asks the activity to start downloading the given update.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.update.UpdateInfo

internal class StartUpdateDownloadHandler(private val activity: MainActivity) : Function1<UpdateInfo, Unit> {
    override fun invoke(info: UpdateInfo) {
        activity.startUpdateDownload(info)
    }
}
