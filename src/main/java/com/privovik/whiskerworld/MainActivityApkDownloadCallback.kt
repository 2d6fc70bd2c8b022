/*
 * Reports download progress by replacing the activity's update state with a Downloading state
 * carrying the update info and the given percentage.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.update.UpdateCheckState
import com.privovik.whiskerworld.update.UpdateInfo

internal class MainActivityApkDownloadCallback(private val activity: MainActivity, private val info: UpdateInfo) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        activity.updateState = UpdateCheckState.Downloading(info, pct)
    }
}
