/*
 * Callback that hands a downloaded update file and its update info to the activity for
 * installation.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.update.UpdateInfo
import java.io.File

internal class InstallDownloadedApkHandler(private val activity: MainActivity) : Function2<File, UpdateInfo, Unit> {
    override fun invoke(
        file: File,
        info: UpdateInfo
    ) {
        activity.installDownloadedApk(file, info)
    }
}
