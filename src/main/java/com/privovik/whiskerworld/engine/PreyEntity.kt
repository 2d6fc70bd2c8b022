/*
 * Holds the mutable state of one prey: position, behaviour-state timers, curve control points and
 * animation phases. Its own logic keeps a short trail of recent positions and tests touches
 * against the prey. resetTrail should run before pushTrailSample so that every trail slot starts
 * at one point. containsHit reads that trail for TUG_STRING cords.
 */
package com.privovik.whiskerworld.engine

import kotlin.math.hypot

class PreyEntity(
    val id: Int,
    var kind: PreyKind,
    var baseRadius: Float,
    var accentColor: Int,
    var secondaryColor: Int,
    var tertiaryColor: Int = 0xFFF5FAFF.toInt()
) {
    var x: Float = 0f
    var y: Float = 0f
    var anchorX: Float = 0f
    var anchorY: Float = 0f
    var angleRad: Float = 0f
    var state: PreyState = PreyState.HIDE
    var stateTime: Float = 0f
    var stateDuration: Float = 1.2f
    var peekProgress: Float = 0f
    var beakOpen: Float = 0f
    var leapProgress: Float = 0f
    var isLeaping: Boolean = false
    var weaveFreq: Float = 0f
    var weaveAmp: Float = 0f
    var renderOffsetX: Float = 0f
    var renderOffsetY: Float = 0f
    var p0x: Float = 0f
    var p0y: Float = 0f
    var c1x: Float = 0f
    var c1y: Float = 0f
    var c2x: Float = 0f
    var c2y: Float = 0f
    var p3x: Float = 0f
    var p3y: Float = 0f
    var catchGraceSec: Float = 0f
    var stringTugsRemaining: Int = 0
    /**
     * Trail buffers: index 0 is the newest sample, and trailCount counts the filled history
     * entries, capped at TRAIL_CAPACITY.
     */
    val trailX = FloatArray(TRAIL_CAPACITY) { 0f }
    val trailY = FloatArray(TRAIL_CAPACITY) { 0f }
    var trailCount: Int = 0
    private var trailSampleTimer: Float = 0f
    var renderAngleOffset: Float = 0f
    var animPhase: Float = 0f
    var twitchPhase: Float = 0f
    var targetCoverId: Int = 0
    var isFlying: Boolean = false
    var hopHeight: Float = 0f
    var hopCount: Int = 0
    var isExitingOffscreen: Boolean = false
    var dartToHide: Boolean = false
    var tailFlickTimer: Float = 0f
    var tailFlickBurst: Float = 0f
    var tailFlickAngle: Float = 0f
    var isFleeDart: Boolean = false
    var pauseBreathPhase: Float = 0f
    var sentinelPosture: Float = 0f
    var headSaccadeTimer: Float = 0f
    var headAngleDeg: Float = 0f
    var isMiniSpark: Boolean = false
    var miniSparkLife: Float = 0f
    var colorVariant: Int = 0
    var dartChainsRemaining: Int = 0
    var laserTremorPhase: Float = 0f
    var vocalTimer: Float = 1.5f
    var facingDir: Float = 1f
    var peckTimer: Float = 0f
    var peckProgress: Float = 0f
    var coverId: Int = 0

    fun resetTrail(px: Float, py: Float) {
        trailX.fill(px)
        trailY.fill(py)
        trailCount = 1
        trailSampleTimer = 0f
    }

    fun pushTrailSample(px: Float, py: Float, dt: Float, intervalSec: Float = 0.016f) {
        trailSampleTimer += dt
        // Between samples the head is moved in place, so the newest point tracks the prey without
        // shifting history; an empty trail always shifts in.
        if (trailSampleTimer < intervalSec && trailCount > 0) {
            trailX[0] = px
            trailY[0] = py
            return
        }
        trailSampleTimer = 0f
        // Shifts older samples back one slot. With trailCount 3 it copies index 2 to 3, 1 to 2 and
        // 0 to 1; when the trail is full, the sample at index 27 is dropped.
        val maxIndex = minOf(trailCount, TRAIL_CAPACITY - 1)
        for (i in maxIndex downTo 1) {
            trailX[i] = trailX[i - 1]
            trailY[i] = trailY[i - 1]
        }
        trailX[0] = px
        trailY[0] = py
        if (trailCount < TRAIL_CAPACITY) {
            trailCount++
        }
    }

    val isWildlife: Boolean
        get() = kind == PreyKind.SONGBIRD || kind == PreyKind.CHIPMUNK
    val isStarkBug: Boolean
        get() = kind == PreyKind.SPIDER || kind == PreyKind.COCKROACH || kind == PreyKind.BUZZ_FLY

    fun containsHit(tx: Float, ty: Float, sizeMult: Float, extraPaddingPx: Float): Boolean {
        if (isLeaping || catchGraceSec > 0f) return false
        if (state == PreyState.HIDE || isExitingOffscreen) return false
        // Prey that is not wildlife, except laser dots and tug strings, cannot be hit while
        // peeking until peekProgress reaches 0.35.
        if (!isWildlife && kind != PreyKind.LASER_DOT && kind != PreyKind.TUG_STRING) {
            if (state == PreyState.PEEK && peekProgress < 0.35f) return false
        }
        // Example: baseRadius 20, sizeMult 1 and padding 10 give 20 × 1.65 + 10 = 43.
        val baseHitR = baseRadius * sizeMult * HITBOX_SCALE + extraPaddingPx
        // The body circle is raised by hopHeight, so hits follow the prey mid-hop.
        val bodyDist = hypot(tx - x, ty - (y - hopHeight))
        if (bodyDist <= baseHitR) return true
        if (kind == PreyKind.TUG_STRING && trailCount > 1) {
            val cordThreshold = baseHitR * 0.85f
            // Cord test: checks every other sample at indexes 2, 4, 6, 8 and 10 within the first
            // min(trailCount, 12), using 85% of the body radius, e.g. 36.55 for 43.
            val maxSeg = minOf(trailCount, 12)
            var i = 2
            while (i < maxSeg) {
                val d = hypot(tx - trailX[i], ty - trailY[i])
                if (d <= cordThreshold) return true
                i += 2
            }
        }
        return false
    }

    companion object {
        const val HITBOX_SCALE = 1.65f
        const val TRAIL_CAPACITY = 28
    }
}
