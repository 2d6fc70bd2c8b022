package com.privovik.whiskerworld.update

import java.io.File

/**
 * What the owner menu shows of the update flow, from the check through the download.
 */
sealed class UpdateCheckState {
    data object Idle : UpdateCheckState()
    data object Checking : UpdateCheckState()
    data object UpToDate : UpdateCheckState()
    data class Available(val info: UpdateInfo) : UpdateCheckState()
    data class Downloading(val info: UpdateInfo, val pct: Int) : UpdateCheckState()
    data class Downloaded(val file: File, val info: UpdateInfo) : UpdateCheckState()
    data class Failed(val message: String) : UpdateCheckState()
}
