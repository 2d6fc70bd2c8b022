package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.GameSettings
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class GameEngine {
    private val rng = Random.Default
    private var viewportWidth = 0f
    private var viewportHeight = 0f
    private var density = 1f

    private var onAudioCue: ((AudioCue) -> Unit)? = null

    private lateinit var settings: GameSettings

    private enum class PauseReason {
        POST_PEEK,
        MID_SCREEN,
        POST_FLEE,
    }

    /**
     * Advances one prey through the string-tug cycle: HIDE, then PEEK, then PAUSE, TWITCH and DART
     * repeating until the tugs run out and an escape dart leads back to HIDE. Every path here
     * returns true.
     */
    private fun updateStringTugPrey(prey: PreyEntity, dt: Float): Boolean {
        // The pause keeps a fixed slow animation rate; every other state scales with the speed
        // multiplier.
        val animSpeed = if (prey.state == PreyState.PAUSE) 1.5f else 8f * settings.preySpeedMultiplier
        prey.animPhase += dt * animSpeed
        prey.stateTime += dt

        when (prey.state) {
            PreyState.HIDE -> {
                prey.peekProgress = 0f
                prey.exitingOffscreen = false
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                if (prey.stateTime >= prey.stateDuration) {
                    beginStringEntry(prey, rerollColor = true)
                }
            }

            PreyState.PEEK -> {
                // The 0.05 s floor keeps a zero duration from dividing by zero, and the clamp
                // holds u at 1 once time overruns.
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                // Ease-out along the entry curve
                val et = 1f - (1f - u) * (1f - u)
                evaluateBezierPosition(prey, et)
                prey.peekProgress = 1f
                prey.angleRad = atan2(prey.y - prey.anchorY, prey.x - prey.anchorX)
                prey.pushTrailSample(prey.x, prey.y, dt)
                if (u >= 1f) {
                    // The upper bound is exclusive, so this gives 2 or 3 tugs.
                    prey.stringTugsRemaining = rng.nextInt(2, 4)
                    beginPause(prey, PauseReason.POST_PEEK)
                }
            }

            PreyState.PAUSE -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += dt * 2.2f
                prey.pushTrailSample(prey.x, prey.y, dt)
                if (prey.stateTime >= prey.stateDuration) {
                    beginTwitch(prey, 0.24f..0.42f)
                }
            }

            PreyState.TWITCH -> {
                prey.peekProgress = 1f
                prey.twitchPhase += 30f * settings.preySpeedMultiplier * dt
                // Jitter sideways, perpendicular to the heading
                val px = -sin(prey.angleRad)
                val py = cos(prey.angleRad)
                // Amplitude is 3.5 dp scaled by density; twitchPhase only offsets rendering, never
                // the logical position.
                val twitch = sin(prey.twitchPhase) * 3.5f * density
                prey.renderOffsetX = px * twitch
                prey.renderOffsetY = py * twitch
                prey.pushTrailSample(prey.x, prey.y, dt)
                if (prey.stateTime >= prey.stateDuration) {
                    launchStringWristTug(prey)
                }
            }

            PreyState.DART -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                // The 0.05 s floor guards against a zero duration, as in PEEK.
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                // Smoothstep easing
                val et = u * u * (3f - 2f * u)
                // The position is saved before evaluating so the heading follows this frame's
                // actual movement.
                val lastX = prey.x
                val lastY = prey.y
                evaluateWovenBezier(prey, u, et)
                // Steps under 0.25 px keep the old heading, because atan2 on a near-zero step
                // would snap the angle erratically.
                if (hypot(prey.x - lastX, prey.y - lastY) > 0.25f) {
                    prey.angleRad = atan2(prey.y - lastY, prey.x - lastX)
                }
                // A dart to hide must reach the off-screen anchor, so only other darts are clamped
                // inside the margin.
                if (!prey.dartToHide) {
                    val m = safeMarginPx()
                    prey.x = prey.x.coerceIn(m, viewportWidth - m)
                    prey.y = prey.y.coerceIn(m, viewportHeight - m)
                }
                prey.pushTrailSample(prey.x, prey.y, dt)
                if (u >= 1f) {
                    if (prey.dartToHide) {
                        enterStarkHide(prey, durationSec = 0.45f)
                        return true
                    }
                    val reason = if (prey.isFleeDart) {
                        PauseReason.POST_FLEE
                    } else {
                        PauseReason.MID_SCREEN
                    }
                    beginPause(prey, reason)
                }
            }

            else -> Unit
        }
        return true
    }

    private fun beginStringEntry(prey: PreyEntity, rerollColor: Boolean) {
        if (rerollColor) {
            val palettes = CatPalette.paletteCount(prey.kind)
            // With a single palette the colour stays as it is; otherwise it cycles to the next
            // variant.
            if (palettes > 1) {
                applyPalette(prey, (prey.colorVariant + 1) % palettes)
            }
        }
        val edge = ScreenEdge.entries[rng.nextInt(4)]
        // The anchor sits 28 dp beyond the chosen edge, so the prey enters from off screen.
        val off = 28f * density
        val anchorX = when (edge) {
            ScreenEdge.LEFT -> -off
            ScreenEdge.RIGHT -> viewportWidth + off
            else -> viewportWidth * (0.28f + rng.nextFloat() * 0.44f)
        }
        val anchorY = when (edge) {
            ScreenEdge.TOP -> -off
            ScreenEdge.BOTTOM -> viewportHeight + off
            else -> viewportHeight * (0.26f + rng.nextFloat() * 0.48f)
        }
        val inwardX = when (edge) {
            ScreenEdge.LEFT -> viewportWidth * (0.38f + rng.nextFloat() * 0.26f)
            ScreenEdge.RIGHT -> viewportWidth * (0.36f + rng.nextFloat() * 0.26f)
            else -> anchorX + (rng.nextFloat() - 0.5f) * viewportWidth * 0.35f
        }.coerceIn(safeMarginPx(), viewportWidth - safeMarginPx())
        val inwardY = when (edge) {
            ScreenEdge.TOP -> viewportHeight * (0.35f + rng.nextFloat() * 0.25f)
            ScreenEdge.BOTTOM -> viewportHeight * (0.4f + rng.nextFloat() * 0.25f)
            else -> anchorY + (rng.nextFloat() - 0.5f) * viewportHeight * 0.3f
        }.coerceIn(safeMarginPx(), viewportHeight - safeMarginPx())
        prey.anchorX = anchorX
        prey.anchorY = anchorY
        prey.x = anchorX
        prey.y = anchorY
        prey.p0x = anchorX
        prey.p0y = anchorY
        // Control points at 35% and 72% of the way in, shifted +22 dp and −18 dp vertically, bend
        // the entry into an arc.
        prey.c1x = anchorX + (inwardX - anchorX) * 0.35f
        prey.c1y = anchorY + (inwardY - anchorY) * 0.35f + 22f * density
        prey.c2x = anchorX + (inwardX - anchorX) * 0.72f
        prey.c2y = inwardY - 18f * density
        prey.p3x = inwardX
        prey.p3y = inwardY
        prey.angleRad = atan2(inwardY - anchorY, inwardX - anchorX)
        prey.peekProgress = 1f
        prey.exitingOffscreen = false
        prey.fleeDart = false
        prey.dartToHide = false
        prey.state = PreyState.PEEK
        prey.stateTime = 0f
        // For example, a multiplier of 2 gives 0.325 s, which is raised to the 0.35 s floor.
        prey.stateDuration = (0.65f / settings.preySpeedMultiplier).coerceIn(0.35f, 1.2f)
        prey.resetTrail(anchorX, anchorY)
    }

    private fun launchStringWristTug(prey: PreyEntity) {
        if (prey.stringTugsRemaining <= 0) {
            startStringTugEscape(prey, rapid = false)
            return
        }
        // The count is decremented before it is handed on, so the last tug passes 0 and the next
        // twitch escapes.
        prey.stringTugsRemaining -= 1
        onAudioCue?.invoke(AudioCue.STRING_WHIP)
        val m = safeMarginPx() * 1.2f
        val toCenterX = viewportWidth * 0.5f - prey.anchorX
        val toCenterY = viewportHeight * 0.5f - prey.anchorY
        val baseAngle = atan2(toCenterY, toCenterX)
        // Up to ±0.8 rad of jitter around the line from the anchor toward the screen centre.
        val jitter = (rng.nextFloat() - 0.5f) * 1.6f
        val launchAngle = baseAngle + jitter
        // The tug length is 28% to 60% of the shorter viewport side.
        val len = minOf(viewportWidth, viewportHeight) * (0.28f + rng.nextFloat() * 0.32f)
        val destX = (prey.anchorX + kotlin.math.cos(launchAngle) * len).coerceIn(m, viewportWidth - m)
        val destY = (prey.anchorY + sin(launchAngle) * len).coerceIn(m, viewportHeight - m)
        setupBezierDart(
            entity = prey,
            destinationX = destX,
            destinationY = destY,
            baseDuration = ((0.38f + rng.nextFloat() * 0.25f) / settings.preySpeedMultiplier).coerceIn(0.24f, 1.0f),
            isFlee = false,
            newTugsRemaining = prey.stringTugsRemaining,
            fast = false,
        )
    }

    /**
     * The escape dart heads back to the off-screen anchor; rapid shortens its base time from 0.72
     * s to 0.38 s.
     */
    private fun startStringTugEscape(prey: PreyEntity, rapid: Boolean) {
        prey.exitingOffscreen = true
        setupBezierDart(
            entity = prey,
            destinationX = prey.anchorX,
            destinationY = prey.anchorY,
            baseDuration = ((if (rapid) 0.38f else 0.72f) / settings.preySpeedMultiplier).coerceIn(0.24f, 1.2f),
            isFlee = true,
            newTugsRemaining = 0,
            fast = rapid,
        )
    }

    private fun enterStarkHide(prey: PreyEntity, durationSec: Float) {
        prey.state = PreyState.HIDE
        prey.stateTime = 0f
        prey.stateDuration = (durationSec / settings.preySpeedMultiplier).coerceIn(0.22f, 1.4f)
        prey.peekProgress = 0f
        prey.exitingOffscreen = false
        // The dart flags are cleared so the next entry starts without flee or hide state.
        prey.fleeDart = false
        prey.dartToHide = false
    }
}
