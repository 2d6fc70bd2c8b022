/*
 * Records pounces on a 4 x 4 HeatmapTracker and checks where heat lands, how catches are counted
 * per mode and that a snapshot keeps its values after later pounces. The fourth recordPounce
 * argument is a catch count.
 */
package com.privovik.whiskerworld.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeatmapTrackerTest {
    private val tracker = HeatmapTracker(cols = 4, rows = 4)

    private fun warmCells() = tracker.snapshot().heatmapGrid.count { it > 0f }

    @Test
    fun aPounceWarmsItsCellAndBleedsOnlyIntoNeighboursOnTheGrid() {
        // 0.6 x 4 = 2.4, giving column 2 and row 2, index 10: that cell gets 1 and its eight
        // neighbours 0.25 each.
        tracker.recordPounce(0.6f, 0.6f, PlayMode.BUG_HUNT, 0)
        val grid = tracker.snapshot().heatmapGrid
        assertEquals(1f, grid[2 * 4 + 2])
        assertEquals(8, grid.count { it == 0.25f })

        tracker.reset()
        // On the left edge only five neighbours exist. The centre reads 4, that is 1 plus 1.5 per
        // catch.
        tracker.recordPounce(0f, 0.5f, PlayMode.BUG_HUNT, 2)
        assertEquals(6, warmCells())
        assertEquals(4f, tracker.snapshot().maxHeatValue)

        tracker.reset()
        // x and y of 1 map to the last column and row, index 15, with three neighbours; one catch
        // gives 2.5.
        tracker.recordPounce(1f, 1f, PlayMode.BUG_HUNT, 1)
        assertEquals(4, warmCells())
        assertEquals(2.5f, tracker.snapshot().heatmapGrid[15])
    }

    @Test
    fun catchesAreCountedByModeAndASnapshotIsACopy() {
        tracker.recordPounce(0.5f, 0.5f, PlayMode.BUG_HUNT, 2)
        tracker.recordPounce(0.5f, 0.5f, PlayMode.KOI_POND, 1)
        tracker.recordPounce(0.5f, 0.5f, PlayMode.KOI_POND, 0)
        val snapshot = tracker.snapshot()
        assertEquals(3, snapshot.totalCatches)
        assertEquals(3, snapshot.totalPounces)
        assertEquals(100, snapshot.hitRatePercent)
        assertEquals(2, snapshot.catchesByMode[PlayMode.BUG_HUNT])
        assertEquals(1, snapshot.catchesByMode[PlayMode.KOI_POND])
        assertEquals(0, snapshot.catchesByMode[PlayMode.CAT_TV])

        tracker.recordPounce(0.5f, 0.5f, PlayMode.BUG_HUNT, 0)
        // A pounce with no catch adds 1 + 8 x 0.25 = 3 to the live grid while the earlier snapshot
        // stays put.
        assertEquals(snapshot.heatmapGrid.sum() + 3f, tracker.snapshot().heatmapGrid.sum())
        assertEquals(75, tracker.snapshot().hitRatePercent)
    }
}
