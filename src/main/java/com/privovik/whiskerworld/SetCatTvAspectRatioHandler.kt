/*
 * Stores the Cat TV aspect ratio clamped to 0.5–3.0, so 4.0 becomes 3.0.
 */
package com.privovik.whiskerworld

internal class SetCatTvAspectRatioHandler(private val activity: MainActivity) : Function1<Float, Unit> {
    override fun invoke(ratio: Float) {
        activity.catTvAspectRatio = ratio.coerceIn(minimumValue = 0.5f, maximumValue = 3.0f)
    }
}
