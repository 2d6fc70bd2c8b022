package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.GameSettings
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class GameEngine {

    private enum class PauseReason {
        POST_PEEK,
        MID_SCREEN,
        POST_FLEE,
    }

    /**
     * Seeded from nanoTime, so paths differ between runs.
     */
    private val rng = Random(System.nanoTime())

    private var viewportWidth: Float = 0f
    private var viewportHeight: Float = 0f
    private var density: Float = 1f
    private var settings = GameSettings()

    private fun updateBugHuntPrey(prey: PreyEntity, deltaSec: Float): Boolean {
        val speedMul = settings.preySpeedMultiplier
        // A paused prey animates slowly at a fixed rate, while moving states scale with the prey
        // speed multiplier.
        prey.animPhase += deltaSec * when (prey.state) {
            PreyState.PAUSE -> 1.4f
            else -> 11f * speedMul
        }
        prey.stateTime += deltaSec
        when (prey.state) {
            PreyState.HIDE -> {
                // Render offsets are zeroed every hidden frame so the next entry starts without
                // leftover twitch offsets.
                prey.peekProgress = 0f
                prey.exitingOffscreen = false
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                if (prey.stateTime >= prey.stateDuration) {
                    beginBugEntry(prey, rerollColor = true)
                }
            }
            PreyState.PEEK -> {
                // The duration is floored at 0.05 s so a zero or tiny duration can't divide by
                // zero, and u is clamped so the curve never overshoots its end point.
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                // Quadratic ease-out: fast entry that settles onto the target. For example, u =
                // 0.5 gives t = 0.75.
                val t = 1f - (1f - u) * (1f - u)
                evaluateBezierPosition(prey, t)
                prey.peekProgress = 1f
                // During the peek the heading stays on the start-to-end chord, not the curve
                // tangent.
                prey.angleRad = atan2(prey.p3y - prey.p0y, prey.p3x - prey.p0x)
                prey.pushTrailSample(prey.x, prey.y, deltaSec)
                if (u >= 1f) {
                    // Picks 3..5 chained darts, because nextInt's upper bound is exclusive.
                    prey.dartChainsRemaining = rng.nextInt(3, 6)
                    beginPause(prey, PauseReason.POST_PEEK)
                }
            }
            PreyState.PAUSE -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += deltaSec * 2.2f
                prey.pushTrailSample(prey.x, prey.y, deltaSec)
                if (prey.stateTime >= prey.stateDuration) {
                    beginTwitch(prey, 0.24f..0.46f)
                }
            }
            PreyState.TWITCH -> {
                prey.peekProgress = 1f
                prey.twitchPhase += deltaSec * 34f * speedMul
                // The jitter is about 2.6 dp, applied perpendicular to the heading so the body
                // shakes sideways.
                val amp = density * 2.6f
                val perpX = -sin(prey.angleRad)
                val perpY = cos(prey.angleRad)
                val jitter = sin(prey.twitchPhase) * amp
                prey.renderOffsetX = perpX * jitter
                prey.renderOffsetY = perpY * jitter
                prey.renderAngleOffset = sin(prey.twitchPhase * 0.9f) * 0.2f
                prey.pushTrailSample(prey.x, prey.y, deltaSec)
                if (prey.stateTime >= prey.stateDuration) {
                    launchBugDart(prey)
                }
            }
            PreyState.DART -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val t = if (prey.kind == PreyKind.BUZZ_FLY) {
                    u
                } else {
                    // Smoothstep easing (slow, fast, slow). For example, u = 0.25 gives t ≈ 0.156
                    // and u = 0.5 gives t = 0.5. BUZZ_FLY keeps a linear t for a constant pace.
                    u * u * (3f - 2f * u)
                }
                val prevX = prey.x
                val prevY = prey.y
                evaluateWovenBezier(prey, u, t)
                val vx = prey.x - prevX
                val vy = prey.y - prevY
                // A step of 0.25 px or less gives an unstable atan2 direction, so the heading is
                // only updated when the prey actually moved this frame.
                if (hypot(vx, vy) > 0.25f) {
                    prey.angleRad = atan2(vy, vx)
                }
                // An exit dart aims beyond the viewport edge, so only darts that stay on screen
                // are clamped inside the safe margin.
                if (!prey.dartToHide) {
                    val margin = safeMarginPx()
                    prey.x = prey.x.coerceIn(margin, viewportWidth - margin)
                    prey.y = prey.y.coerceIn(margin, viewportHeight - margin)
                }
                prey.pushTrailSample(prey.x, prey.y, deltaSec)
                if (u >= 1f) {
                    if (prey.dartToHide) {
                        // The hide lasts 0.5..0.9 s.
                        enterStarkHide(prey, durationSec = rng.nextFloat() * 0.4f + 0.5f)
                    } else {
                        val pause = if (prey.isFleeDart) PauseReason.POST_FLEE else PauseReason.MID_SCREEN
                        beginPause(prey, pause)
                    }
                }
            }
            else -> {}
        }
        return true
    }

    private fun beginBugEntry(prey: PreyEntity, rerollColor: Boolean) {
        if (rerollColor) {
            val paletteCount = CatPalette.paletteCount(prey.kind)
            if (paletteCount > 1) {
                // The palette advances one variant and wraps. For example, with 3 palettes,
                // variant 2 becomes 0.
                val nextVariant = (prey.colorVariant + 1) % paletteCount
                applyPalette(prey, nextVariant)
            }
        }

        // nextInt(4) selects one of the first four ScreenEdge entries.
        val edge = ScreenEdge.entries[rng.nextInt(4)]
        val inset = density * 42f
        val edgeMargin = safeMarginPx() * 1.2f
        val startX: Float
        val startY: Float
        when (edge) {
            ScreenEdge.LEFT -> {
                startX = -inset
                // Spans along the edge are floored at 40 px, so a tiny viewport still yields a
                // valid range. For example, height 1000 with edgeMargin 60 gives y in 60..940.
                startY = rng.nextFloat() * (viewportHeight - edgeMargin * 2f).coerceAtLeast(40f) + edgeMargin
            }
            ScreenEdge.RIGHT -> {
                startX = viewportWidth + inset
                startY = rng.nextFloat() * (viewportHeight - edgeMargin * 2f).coerceAtLeast(40f) + edgeMargin
            }
            ScreenEdge.TOP -> {
                startY = -inset
                startX = rng.nextFloat() * (viewportWidth - edgeMargin * 2f).coerceAtLeast(40f) + edgeMargin
            }
            ScreenEdge.BOTTOM -> {
                startY = viewportHeight + inset
                startX = rng.nextFloat() * (viewportWidth - edgeMargin * 2f).coerceAtLeast(40f) + edgeMargin
            }
        }

        // The target lies in the middle half of the viewport on each axis (0.25..0.75).
        val targetX = viewportWidth * (0.25f + rng.nextFloat() * 0.5f)
        val targetY = viewportHeight * (0.25f + rng.nextFloat() * 0.5f)

        prey.x = startX
        prey.y = startY
        prey.p0x = startX
        prey.p0y = startY
        // Control points sit at 35% and 72% of the straight start-to-target line. Only c1 is
        // jittered, by up to ±40 dp on each axis, which bends the entry path.
        prey.c1x = startX + (targetX - startX) * 0.35f + (rng.nextFloat() - 0.5f) * 80f * density
        prey.c1y = startY + (targetY - startY) * 0.35f + (rng.nextFloat() - 0.5f) * 80f * density
        prey.c2x = startX + (targetX - startX) * 0.72f
        prey.c2y = startY + (targetY - startY) * 0.72f
        prey.p3x = targetX
        prey.p3y = targetY
        prey.angleRad = atan2(targetY - startY, targetX - startX)
        prey.peekProgress = 1f
        prey.exitingOffscreen = false
        prey.isFleeDart = false
        prey.dartToHide = false
        prey.state = PreyState.PEEK
        prey.stateTime = 0f
        // The duration scales inversely with speed and is clamped. For example, multiplier 2 gives
        // 0.29 s, which clamps to 0.32 s.
        prey.stateDuration = (0.58f / settings.preySpeedMultiplier).coerceIn(0.32f, 1.0f)
        prey.resetTrail(prey.x, prey.y)
    }

    private fun launchBugDart(prey: PreyEntity) {
        // With no chained darts left, the bug runs offscreen. The dart ends with dartToHide set,
        // which leads to a hide.
        if (prey.dartChainsRemaining <= 0) {
            val edge = ScreenEdge.entries[rng.nextInt(4)]
            val inset = density * 54f
            val exitX: Float
            val exitY: Float
            when (edge) {
                ScreenEdge.LEFT -> {
                    exitX = -inset
                    exitY = rng.nextFloat() * viewportHeight
                }
                ScreenEdge.RIGHT -> {
                    exitX = viewportWidth + inset
                    exitY = rng.nextFloat() * viewportHeight
                }
                ScreenEdge.TOP -> {
                    exitX = rng.nextFloat() * viewportWidth
                    exitY = -inset
                }
                ScreenEdge.BOTTOM -> {
                    exitX = rng.nextFloat() * viewportWidth
                    exitY = viewportHeight + inset
                }
            }
            prey.exitingOffscreen = true
            setupBezierDart(
                prey = prey,
                destX = exitX,
                destY = exitY,
                durationSec = (0.55f / settings.preySpeedMultiplier).coerceIn(0.3f, 1.0f),
                toHide = true,
                chainsRemaining = 0,
                isFlee = false,
            )
            return
        }

        val margin = safeMarginPx() * 1.15f
        val minSpan = minOf(viewportWidth, viewportHeight)
        val hop =
            when (prey.kind) {
                PreyKind.SPIDER -> (0.2f + rng.nextFloat() * 0.24f) * minSpan
                PreyKind.COCKROACH -> (0.3f + rng.nextFloat() * 0.3f) * minSpan
                else -> (0.34f + rng.nextFloat() * 0.34f) * minSpan
            }
        val turn = 45f + rng.nextFloat() * 80f
        val sign = if (rng.nextBoolean()) 1f else -1f
        // The turn is 45..125 degrees to a random side of the current heading, converted to
        // radians by the π/180 factor.
        val heading = prey.angleRad + sign * turn * 0.017453292f
        var destX = (prey.x + cos(heading) * hop).coerceIn(margin, viewportWidth - margin)
        var destY = (prey.y + sin(heading) * hop).coerceIn(margin, viewportHeight - margin)
        val dist = hypot(destX - prey.x, destY - prey.y)
        // Clamping near a wall can shrink the hop, so anything under 14% of the shorter viewport
        // side is replaced by a random point inside the margins.
        if (dist < minSpan * 0.14f) {
            // the clamped hop came out too short, so pick a fresh spot inside the margins
            destX = margin + rng.nextFloat() * (viewportWidth - margin * 2f).coerceAtLeast(40f)
            destY = margin + rng.nextFloat() * (viewportHeight - margin * 2f).coerceAtLeast(40f)
        }

        val durationBase =
            when (prey.kind) {
                PreyKind.SPIDER -> 0.34f + rng.nextFloat() * 0.24f
                PreyKind.COCKROACH -> 0.42f + rng.nextFloat() * 0.28f
                else -> 0.48f + rng.nextFloat() * 0.32f
            }

        // The count is decremented before the call, and that decremented value is what gets passed
        // on. When it reaches 0, the next launch takes the exit branch.
        prey.dartChainsRemaining = (prey.dartChainsRemaining - 1).coerceAtLeast(0)
        setupBezierDart(
            prey = prey,
            destX = destX,
            destY = destY,
            durationSec = (durationBase / settings.preySpeedMultiplier).coerceIn(0.24f, 1.1f),
            toHide = false,
            chainsRemaining = prey.dartChainsRemaining,
            isFlee = false,
        )
        // These are assigned after setupBezierDart, so they hold whatever that call left in
        // weaveAmp and weaveFreq.
        if (prey.kind == PreyKind.BUZZ_FLY) {
            prey.weaveAmp = density * 34f
            prey.weaveFreq = 1.6f
        }
    }

    private fun updateLaserPrey(prey: PreyEntity, deltaSec: Float): Boolean {
        val speedMul = settings.preySpeedMultiplier
        prey.animPhase += deltaSec * 8f * speedMul
        prey.laserTremorPhase += deltaSec * 36f * speedMul
        prey.stateTime += deltaSec
        when (prey.state) {
            PreyState.HIDE -> {
                prey.peekProgress = 0f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                if (prey.stateTime >= prey.stateDuration) {
                    beginLaserEntry(prey, rerollColor = true)
                }
            }
            PreyState.PEEK -> {
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val t = 1f - (1f - u) * (1f - u)
                evaluateBezierPosition(prey, t)
                prey.peekProgress = 1f
                prey.pushTrailSample(prey.x, prey.y, deltaSec, minDistance = 0.012f)
                if (u >= 1f) {
                    // Picks 5..8 chained darts.
                    prey.dartChainsRemaining = rng.nextInt(5, 9)
                    beginPause(prey, PauseReason.POST_PEEK)
                }
            }
            PreyState.PAUSE -> {
                prey.peekProgress = 1f
                // laser dots shiver in place while paused
                val ph = prey.laserTremorPhase
                prey.renderOffsetX = (sin(ph) * 1.6f + cos(ph * 2.3f) * 0.9f) * density
                prey.renderOffsetY = (cos(ph * 1.4f) * 1.6f + sin(ph * 2.7f) * 0.9f) * density
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += deltaSec * 2.2f
                prey.pushTrailSample(prey.x, prey.y, deltaSec, minDistance = 0.012f)
                if (prey.stateTime >= prey.stateDuration) {
                    beginTwitch(prey, 0.20f..0.40f)
                }
            }
            PreyState.TWITCH -> {
                prey.peekProgress = 1f
                val ph = prey.laserTremorPhase * 1.6f
                prey.renderOffsetX = sin(ph) * 4.2f * density
                prey.renderOffsetY = cos(ph * 1.3f) * 4.2f * density
                // Unlike the bug twitch, the trail samples the jittered position, so the shake
                // shows up in the laser trail.
                prey.pushTrailSample(prey.x + prey.renderOffsetX, prey.y + prey.renderOffsetY, deltaSec, minDistance = 0.012f)
                if (prey.stateTime >= prey.stateDuration) {
                    launchLaserDart(prey)
                }
            }
            PreyState.DART -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val t = u * u * (3f - 2f * u)
                val prevX = prey.x
                val prevY = prey.y
                evaluateWovenBezier(prey, u, t)
                val vx = prey.x - prevX
                val vy = prey.y - prevY
                if (hypot(vx, vy) > 0.2f) prey.angleRad = atan2(vy, vx)
                val margin = safeMarginPx()
                prey.x = prey.x.coerceIn(margin, viewportWidth - margin)
                prey.y = prey.y.coerceIn(margin, viewportHeight - margin)
                prey.pushTrailSample(prey.x, prey.y, deltaSec, minDistance = 0.01f)
                if (u >= 1f) {
                    val pause = if (prey.isFleeDart) PauseReason.POST_FLEE else PauseReason.MID_SCREEN
                    beginPause(prey, pause)
                }
            }
            else -> {}
        }
        return true
    }

    private fun beginLaserEntry(prey: PreyEntity, rerollColor: Boolean) {
        if (rerollColor) {
            val paletteCount = CatPalette.paletteCount(prey.kind)
            if (paletteCount > 1) {
                val nextVariant = (prey.colorVariant + 1) % paletteCount
                applyPalette(prey, nextVariant)
            }
        }
        val margin = safeMarginPx() * 1.4f
        val fromLeft = rng.nextBoolean()
        // Laser dots appear just inside the left or right margin rather than offscreen.
        val startX = if (fromLeft) margin else viewportWidth - margin
        val startY = margin + rng.nextFloat() * (viewportHeight - margin * 2f).coerceAtLeast(40f)
        val targetX = viewportWidth * (0.28f + rng.nextFloat() * 0.44f)
        val targetY = viewportHeight * (0.28f + rng.nextFloat() * 0.44f)

        prey.x = startX
        prey.y = startY
        prey.p0x = startX
        prey.p0y = startY
        prey.c1x = startX + (targetX - startX) * 0.4f
        prey.c1y = startY + (rng.nextFloat() - 0.5f) * 90f * density
        prey.c2x = targetX - (targetX - startX) * 0.2f
        prey.c2y = targetY
        prey.p3x = targetX
        prey.p3y = targetY
        prey.angleRad = atan2(targetY - startY, targetX - startX)
        prey.peekProgress = 1f
        prey.isFleeDart = false
        prey.dartToHide = false
        prey.state = PreyState.PEEK
        prey.stateTime = 0f
        // Example: multiplier 1 gives 0.35 s, and the result is kept within 0.2..0.7 s.
        prey.stateDuration = (0.35f / settings.preySpeedMultiplier).coerceIn(0.2f, 0.7f)
        prey.resetTrail(prey.x, prey.y)
    }

    private fun launchLaserDart(prey: PreyEntity) {
        val margin = safeMarginPx() * 1.15f
        val usableW = (viewportWidth - margin * 2f).coerceAtLeast(40f)
        val usableH = (viewportHeight - margin * 2f).coerceAtLeast(40f)
        var destX = margin + rng.nextFloat() * usableW
        var destY = margin + rng.nextFloat() * usableH

        // keep dashes at least minDist long by jumping to the opposite side
        val minDist = minOf(viewportWidth, viewportHeight) * 0.42f
        // A random target that falls closer than 42% of the shorter side is swapped for the
        // opposite side on each axis, so every dash crosses a good part of the screen.
        if (hypot(destX - prey.x, destY - prey.y) < minDist) {
            destX = if (prey.x < viewportWidth * 0.5f) viewportWidth - margin else margin
            destY = if (prey.y < viewportHeight * 0.5f) viewportHeight - margin * 1.2f else margin * 1.2f
        }

        // Lasers never run out of darts: once the count is at 1 or below it refills to 5..7
        // (nextInt's upper bound is exclusive), and toHide is always false here, so a laser dot
        // never exits offscreen through this path.
        val chains = if (prey.dartChainsRemaining <= 1) rng.nextInt(5, 8) else prey.dartChainsRemaining - 1
        val duration = (0.28f + rng.nextFloat() * 0.34f) / settings.preySpeedMultiplier
        setupBezierDart(
            prey = prey,
            destX = destX,
            destY = destY,
            durationSec = duration.coerceIn(0.22f, 0.85f),
            toHide = false,
            chainsRemaining = chains,
            isFlee = false,
        )
        prey.weaveAmp = (18f + rng.nextFloat() * 22f) * density
        prey.weaveFreq = 1.25f
    }

    /**
     * The target lies in the half opposite the avoid point on each axis, jittered inward by up to
     * 80 dp horizontally and 120 dp vertically, then clamped to the margins.
     */
    private fun launchLaserWhipEscape(prey: PreyEntity, awayFromX: Float, awayFromY: Float) {
        val margin = safeMarginPx() * 1.25f
        val destX =
            if (awayFromX < viewportWidth * 0.5f) {
                viewportWidth - margin - rng.nextFloat() * 80f * density
            } else {
                margin + rng.nextFloat() * 80f * density
            }
        val destY =
            if (awayFromY < viewportHeight * 0.5f) {
                viewportHeight - margin - rng.nextFloat() * 120f * density
            } else {
                margin + rng.nextFloat() * 120f * density
            }

        // The flee keeps at least 4 chained darts, so an escape doesn't run straight into an exit.
        setupBezierDart(
            prey = prey,
            destX = destX.coerceIn(margin, viewportWidth - margin),
            destY = destY.coerceIn(margin, viewportHeight - margin),
            durationSec = (0.30f / settings.preySpeedMultiplier).coerceIn(0.22f, 0.65f),
            toHide = false,
            chainsRemaining = maxOf(4, prey.dartChainsRemaining),
            isFlee = true,
            avoidX = awayFromX,
            avoidY = awayFromY,
        )
    }

}
