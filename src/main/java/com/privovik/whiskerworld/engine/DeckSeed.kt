/*
 * Mutable record of one seed's position, velocity, rotation, scale and acorn flag.
 */
package com.privovik.whiskerworld.engine

data class DeckSeed(
    var x: Float,
    var y: Float,
    var vx: Float = 0f,
    var vy: Float = 0f,
    var angleDeg: Float = 0f,
    var isAcorn: Boolean = false,
    var scale: Float = 1f,
)
