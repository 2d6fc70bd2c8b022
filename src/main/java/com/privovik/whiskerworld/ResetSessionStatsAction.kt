/*
 * Clears session stats, then refreshes the activity's stats snapshot and any heatmap overlay from
 * the cleared data.
 */
package com.privovik.whiskerworld

internal class ResetSessionStatsAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.gameEngine.resetSessionStats()
        activity.statsSnapshot = activity.gameEngine.snapshotStats()
        activity.gameCanvasView?.refreshHeatmapOverlay()
    }
}
