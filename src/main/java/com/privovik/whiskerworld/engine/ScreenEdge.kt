/*
 * Names the four screen edges as plain constants, with no geometry attached.
 */
package com.privovik.whiskerworld.engine

enum class ScreenEdge {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
