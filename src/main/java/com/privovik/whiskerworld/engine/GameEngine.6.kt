package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

 class GameEngine {

    private enum class PauseReason { POST_PEEK, MID_SCREEN, POST_FLEE }

    private companion object {
    const val SONGBIRD_DART_SEC_MIN = 0.55f
    const val HOP_LEG_SEC = 0.16f

    const val DECK_SEED_COUNT = 16
    const val SEED_LERP = 5.5f
    const val SEED_REST_SPEED = 0.5f

    const val MINI_SPARK_COUNT_MAX = 9
    const val MINI_SPARK_BURST_COUNT = 3
    const val MINI_SPARK_LIFE_SEC = 6f
    }

    private var viewportWidth = 0f
    private var viewportHeight = 0f
    private val rng = Random.Default
    private var onAudioCue: ((AudioCue) -> Unit)? = null

    private var settings = GameSettings()
    private val particles = ParticlePool()
    private val deckSeedsList = ArrayList<DeckSeed>()
    private val preysList = ArrayList<PreyEntity>()
    private var density = 0f

    // counter for all entity kinds
    private var nextEntityId = 0

    /**
     * Each call spends one dart chain; once none remain, the prey leaves the screen instead.
     */
    private fun launchWildlifeDart(prey: PreyEntity) {
        if (prey.dartChainsRemaining > 0) {
            prey.dartChainsRemaining = (prey.dartChainsRemaining - 1).coerceAtLeast(0)

            val m = safeMarginPx() * 1.3f

            // Seeds exist only in BACKYARD_FEEDER mode, so elsewhere this is always false. With
            // seeds, 65% of darts head to a random seed.
            val pickSeed = deckSeedsList.isNotEmpty() && rng.nextFloat() < 0.65f
            val targetSeed: DeckSeed? = if (pickSeed) {
                deckSeedsList[rng.nextInt(deckSeedsList.size)]
            } else {
                null
            }


            // The random span is floored at 40 px so a very small viewport still gives a spread;
            // the clamp then pulls both seed and random targets inside the margins.
            var endX = (targetSeed?.x
                ?: (m + rng.nextFloat() * (viewportWidth - 2f * m).coerceAtLeast(40f)))
                .coerceIn(m, viewportWidth - m)
            // The bottom limit keeps 1.2 margins, so the lowest part of the screen is left clear.
            var endY = (targetSeed?.y
                ?: (m + rng.nextFloat() * (viewportHeight - 2.4f * m).coerceAtLeast(40f)))
                .coerceIn(m, viewportHeight - m * 1.2f)


            // For example, a 1080x1920 viewport gives a minimum travel of 237.6 px.
            val minTravel = min(viewportWidth, viewportHeight) * 0.22f
            val dx0 = endX - prey.x
            val dy0 = endY - prey.y
            if (hypot(dx0, dy0) < minTravel) {
                // Push endpoint toward opposite side.
                val sideBias = if (prey.x < viewportWidth * 0.5f) 1f else -1f
                // The new end lands within 0.6 of the minimum travel from the far margin, so a
                // short hop becomes a crossing.
                endX = if (sideBias > 0f) {
                    (viewportWidth - m - rng.nextFloat() * (minTravel * 0.6f))
                } else {
                    (m + rng.nextFloat() * (minTravel * 0.6f))
                }
                endY = (m + rng.nextFloat() * (viewportHeight - 2.2f * m).coerceAtLeast(40f))
                    .coerceIn(m, viewportHeight - 1.2f * m)
            }

            val legDx = endX - prey.x
            val legDy = endY - prey.y
            val dist = hypot(legDx, legDy)

            prey.p0x = prey.x
            prey.p0y = prey.y
            // Random jitter on the first control point bends the path.
            prey.c1x = prey.x + legDx * 0.35f + (rng.nextFloat() - 0.5f) * dist * 0.18f
            prey.c1y = prey.y + legDy * 0.35f + (rng.nextFloat() - 0.5f) * dist * 0.18f
            prey.c2x = prey.x + legDx * 0.7f
            prey.c2y = prey.y + legDy * 0.7f
            prey.p3x = endX
            prey.p3y = endY
            prey.facingDir = if (endX >= prey.x) 1f else -1f
            prey.exitingOffscreen = false
            prey.dartToHide = false
            prey.isFleeDart = false
            prey.flying = false
            prey.sentinelPosture = 0f

            if (prey.kind == PreyKind.SONGBIRD) {
                // The upper bound is exclusive, so songbirds make 2 to 4 hops.
                prey.hopCount = rng.nextInt(2, 5)
                // Each hop adds a leg's time. With 3 hops at speed 1 this gives 0.55 + 0.48 = 1.03
                // s. A faster speed multiplier shortens it, within 0.45–1.8 s.
                prey.stateDuration = ((SONGBIRD_DART_SEC_MIN +
                    prey.hopCount * HOP_LEG_SEC) /
                    settings.preySpeedMultiplier).coerceIn(0.45f, 1.8f)
            } else {
                prey.hopCount = 0
                // At speed 1 this is 0.45–0.73 s, before the clamp.
                prey.stateDuration = ((0.45f +
                    rng.nextFloat() * 0.28f) /
                    settings.preySpeedMultiplier).coerceIn(0.32f, 1.1f)
                onAudioCue?.invoke(AudioCue.SCAMPER_RUSTLE)
            }

            prey.state = PreyState.DART
            prey.stateTime = 0f
        } else {
            if (prey.kind == PreyKind.SONGBIRD) {
                onAudioCue?.invoke(AudioCue.WING_FLUTTER)
            } else {
                onAudioCue?.invoke(AudioCue.SCAMPER_RUSTLE)
            }
            launchWildlifeOffscreenExit(prey, fastEscape = false)
        }
    }

    private fun launchWildlifeOffscreenExit(prey: PreyEntity, fastEscape: Boolean) {
        // 95 dp past the edge takes the prey fully out of view before the dart ends.
        val offscreen = 95f * density


        // Prey in the right half always exits right. Prey in the left half exits right half the
        // time.
        val goRight = prey.x >= viewportWidth * 0.5f || rng.nextBoolean()
        val exitX = if (goRight) viewportWidth + offscreen else -offscreen
        // Vertical drift is up to ±80 dp, kept inside the safe margins.
        val exitY = (prey.y + (rng.nextFloat() - 0.5f) * 160f * density)
            .coerceIn(safeMarginPx(), viewportHeight - safeMarginPx())

        prey.p0x = prey.x
        prey.p0y = prey.y
        // First control point lifts the path; songbirds lift higher.
        prey.c1x = prey.x + (exitX - prey.x) * 0.35f
        prey.c1y = prey.y - (if (prey.kind == PreyKind.SONGBIRD) 36f * density else 12f * density)
        prey.c2x = prey.x + (exitX - prey.x) * 0.72f
        prey.c2y = exitY
        prey.p3x = exitX
        prey.p3y = exitY

        prey.facingDir = if (exitX >= prey.x) 1f else -1f
        prey.exitingOffscreen = true
        prey.dartToHide = true
        prey.isFleeDart = fastEscape
        prey.flying = prey.kind == PreyKind.SONGBIRD
        prey.sentinelPosture = 0f
        prey.hopCount = 0

        prey.state = PreyState.DART
        prey.stateTime = 0f
        // A fast escape takes 0.44 s at speed 1 instead of 0.72 s.
        val baseT = if (fastEscape) 0.44f else 0.72f
        prey.stateDuration = (baseT / settings.preySpeedMultiplier).coerceIn(0.3f, 1.2f)
    }

    private fun startWildlifeFleeDart(prey: PreyEntity, awayFromX: Float, awayFromY: Float) {
        // startFleeDart runs first; the fields set below override what it left. facingDir is read
        // from the endpoints it wrote, so this order must hold.
        startFleeDart(prey, awayFromX, awayFromY)
        prey.exitingOffscreen = false
        prey.flying = false
        prey.sentinelPosture = 0f
        prey.hopCount = if (prey.kind == PreyKind.SONGBIRD) 2 else 0
        prey.facingDir = if (prey.p3x >= prey.p0x) 1f else -1f
    }

    private fun enterWildlifeHide(prey: PreyEntity) {
        prey.state = PreyState.HIDE
        prey.stateTime = 0f
        prey.stateDuration = ((rng.nextFloat() * 1.2f + 0.9f) /
            settings.preySpeedMultiplier).coerceIn(0.55f, 2.2f)
        prey.peekProgress = 0f
        prey.flying = false
        prey.exitingOffscreen = false
        prey.hopHeight = 0f
        prey.sentinelPosture = 0f
        prey.isFleeDart = false
    }

    private fun rebuildDeckSeeds() {
        deckSeedsList.clear()
        if (settings.mode != PlayMode.BACKYARD_FEEDER) return
        val w = viewportWidth
        val h = viewportHeight
        // A zero-size viewport, such as before layout, leaves the list empty.
        if (w <= 0f || h <= 0f) return
        val margin = safeMarginPx() * 1.4f
        val topMargin = safeMarginPx() * 1.5f
        val xRange = (w - 2f * margin).coerceAtLeast(40f)
        val yRange = (h - 2f * topMargin).coerceAtLeast(40f)
        repeat(DECK_SEED_COUNT) { i ->
            deckSeedsList.add(
                DeckSeed(
                    x = margin + rng.nextFloat() * xRange,
                    y = topMargin + rng.nextFloat() * yRange,
                    angleDeg = rng.nextFloat() * 360f,
                    isBright = (i % 4) == 0,
                    groundGlow = 0.85f + rng.nextFloat() * 0.35f,
                )
            )
        }
    }

    private fun updateDeckSeeds(dt: Float) {
        val margin = safeMarginPx() * 1.2f
        val topMargin = safeMarginPx() * 1.4f
        // Friction depends on frame time. At dt = 1/60 it is about 0.908 per frame. From dt ≈
        // 0.073 s upward it stays at 0.6, so a long frame cannot reverse velocity.
        val frict = (1f - SEED_LERP * dt).coerceIn(0.6f, 1f)
        for (s in deckSeedsList) {
            // A seed stops only when both axes fall to the rest speed. Velocity is then zeroed so
            // it doesn't creep.
            if (s.vx.absoluteValue > SEED_REST_SPEED || s.vy.absoluteValue > SEED_REST_SPEED) {
                s.x = (s.x + s.vx * dt).coerceIn(margin, viewportWidth - margin)
                s.y = (s.y + s.vy * dt).coerceIn(topMargin, viewportHeight - topMargin)
                // Kotlin % keeps the sign of the dividend, so the angle stays within (-360, 360).
                s.angleDeg = (s.angleDeg + (s.vx + s.vy) * 0.25f * dt) % 360f
                s.vx *= frict
                s.vy *= frict
            } else {
                s.vx = 0f
                s.vy = 0f
            }
        }
    }

    private fun scatterNearbySeeds(cx: Float, cy: Float, radiusPx: Float, impulse: Float) {
        for (s in deckSeedsList) {
            val dx = s.x - cx
            val dy = s.y - cy
            val d = hypot(dx, dy)
            if (d < radiusPx) {
                // The distance is floored at 1 so a seed at the exact centre doesn't divide by
                // zero.
                val norm = d.coerceAtLeast(1f)
                val nx = dx / norm
                val ny = dy / norm
                // The push falls from the full impulse at the centre to 40% at the radius edge.
                val strength = impulse * (0.4f + 0.6f * (1f - d / radiusPx))
                s.vx += nx * strength + (rng.nextFloat() - 0.5f) * 40f * density
                s.vy += ny * strength + (rng.nextFloat() - 0.5f) * 40f * density
            }
        }
    }

    private fun spawnSplitMiniSparks(originX: Float, originY: Float) {
        val existingMinis = preysList.count { it.isMiniSpark }
        // The total stays at 9 or fewer live mini sparks. A burst adds up to 3, and none when the
        // cap is already reached.
        val spawnCount = (MINI_SPARK_COUNT_MAX - existingMinis)
            .coerceIn(0, MINI_SPARK_BURST_COUNT)
        val baseAngle = rng.nextFloat() * (Math.PI.toFloat() * 2f)
        val baseVariant = rng.nextInt(CatPalette.paletteCount(PreyKind.MINI_SPARK).coerceAtLeast(1))
        for (i in 0 until spawnCount) {
            // Variants step by 2 so siblings in one burst get different palettes when enough
            // exist.
            val pVariant = (baseVariant + i * 2) % CatPalette.paletteCount(PreyKind.MINI_SPARK).coerceAtLeast(1)
            val mCol = CatPalette.paletteFor(PreyKind.MINI_SPARK, pVariant)
            val mini = PreyEntity(
                id = nextEntityId++,
                kind = PreyKind.MINI_SPARK,
                baseRadius = 15f * density,
                accentColor = mCol.accent,
                secondaryColor = mCol.secondary,
                tertiaryColor = mCol.tertiary,
            ).also {
                it.colorVariant = pVariant
                it.isMiniSpark = true
                it.miniSparkLife = MINI_SPARK_LIFE_SEC
                it.catchGraceSec = 0.14f
                it.x = originX
                it.y = originY
                it.resetTrail(originX, originY)
            }
            // Sparks fan out 120° apart, one per slot of a three-spark burst.
            val angle = baseAngle + i * (Math.PI.toFloat() * 2f / 3f)
            // plan flight path
            planSparkSplitDart(mini, angle)
            preysList.add(mini)
        }
    }

    private fun planSparkSplitDart(mini: PreyEntity, launchAngle: Float) {
        val margin = safeMarginPx()
        // Flight length is 34–58% of the shorter viewport side, then clamped inside the margins.
        val target = min(viewportWidth, viewportHeight) * (0.34f + 0.24f * rng.nextFloat())
        val endX = (mini.x + cos(launchAngle) * target).coerceIn(margin, viewportWidth - margin)
        val endY = (mini.y + sin(launchAngle) * target).coerceIn(margin, viewportHeight - margin)
        setupBezierDart(
            mini,
            endX,
            endY,
            (0.55f + rng.nextFloat() * 0.25f) / settings.preySpeedMultiplier,
            false,
            3,
        )
    }

    private fun updatePrey(prey: PreyEntity, dt: Float): Boolean {
        // A paused prey breathes slowly. Every other state, including a leap, animates faster with
        // game speed.
        if (prey.state == PreyState.PAUSE && !prey.isLeaping) {
            prey.animPhase += dt * 1.1f
        } else {
            prey.animPhase += dt * (4f + 3f * settings.preySpeedMultiplier)
        }

        // Count down the catch grace period.
        if (prey.catchGraceSec > 0f) {
            prey.catchGraceSec = (prey.catchGraceSec - dt).coerceAtLeast(0f)
        }

        // A leap lasts 0.62 s and returns before the state logic, so stateTime does not advance
        // while leaping.
        if (prey.isLeaping) {
            prey.leapProgress += dt / 0.62f
            prey.pushTrailSample(prey.x, prey.y, dt)

            if (prey.leapProgress >= 1.0f) {
                prey.isLeaping = false
                prey.leapProgress = 0f
                sendPreyToCover(prey, immediateHide = true)
            }
            return true
        }

        // An expired spark bursts into shards, and this is the only path that returns false.
        if (prey.isMiniSpark) {
            prey.miniSparkLife -= dt
            if (prey.miniSparkLife <= 0f) {
                particles.spawnBurst(rng, prey.x, prey.y, count = 5, ParticleKind.SPARK_SHARD, prey.accentColor, 0xFFF5FAFF.toInt(), 30f * density, 90f * density, 2f * density, 4f * density, 0.2f, 0.4f, glowColor = prey.tertiaryColor)
                return false
            }
        }

        prey.stateTime += dt
        val speed = settings.preySpeedMultiplier

        return when (prey.state) {
            PreyState.HIDE -> {
                prey.peekProgress = 0f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                if (prey.stateTime >= prey.stateDuration) {
                    beginPeek(prey, rerollColor = true)
                }
                true
            }

            PreyState.PEEK -> {
                // The duration is floored at 0.05 s to avoid dividing by zero. Smoothstep eases
                // the emergence in and out.
                val t = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val emergeEase = t * t * (3f - 2f * t)
                prey.peekProgress = emergeEase
                val cover = findCover(prey.coverId)
                if (cover != null) {
                    // Hole mice start at the cover centre. Other prey start 48% of the cover
                    // radius on the far side, hidden behind it.
                    val hiddenAmt = if (prey.kind == PreyKind.HOLE_MOUSE) 0f else -cover.radius * 0.48f
                    val exposedDepth = cover.radius * 0.92f + prey.baseRadius * settings.preySizeMultiplier * 0.55f
                    val depth = hiddenAmt + (exposedDepth - hiddenAmt) * emergeEase
                    prey.x = cover.x + cover.inwardDx * depth
                    prey.y = cover.y + cover.inwardDy * depth
                    prey.angleRad = kotlin.math.atan2(cover.inwardDy, cover.inwardDx)
                    val shiver = kotlin.math.sin(prey.animPhase * 4.5f) * 2.2f * density * emergeEase
                    // The shiver runs perpendicular to the inward direction, so the prey sways
                    // sideways rather than in and out.
                    prey.renderOffsetX = -cover.inwardDy * shiver
                    prey.renderOffsetY = cover.inwardDx * shiver
                    prey.renderAngleOffset = kotlin.math.sin(prey.animPhase * 3.8f) * 0.08f
                    prey.pushTrailSample(prey.x, prey.y, dt)
                }
                if (t >= 1f) {
                    // After peeking, 75% pause and 25% twitch.
                    if (rng.nextFloat() < 0.75f) {
                        beginPause(prey, PauseReason.POST_PEEK)
                    } else {
                        beginTwitch(prey, 0.45f..0.85f)
                    }
                }
                true
            }

            PreyState.PAUSE -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += dt * 2.2f
                prey.pushTrailSample(prey.x, prey.y, dt)

                if (prey.stateTime >= prey.stateDuration) {
                    // At the end of a pause, 70% twitch and the rest dart.
                    if (rng.nextFloat() < 0.7f) {
                        beginTwitch(prey, 0.35f..0.75f)
                    } else {
                        launchNextDart(prey)
                    }
                }
                true
            }

            PreyState.TWITCH -> {
                prey.peekProgress = 1f
                prey.twitchPhase += 28f * speed * dt
                val jitterAmp = 3.2f * density
                val tangentX = -kotlin.math.sin(prey.angleRad)
                val tangentY = kotlin.math.cos(prey.angleRad)
                val wave = kotlin.math.sin(prey.twitchPhase) * jitterAmp + kotlin.math.sin(prey.twitchPhase * 1.7f) * (jitterAmp * 0.45f)
                prey.renderOffsetX = tangentX * wave
                prey.renderOffsetY = tangentY * wave
                prey.renderAngleOffset = kotlin.math.sin(prey.twitchPhase * 0.85f) * 0.22f
                prey.pushTrailSample(prey.x + prey.renderOffsetX, prey.y + prey.renderOffsetY, dt)

                if (prey.stateTime >= prey.stateDuration) {
                    launchNextDart(prey)
                }
                true
            }

            PreyState.DART -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f

                val t = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val tSmooth = t * t * (3f - 2f * t)
                val beforeX = prey.x
                val beforeY = prey.y

                evaluateWovenBezier(prey, t, tSmooth)

                val stepDx = prey.x - beforeX
                val stepDy = prey.y - beforeY
                // Heading updates only on steps over 0.25 px. The tiny steps at the eased start
                // and end would otherwise swing the angle erratically.
                if (hypot(stepDx, stepDy) > 0.25f) {
                    prey.angleRad = kotlin.math.atan2(stepDy, stepDx)
                }

                // Only darts that don't end in hiding are kept on screen. Exits and hide darts may
                // leave the safe area.
                if (!prey.dartToHide) {
                    val safeMar = safeMarginPx()
                    prey.x = prey.x.coerceIn(safeMar, viewportWidth - safeMar)
                    prey.y = prey.y.coerceIn(safeMar, viewportHeight - safeMar)
                }

                prey.pushTrailSample(prey.x, prey.y, dt)
                if (t >= 1f) {
                    if (prey.dartToHide) {
                        // The flee flag is cleared on arrival so the next pause isn't treated as
                        // post-flee.
                        prey.isFleeDart = false
                        val targetCover = findCover(prey.targetCoverId)
                        if (targetCover != null) {
                            prey.coverId = targetCover.id
                            targetCover.rustleEnergy = 1f
                            // The soft rustle is muted in pond, moth and hole modes.
                            if (settings.mode != PlayMode.KOI_POND && settings.mode != PlayMode.SPARK_MOTH && settings.mode != PlayMode.MOUSE_HOLES) {
                                onAudioCue?.invoke(AudioCue.RUSTLE_SOFT)
                            }
                        }
                        enterHideState(prey)
                    } else {
                        val reason = if (prey.isFleeDart) PauseReason.POST_FLEE else PauseReason.MID_SCREEN
                        beginPause(prey, reason)
                    }
                }
                true
            }

            else -> true
        }
    }

}
