/*
 * Holds one numbered spot on a screen edge: position, inward direction, size, angle and rustle
 * state.
 */
package com.privovik.whiskerworld.engine

data class CoverSpot(
    val id: Int,
    val edge: ScreenEdge,
    var x: Float,
    var y: Float,
    var inwardDx: Float,
    var inwardDy: Float,
    var radius: Float,
    var angleDeg: Float,
    var rustleEnergy: Float = 0f,
    var variant: Int = 0,
)
