/*
 * Callback that skips any attached Cat TV view to its next clip.
 */
package com.privovik.whiskerworld

internal class AdvanceCatTvClipAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.catTvVideoView?.advanceToNextClip()
    }
}
