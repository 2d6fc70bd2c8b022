/*
 * Bundles catch and pounce totals, catch counts per mode, and a flat heat grid with its column and
 * row counts, and derives a hit rate from the totals. equals and hashCode compare the grid by
 * content, because the data class default would compare the array by reference.
 */
package com.privovik.whiskerworld.model

data class CatStatsSnapshot(
    val totalCatches: Int,
    val totalPounces: Int,
    val catchesByMode: Map<PlayMode, Int>,
    val heatmapCols: Int,
    val heatmapRows: Int,
    val heatmapGrid: FloatArray,
    val maxHeatValue: Float
) {
    /**
     * Whole percent, truncated: 7 catches over 9 pounces gives 77. Zero pounces gives 0 rather
     * than dividing by zero, and the clamp holds the result at 100 if catches exceed pounces.
     */
    val hitRatePercent: Int
        get() = if (totalPounces > 0) {
            (totalCatches.toFloat() / totalPounces * 100f).toInt().coerceIn(0, 100)
        } else {
            0
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CatStatsSnapshot) return false
        if (totalCatches != other.totalCatches) return false
        if (totalPounces != other.totalPounces) return false
        if (catchesByMode != other.catchesByMode) return false
        if (heatmapCols != other.heatmapCols) return false
        if (heatmapRows != other.heatmapRows) return false
        if (maxHeatValue != other.maxHeatValue) return false
        if (!heatmapGrid.contentEquals(other.heatmapGrid)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = totalCatches
        result = 31 * result + totalPounces
        result = 31 * result + catchesByMode.hashCode()
        result = 31 * result + heatmapCols
        result = 31 * result + heatmapRows
        result = 31 * result + heatmapGrid.contentHashCode()
        result = 31 * result + maxHeatValue.hashCode()
        return result
    }
}
