/*
 * Detects a two-finger hold on diagonally opposite screen corners lasting REQUIRED_HOLD_SEC.
 * setViewport must run first: it builds the four square corner zones and resets all state. Pointer
 * down, move and up events then keep a pointer-to-corner map, and the first opposite pair found
 * gets bound. The caller then runs update every frame. update adds time while both bound pointers
 * stay in their corners, cancels the hold when they leave, and returns true once the hold
 * completes.
 */
package com.privovik.whiskerworld.engine

import java.util.EnumMap

class OppositeCornerLock {
    enum class Corner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    }

    enum class DiagonalPair(val first: Corner, val second: Corner) {
        TL_BR(Corner.TOP_LEFT, Corner.BOTTOM_RIGHT),
        TR_BL(Corner.TOP_RIGHT, Corner.BOTTOM_LEFT),
    }

    data class CornerZone(
        val corner: Corner,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val dotX: Float,
        val dotY: Float,
    ) {
        /**
         * The zone's centre is its dot rather than its geometric middle, so hit feedback is drawn
         * around the inset dot.
         */
        val centerX: Float get() = dotX
        val centerY: Float get() = dotY
        /**
         * For example, a 336 px zone gives a radius of 336 * 0.42 = 141.12 px.
         */
        val radius: Float get() = minOf(right - left, bottom - top) * 0.42f

        fun contains(x: Float, y: Float): Boolean =
            x >= left && x <= right && y >= top && y <= bottom
    }

    /**
     * This is empty until setViewport has succeeded. Iteration follows Corner declaration order.
     */
    val zones: Collection<CornerZone> get() = zoneMap.values

    private val zoneMap = EnumMap<Corner, CornerZone>(Corner::class.java)
    /**
     * Maps each pointer id to the corner it is in now. Pointers outside every zone are removed
     * rather than stored.
     */
    private val pointerToCorner = HashMap<Int, Corner>(8)
    var activePair: DiagonalPair? = null
        private set
    private var holdElapsedSec = 0f
    private var boundPointerA: Int = INVALID_POINTER
    private var boundPointerB: Int = INVALID_POINTER

    /**
     * This is true for any held corner while nothing is bound, including two pointers in different
     * corners.
     */
    val hasSingleCornerHeld: Boolean
        get() = activePair == null && pointerToCorner.isNotEmpty()
    /**
     * Distinct corners are counted, so two fingers on the same corner count once.
     */
    val hasAdjacentCornersHeld: Boolean
        get() = activePair == null && pointerToCorner.values.toSet().size >= 2
    /**
     * One second into a 2 s hold gives 0.5. This reads 0 whenever no pair is bound.
     */
    val progress: Float
        get() = if (activePair != null) (holdElapsedSec / REQUIRED_HOLD_SEC).coerceIn(0f, 1f) else 0f
    /**
     * Not gated on activePair: with no hold, holdElapsedSec is 0 and this reports the full 2 s.
     */
    val remainingHoldSec: Float
        get() = (REQUIRED_HOLD_SEC - holdElapsedSec).coerceIn(0f, REQUIRED_HOLD_SEC)

    fun setViewport(width: Float, height: Float, density: Float) {
        // A non-positive size returns early and keeps the previous zones and pointer state.
        if (width <= 0f || height <= 0f) return
        val d = density.coerceAtLeast(1f)
        // For width 1080, height 2340 and density 3: 112*3 = 336 and 1080*0.36 = 388.8, so zonePx
        // = 336. The 32 px floor only matters on tiny viewports.
        val zonePx = minOf(ZONE_SIZE_DP * d, minOf(width, height) * 0.36f).coerceAtLeast(32f)
        // The dot sits inside the zone, near its corner.
        val insetX = minOf(DOT_INSET_X_DP * d, zonePx * 0.65f)
        // With density 3 the insets are min(120, 218.4) = 120 and min(144, 218.4) = 144.
        val insetY = minOf(DOT_INSET_Y_DP * d, zonePx * 0.65f)
        zoneMap[Corner.TOP_LEFT] = CornerZone(
            corner = Corner.TOP_LEFT,
            left = 0f,
            top = 0f,
            right = zonePx,
            bottom = zonePx,
            dotX = insetX,
            dotY = insetY,
        )
        zoneMap[Corner.TOP_RIGHT] = CornerZone(
            corner = Corner.TOP_RIGHT,
            left = width - zonePx,
            top = 0f,
            right = width,
            bottom = zonePx,
            dotX = width - insetX,
            dotY = insetY,
        )
        zoneMap[Corner.BOTTOM_LEFT] = CornerZone(
            corner = Corner.BOTTOM_LEFT,
            left = 0f,
            top = height - zonePx,
            right = zonePx,
            bottom = height,
            dotX = insetX,
            dotY = height - insetY,
        )
        zoneMap[Corner.BOTTOM_RIGHT] = CornerZone(
            corner = Corner.BOTTOM_RIGHT,
            left = width - zonePx,
            top = height - zonePx,
            right = width,
            bottom = height,
            dotX = width - insetX,
            dotY = height - insetY,
        )
        // Pointer mappings were made against the old zone geometry, so they are dropped together
        // with any hold.
        clearAll()
    }

    fun getZone(corner: Corner): CornerZone? = zoneMap[corner]
    fun isCornerHeld(corner: Corner): Boolean = pointerToCorner.values.contains(corner)

    fun oppositeOf(corner: Corner): Corner = when (corner) {
        Corner.TOP_LEFT -> Corner.BOTTOM_RIGHT
        Corner.TOP_RIGHT -> Corner.BOTTOM_LEFT
        Corner.BOTTOM_LEFT -> Corner.TOP_RIGHT
        Corner.BOTTOM_RIGHT -> Corner.TOP_LEFT
    }

    /**
     * True for an empty corner whose opposite corner is held while nothing is bound.
     */
    fun isOppositeCueTarget(corner: Corner): Boolean =
        activePair == null && isCornerHeld(oppositeOf(corner)) && !isCornerHeld(corner)

    /**
     * The 32 px floor can make zones overlap when the shorter side is under 64 px. In that case
     * the earlier corner in declaration order wins.
     */
    fun findCornerAt(x: Float, y: Float): Corner? {
        for (zone in zoneMap.values) {
            if (zone.contains(x, y)) return zone.corner
        }
        return null
    }

    /**
     * A press outside every zone is not recorded, and the call returns false.
     */
    fun updatePointerDown(pointerId: Int, x: Float, y: Float): Boolean {
        val corner = findCornerAt(x, y) ?: return false
        pointerToCorner[pointerId] = corner
        // Binding only happens when no pair is active, so a third finger cannot restart a hold
        // already running.
        if (activePair == null) tryBindOppositePair()
        return true
    }

    fun updatePointerMove(pointerId: Int, x: Float, y: Float) {
        val cornerNow = findCornerAt(x, y)
        val previousCorner = pointerToCorner[pointerId]
        if (cornerNow != null) pointerToCorner[pointerId] = cornerNow else pointerToCorner.remove(pointerId)
        // A bound pointer sliding within its own corner keeps the hold. Leaving the corner or
        // switching corners cancels it. It then returns without rebinding, so a new pair is found
        // only on another pointer's down or move.
        if (pointerId == boundPointerA || pointerId == boundPointerB) {
            if (cornerNow != previousCorner) {
                cancelHold()
            }
            return
        }
        if (activePair == null) tryBindOppositePair()
    }

    fun updatePointerUp(pointerId: Int) {
        pointerToCorner.remove(pointerId)
        // Lifting a pointer that is not bound leaves the running hold untouched.
        if (pointerId == boundPointerA || pointerId == boundPointerB) {
            cancelHold()
        }
    }

    fun clearAll() {
        pointerToCorner.clear()
        cancelHold()
    }

    /**
     * Returns true only on the frame the hold completes. The map is then cleared, so fingers still
     * down are re-added only on their next move.
     */
    fun update(dtSeconds: Float): Boolean {
        val pair = activePair ?: return false
        val cornerA = pointerToCorner[boundPointerA]
        val cornerB = pointerToCorner[boundPointerB]
        // Either assignment is accepted, because bound pointer A is not required to stay on the
        // pair's first corner.
        val stillValid = (cornerA == pair.first && cornerB == pair.second) ||
            (cornerA == pair.second && cornerB == pair.first)
        if (!stillValid) {
            cancelHold()
            return false
        }

        // Negative dt is ignored. At 0.016 s per frame, reaching 2 s takes 125 frames.
        holdElapsedSec += dtSeconds.coerceAtLeast(0f)
        if (holdElapsedSec >= REQUIRED_HOLD_SEC) {
            clearAll()
            return true
        }
        return false
    }

    /**
     * TL_BR is tried before TR_BL, so with all four corners held the top-left/bottom-right pair is
     * bound. Within a corner, the first pointer in HashMap order is chosen.
     */
    private fun tryBindOppositePair() {
        for (pair in DiagonalPair.entries) {
            var ptrFirst: Int = INVALID_POINTER
            var ptrSecond: Int = INVALID_POINTER
            for ((ptr, corner) in pointerToCorner) {
                if (corner == pair.first && ptrFirst == INVALID_POINTER) {
                    ptrFirst = ptr
                } else if (corner == pair.second && ptrSecond == INVALID_POINTER) {
                    ptrSecond = ptr
                }
            }
            if (ptrFirst != INVALID_POINTER && ptrSecond != INVALID_POINTER) {
                activePair = pair
                boundPointerA = ptrFirst
                boundPointerB = ptrSecond
                holdElapsedSec = 0f
                return
            }
        }
    }

    /**
     * Only the binding and the timer reset here. The pointer map is kept, so fingers still held
     * can rebind on their next event.
     */
    private fun cancelHold() {
        activePair = null
        boundPointerA = INVALID_POINTER
        boundPointerB = INVALID_POINTER
        holdElapsedSec = 0f
    }

    companion object {
        const val REQUIRED_HOLD_SEC = 2f
        const val ZONE_SIZE_DP = 112f
        /** The dot's distance from the viewport edges, inside the zone and near its corner. */
        const val DOT_INSET_X_DP = 40f
        const val DOT_INSET_Y_DP = 48f
        /**
         * -1 is the "no pointer bound" marker for boundPointerA and boundPointerB.
         */
        private const val INVALID_POINTER = -1
    }
}
