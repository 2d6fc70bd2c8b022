/*
 * Immutable value bundling three color ints named accent, secondary and tertiary.
 */
package com.privovik.whiskerworld.engine

data class PreyColorTriad(
    val accent: Int,
    val secondary: Int,
    val tertiary: Int
)
