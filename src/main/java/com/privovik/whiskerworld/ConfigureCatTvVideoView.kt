/*
 * Update callback for the Cat TV view that re-applies the activity's clips and audio settings,
 * then pauses or resumes playback to match the owner menu.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.view.CatTvVideoView

internal class ConfigureCatTvVideoView(private val activity: MainActivity) : Function1<CatTvVideoView, Unit> {
    override fun invoke(tv: CatTvVideoView) {
        tv.setClips(activity.catTvClips)
        tv.setVolume(
            activity.uiSettings.audioVolume,
            activity.uiSettings.realAudioEnabled
        )
        if (activity.ownerMenuOpen) tv.pausePlayback() else tv.resumePlayback()
    }
}
