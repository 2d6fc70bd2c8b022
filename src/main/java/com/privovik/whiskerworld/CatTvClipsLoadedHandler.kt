/*
 * Stores loaded Cat TV clips and their expected total on the activity, then pushes the clips into
 * the video view if one exists.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.cattv.ResolvedCatTvClip

internal class CatTvClipsLoadedHandler(private val activity: MainActivity) : Function2<List<ResolvedCatTvClip>, Int, Unit> {
    override fun invoke(
        clips: List<ResolvedCatTvClip>,
        totalExpected: Int
    ) {
        // Stored first so a view created later picks these clips up during its own setup.
        activity.catTvClips = clips
        activity.catTvTotalExpected = totalExpected
        activity.catTvVideoView?.setClips(clips)
    }
}
