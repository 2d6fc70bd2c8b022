/*
 * On dispose, releases the Cat TV player and clears the activity's view reference.
 */
package com.privovik.whiskerworld

import androidx.compose.runtime.DisposableEffectResult

internal class CatTvPlayerDisposer(private val activity: MainActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.catTvVideoView?.releasePlayer()
        activity.catTvVideoView = null
    }
}
