/*
 * Factory that builds the Cat TV video view, registers it on the activity, wires the title and
 * aspect-ratio callbacks, then applies clips, volume and pause state.
 */
package com.privovik.whiskerworld

import android.content.Context
import com.privovik.whiskerworld.view.CatTvVideoView

internal class CreateCatTvVideoView(private val activity: MainActivity) : Function1<Context, CatTvVideoView> {
    override fun invoke(ctx: Context): CatTvVideoView =
        CatTvVideoView(ctx).apply {
            // Registered before setup so the clip-loaded and dispose handlers can reach this view.
            activity.catTvVideoView = this
            onCurrentClipChanged = SetCatTvClipTitleHandler(activity)
            onVideoAspectRatioChanged = SetCatTvAspectRatioHandler(activity)
            setClips(activity.catTvClips)
            setVolume(
                activity.uiSettings.audioVolume,
                activity.uiSettings.realAudioEnabled
            )
            if (activity.ownerMenuOpen) pausePlayback() else resumePlayback()
        }
}
