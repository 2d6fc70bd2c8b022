package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import kotlin.math.hypot
import kotlin.random.Random

class GameEngine(
    private val rng: Random = Random.Default
) {
    var onAudioCue: ((AudioCue) -> Unit)? = null

    private var settings = GameSettings()

    private val particles = ParticlePool()
    private val ripples = RipplePool()
    private val preysList = ArrayList<PreyEntity>(8)

    private var density = 3f

    private val caughtIdsBuffer = IntArray(0)

    /**
     * The buzz loop runs only in BUG_HUNT, and only while some BUZZ_FLY is visible, not leaving
     * the screen and past 25% of its peek. The state is recomputed from scratch on every call, so
     * callers need not track transitions.
     */
    private fun syncBugBuzzAudio() {
        val shouldBeOn = if (settings.mode != PlayMode.BUG_HUNT) {
            false
        } else {
            preysList.any {
                it.kind == PreyKind.BUZZ_FLY &&
                    it.state != PreyState.HIDE &&
                    !it.isExitingOffscreen &&
                    it.peekProgress > 0.25f
            }
        }
        setBugBuzzState(shouldBeOn)
    }

    /** When every primary prey is hiding, pulls the soonest reveal forward so the screen doesn't stay empty. */
    private fun enforceNoDeadScreen() {
        // Mini sparks are skipped, so only primary prey decide whether the screen is empty.
        var primaryCount = 0
        var soonestHidden: PreyEntity? = null
        var soonestRemaining = Float.MAX_VALUE
        for (p in preysList) {
            if (p.isMiniSpark) continue
            primaryCount++
            if (p.state != PreyState.HIDE) return
            // Clamped at zero so a hide that has already overrun its duration counts as due now
            // rather than as negative.
            val remaining = (p.stateDuration - p.stateTime).coerceAtLeast(0f)
            if (remaining < soonestRemaining) {
                soonestRemaining = remaining
                soonestHidden = p
            }
        }
        // This acts only with two or more primary prey, and only when the soonest reveal is more
        // than 0.45s away. For example, stateTime 1.0 and stateDuration 3.0 (2.0s left) becomes
        // stateDuration 1.45, so the prey reveals 0.45s from now. A reveal already within 0.45s is
        // left alone.
        if (primaryCount >= 2 && soonestHidden != null && soonestRemaining > 0.45f) {
            soonestHidden.stateDuration = soonestHidden.stateTime + 0.45f
        }
    }

    /** Startles prey close to a tap that missed them and plays one cue for the most notable reaction. */
    private fun triggerNearMissFlee(tapX: Float, tapY: Float, caughtIdCount: Int) {
        // The radius is in density-scaled pixels. At density 3 it is 555px in KOI_POND and 435px
        // in other modes.
        val nearMissRadius = when {
            settings.mode == PlayMode.KOI_POND -> 185f * density
            else -> 145f * density
        }
        var playedRustle = false
        var playedBirdReply = false
        var playedChipmunkReply = false
        var playedLaserReply = false
        var playedStringReply = false
        for (p in preysList) {
            // Leaping prey and prey still in their catch grace period ignore misses.
            if (p.isLeaping || p.catchGraceSec > 0f) continue
            if (p.isExitingOffscreen || p.state == PreyState.HIDE) continue
            // Ordinary prey that are barely peeking (under 35%) do not react. Wildlife, stark
            // bugs, laser dots and tug strings react at any peek stage.
            if (!p.isWildlife &&
                !p.isStarkBug &&
                p.kind != PreyKind.LASER_DOT &&
                p.kind != PreyKind.TUG_STRING &&
                p.state == PreyState.PEEK &&
                p.peekProgress < 0.35f
            ) {
                continue
            }
            // Prey caught by this same tap must not also flee from it.
            if (wasCaughtThisTap(p.id, caughtIdCount)) continue

            // Distance is measured to the drawn position, which is lifted by hopHeight, so hopping
            // prey are judged where they appear.
            val d = hypot((p.x - tapX).toDouble(), (p.y - p.hopHeight - tapY).toDouble()).toFloat()
            if (d > nearMissRadius) continue

            if (p.isWildlife) {
                startWildlifeFleeDart(p, tapX, tapY)
                if (p.kind == PreyKind.SONGBIRD) {
                    playedBirdReply = true
                } else {
                    playedChipmunkReply = true
                }
            } else if (p.kind == PreyKind.LASER_DOT) {
                launchLaserWhipEscape(p, tapX, tapY)
                playedLaserReply = true
            } else if (p.kind == PreyKind.TUG_STRING) {
                startStringTugEscape(p, fast = true)
                playedStringReply = true
            } else {
                startFleeDart(p, tapX, tapY)
                // Ordinary prey in KOI_POND and BUG_HUNT flee silently, with no rustle.
                if (settings.mode != PlayMode.KOI_POND && settings.mode != PlayMode.BUG_HUNT) {
                    playedRustle = true
                }
            }
        }

        when {
            playedBirdReply -> onAudioCue?.invoke(AudioCue.WING_FLUTTER)
            playedChipmunkReply -> onAudioCue?.invoke(AudioCue.SCAMPER_RUSTLE)
            playedLaserReply -> onAudioCue?.invoke(AudioCue.LASER_CLICK)
            playedStringReply -> onAudioCue?.invoke(AudioCue.STRING_WHIP)
            playedRustle -> onAudioCue?.invoke(AudioCue.RUSTLE_SOFT)
        }
    }

    /**
     * Only the first caughtIdCount entries of caughtIdsBuffer are read. The count must not exceed
     * the buffer's size.
     */
    private fun wasCaughtThisTap(entityId: Int, caughtIdCount: Int): Boolean {
        for (i in 0 until caughtIdCount) {
            if (caughtIdsBuffer[i] == entityId) return true
        }
        return false
    }

    /**
     * Two concentric ripples are spawned, an outer one and an inner one, both larger on a catch.
     * The plop sound and water droplets play only on a miss.
     */
    private fun handlePondTap(x: Float, y: Float, caughtPrey: Boolean) {
        ripples.spawn(
            x, y,
            8f * density,
            (if (caughtPrey) 135f else 95f) * density,
            if (caughtPrey) 0.95f else 0.75f,
            0xFF00E5FF.toInt(),
            2.6f * density
        )
        ripples.spawn(
            x, y,
            4f * density,
            (if (caughtPrey) 90f else 62f) * density,
            0.6f,
            0xFFD6F4FF.toInt(),
            1.6f * density
        )
        if (!caughtPrey) {
            onAudioCue?.invoke(AudioCue.WATER_PLOP)
            particles.spawnBurst(
                rng, x, y, 7,
                ParticleKind.WATER_DROP,
                0xFFD6F4FF.toInt(), 0xFF00E5FF.toInt(),
                40f * density, 140f * density,
                2.5f * density, 4.5f * density,
                0.25f, 0.48f,
                shadow = 0xFF1DE9B6.toInt()
            )
        }
    }

    /**
     * indexInList must be the prey's current index in preysList, because the mini-spark branch
     * removes by index. A caller iterating the list must allow for that removal.
     */
    private fun handlePreyCaught(prey: PreyEntity, indexInList: Int) {
        val d = density
        val cx = prey.x
        // Effects spawn at the drawn position, which is the ground y minus hopHeight.
        val cy = prey.y - prey.hopHeight

        when (settings.mode) {
            PlayMode.SPARK_MOTH -> {
                if (prey.isMiniSpark) {
                    particles.spawnBurst(
                        rng, cx, cy, 14,
                        ParticleKind.SPARK_SHARD,
                        prey.accentColor, prey.secondaryColor,
                        95f * d, 280f * d, 3.0f * d, 6.5f * d,
                        0.30f, 0.65f, shadow = prey.tertiaryColor
                    )
                    ripples.spawn(cx, cy, 8f * d, 56f * d, 0.35f, prey.accentColor, 2.5f * d)
                    onAudioCue?.invoke(AudioCue.MINI_SPARK_CATCH)
                    // Mini sparks are removed outright rather than hidden, and they spawn no
                    // further sparks.
                    preysList.removeAt(indexInList)
                    return
                }
                particles.spawnBurst(
                    rng, cx, cy, 22,
                    ParticleKind.SPARK_SHARD,
                    prey.accentColor, prey.secondaryColor,
                    110f * d, 330f * d, 3.5f * d, 8.0f * d,
                    0.38f, 0.78f, shadow = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 12f * d, 92f * d, 0.45f, prey.accentColor, 3.0f * d)
                onAudioCue?.invoke(AudioCue.SPARK_BURST)
                // The minis are spawned from the catch point, and then the parent is hidden.
                spawnSplitMiniSparks(cx, cy)
                sendPreyToCover(prey, immediateHide = true)
            }
            PlayMode.LASER_POINTER -> {
                particles.spawnBurst(
                    rng, cx, cy, 14,
                    ParticleKind.SPARK_SHARD,
                    prey.accentColor, 0xFFF5FAFF.toInt(),
                    95f * d, 270f * d, 3.0f * d, 6.5f * d,
                    0.25f, 0.52f, shadow = prey.secondaryColor
                )
                ripples.spawn(cx, cy, 8f * d, 72f * d, 0.35f, prey.accentColor, 2.5f * d)
                onAudioCue?.invoke(AudioCue.LASER_CLICK)
                launchLaserWhipEscape(prey, cx, cy)
            }
            PlayMode.MOUSE_HOLES -> {
                particles.spawnBurst(
                    rng, cx, cy, 16,
                    ParticleKind.SPARK_SHARD,
                    prey.accentColor, prey.secondaryColor,
                    85f * d, 260f * d, 3.5f * d, 8.0f * d,
                    0.35f, 0.75f, shadow = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 76f * d, 0.40f, prey.secondaryColor, 2.6f * d)
                onAudioCue?.invoke(AudioCue.MOUSE_SQUEAK)
                sendPreyToCover(prey, immediateHide = true)
                // This is set after sendPreyToCover so it replaces whatever hide duration that
                // call chose. Faster prey hide for less time, clamped to 0.30–0.85s. For example,
                // a multiplier of 1 gives 0.45s, 2 gives 0.30s (from 0.225), and 0.5 gives 0.85s
                // (from 0.9).
                prey.stateDuration = (0.45f / settings.preySpeedMultiplier).coerceIn(0.30f, 0.85f)
            }
            PlayMode.STRING_TUG -> {
                particles.spawnBurst(
                    rng, cx, cy, 16,
                    ParticleKind.YARN_TUFT,
                    prey.accentColor, prey.secondaryColor,
                    80f * d, 240f * d, 4.0f * d, 8.5f * d,
                    0.40f, 0.82f, shadow = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 78f * d, 0.40f, prey.secondaryColor, 2.6f * d)
                onAudioCue?.invoke(AudioCue.STRING_WHIP)
                startStringTugEscape(prey, fast = true)
            }
            PlayMode.KOI_POND -> {
                // Koi are not hidden on a catch. They start a leap from the beginning instead.
                prey.isLeaping = true
                prey.leapProgress = 0f
                particles.spawnBurst(
                    rng, cx, cy, 18,
                    ParticleKind.BUBBLE,
                    0xFF00E5FF.toInt(), 0xFFF5FAFF.toInt(),
                    55f * d, 210f * d, 3.5f * d, 8.5f * d,
                    0.50f, 1.05f, 1.8f, 0xFF1DE9B6.toInt()
                )
                particles.spawnBurst(
                    rng, cx, cy, 12,
                    ParticleKind.WATER_DROP,
                    prey.accentColor, 0xFFD6F4FF.toInt(),
                    90f * d, 240f * d, 3.0f * d, 5.5f * d,
                    0.35f, 0.65f, shadow = prey.tertiaryColor
                )
                onAudioCue?.invoke(AudioCue.WATER_SPLASH)
            }
            PlayMode.BACKYARD_FEEDER -> {
                if (prey.kind == PreyKind.SONGBIRD) {
                    particles.spawnBurst(
                        rng, cx, cy, 18,
                        ParticleKind.FEATHER,
                        prey.accentColor, prey.secondaryColor,
                        95f * d, 290f * d, 4.5f * d, 10.0f * d,
                        0.45f, 0.95f, shadow = prey.tertiaryColor
                    )
                    ripples.spawn(cx, cy, 12f * d, 88f * d, 0.42f, 0xFFFFD600.toInt(), 2.6f * d)
                    // Seeds and cover scatter from the prey's ground y, not from the lifted effect
                    // point.
                    scatterNearbySeeds(cx, prey.y, 145f * d, 250f * d)
                    scatterNearbyCover(cx, prey.y, 220f * d)
                    onAudioCue?.invoke(AudioCue.WING_FLUTTER_STARTLED)
                    onAudioCue?.invoke(AudioCue.BIRD_CHIRP)
                    launchWildlifeOffscreenExit(prey, fastEscape = true)
                } else {
                    particles.spawnBurst(
                        rng, cx, cy, 14,
                        ParticleKind.DANDELION_SEED,
                        prey.accentColor, 0xFF4A7E3B.toInt(),
                        85f * d, 250f * d, 4.0f * d, 8.5f * d,
                        0.45f, 0.90f, shadow = 0xFFF2E6D2.toInt()
                    )
                    particles.spawnBurst(
                        rng, cx, cy, 10,
                        ParticleKind.SPARK_SHARD,
                        0xFFFFEA00.toInt(), 0xFFF5FAFF.toInt(),
                        70f * d, 220f * d, 3.0f * d, 6.5f * d,
                        0.30f, 0.60f, shadow = prey.accentColor
                    )
                    ripples.spawn(cx, cy, 12f * d, 84f * d, 0.42f, 0xFFDC984E.toInt(), 2.6f * d)
                    scatterNearbySeeds(cx, prey.y, 145f * d, 260f * d)
                    scatterNearbyCover(cx, prey.y, 220f * d)
                    onAudioCue?.invoke(AudioCue.CHIPMUNK_CHATTER_EXCITED)
                    onAudioCue?.invoke(AudioCue.SCAMPER_RUSTLE)
                    launchWildlifeOffscreenExit(prey, fastEscape = true)
                }
            }
            PlayMode.WHISPERING_MEADOW -> {
                particles.spawnBurst(
                    rng, cx, cy, 20,
                    ParticleKind.SPORE,
                    prey.accentColor, prey.secondaryColor,
                    70f * d, 250f * d, 3.0f * d, 7.5f * d,
                    0.45f, 0.95f, shadow = prey.tertiaryColor
                )
                particles.spawnBurst(
                    rng, cx, cy, 10,
                    ParticleKind.DANDELION_SEED,
                    0xFFF5FAFF.toInt(), prey.accentColor,
                    35f * d, 130f * d, 4.0f * d, 8.0f * d,
                    0.70f, 1.30f, 1.5f, prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 78f * d, 0.48f, prey.accentColor, 2.4f * d)
                scatterNearbyCover(cx, cy, 240f * d)
                // The cue is a chirp 65% of the time and a rustle otherwise.
                onAudioCue?.invoke(
                    if (rng.nextFloat() < 0.65f) AudioCue.BIRD_CHIRP else AudioCue.RUSTLE
                )
                sendPreyToCover(prey, immediateHide = true)
            }
            PlayMode.BUG_HUNT -> {
                particles.spawnBurst(
                    rng, cx, cy, 16,
                    ParticleKind.SPORE,
                    prey.accentColor, prey.tertiaryColor,
                    70f * d, 250f * d, 3.5f * d, 8.0f * d,
                    0.35f, 0.75f, shadow = prey.secondaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 80f * d, 0.42f, prey.tertiaryColor, 2.8f * d)
                onAudioCue?.invoke(AudioCue.BUG_SPLAT)
                enterStarkHide(prey, 0.55f)
            }
            PlayMode.PEEK_A_BOO_BOX -> {
                val burstKind = when (prey.kind) {
                    PreyKind.FEATHER_WAND -> ParticleKind.FEATHER
                    PreyKind.YARN_STRING -> ParticleKind.YARN_TUFT
                    else -> ParticleKind.SPARK_SHARD
                }
                particles.spawnBurst(
                    rng, cx, cy, 18,
                    burstKind,
                    prey.accentColor, prey.secondaryColor,
                    80f * d, 260f * d, 4.0f * d, 9.5f * d,
                    0.45f, 0.90f, shadow = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 74f * d, 0.42f, prey.tertiaryColor, 2.6f * d)
                when (prey.kind) {
                    PreyKind.FEATHER_WAND -> onAudioCue?.invoke(AudioCue.BIRD_CHIRP)
                    PreyKind.MOUSE -> onAudioCue?.invoke(AudioCue.MOUSE_SQUEAK)
                    else -> onAudioCue?.invoke(AudioCue.RUSTLE)
                }
                startDartToDifferentCover(prey, fastEscape = true)
            }
            else -> {}
        }
    }

}
