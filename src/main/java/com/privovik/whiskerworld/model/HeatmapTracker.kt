/*
 * Accumulates pounce heat on a grid, plus catch and pounce totals, all guarded by one lock so a
 * snapshot never sees a half-applied pounce. recordPounce maps a normalized point to a cell and
 * spreads weight over that cell and its in-bounds neighbours; snapshot returns copies of the
 * state, and reset zeroes everything.
 */
package com.privovik.whiskerworld.model

import java.util.EnumMap

/**
 * Cumulative counts of where the cat paws at most. Coordinates are
 * normalized screen positions.
 */
class HeatmapTracker(
    val cols: Int = 12,
    val rows: Int = 20
) {
    private val lock = Object()
    /**
     * Row-major layout: cell (row, col) lives at row * cols + col.
     */
    private val grid = FloatArray(cols * rows)
    private val catchesByMode = EnumMap<PlayMode, Int>(PlayMode::class.java)
    private var totalCatches = 0
    private var totalPounces = 0
    private var maxHeatValue = 0f

    fun recordPounce(nx: Float, ny: Float, mode: PlayMode, caughtCount: Int) {
        // Clamping just below 1 keeps an input of 1.0 in the last column instead of one past it.
        val x = nx.coerceIn(0f, 0.9999f)
        val y = ny.coerceIn(0f, 0.9999f)
        val centerCol = (x * cols).toInt().coerceIn(0, cols - 1)
        val centerRow = (y * rows).toInt().coerceIn(0, rows - 1)
        // Two catches give the centre 4.0 and each neighbour 1.0; a miss adds 1.0 to the centre
        // and 0.25 to each neighbour.
        val centerWeight = if (caughtCount > 0) 1f + caughtCount * 1.5f else 1f
        val neighbourWeight = centerWeight * 0.25f
        synchronized(lock) {
            totalPounces += 1
            if (caughtCount > 0) {
                totalCatches += caughtCount
                catchesByMode[mode] = (catchesByMode[mode] ?: 0) + caughtCount
            }
            for (rr in (centerRow - 1)..(centerRow + 1)) {
                // Cells off the grid are skipped, so a corner pounce touches only four cells.
                if (rr !in 0 until rows) continue
                for (cc in (centerCol - 1)..(centerCol + 1)) {
                    if (cc !in 0 until cols) continue
                    val addition = if (rr == centerRow && cc == centerCol) centerWeight else neighbourWeight
                    val idx = rr * cols + cc
                    grid[idx] += addition
                    if (grid[idx] > maxHeatValue) maxHeatValue = grid[idx]
                }
            }
        }
    }

    fun snapshot(): CatStatsSnapshot = synchronized(lock) {
        val modeCopy = EnumMap<PlayMode, Int>(PlayMode::class.java)
        // Every mode gets an entry, so modes without catches read as 0 rather than being absent.
        PlayMode.entries.forEach { modeCopy[it] = catchesByMode[it] ?: 0 }
        CatStatsSnapshot(
            totalCatches = totalCatches,
            totalPounces = totalPounces,
            catchesByMode = modeCopy,
            heatmapCols = cols,
            heatmapRows = rows,
            heatmapGrid = grid.copyOf(),
            maxHeatValue = maxHeatValue
        )
    }

    fun reset() = synchronized(lock) {
        grid.fill(0f)
        catchesByMode.clear()
        totalCatches = 0
        totalPounces = 0
        maxHeatValue = 0f
    }
}
