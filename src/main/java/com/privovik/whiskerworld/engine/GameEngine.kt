package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.CatStatsSnapshot
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.HeatmapTracker
import com.privovik.whiskerworld.model.PlayMode
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Core loop: prey, particles, ripples, session stats, and interaction routing.
 */
class GameEngine(
    initialSettings: GameSettings = GameSettings(),
    private val rng: Random = Random(42L),
    var onAudioCue: ((AudioCue) -> Unit)? = null,
    var onHapticCue: ((HapticCue) -> Unit)? = null,
    var onOwnerMenuUnlocked: (() -> Unit)? = null,
    /** Called when auto-rotate switches to a new mode. */
    var onModeAutoRotated: ((PlayMode) -> Unit)? = null,
    /** Requested after a catch or a Cat TV tap. */
    var onCatSelfieRequested: (() -> Unit)? = null,
    /** Cat TV mode: every fourth tap (at most once per 4 seconds) asks for the next clip. */
    var onCatTvNextClipRequested: (() -> Unit)? = null,
) {
    var settings: GameSettings = initialSettings.sanitized()
        private set

    val stats = HeatmapTracker()
    val cornerLock = OppositeCornerLock()
    val particles = ParticlePool(260)
    val ripples = RipplePool(40)

    /** Hide-and-seek layout: stable [CoverSpot]s plus rustle cues when summoning. */
    private val coverSpotsList = ArrayList<CoverSpot>(8)

    /** Backyard deck: seeds scatter around the cat's taps. */
    private val deckSeedsList = ArrayList<DeckSeed>(16)

    private val preysList = ArrayList<PreyEntity>(16)
    private var nextEntityId = 1
    private val caughtIdsBuffer = IntArray(32)

    var viewportWidth = 0f
        private set
    var viewportHeight = 0f
        private set
    var density = 1f
        private set

    private var summonToggle = false
    private var idleSeconds = 0f
    private var summonCooldownSec = 0f // Countdown to the next summon cue once the cat is idle
    var elapsedTimeSec = 0f
        private set
    private var bugBuzzSoundOn = false

    // Auto mode rotation: swaps modes every AUTO_ROTATE_INTERVAL_SEC seconds.
    private var autoRotateElapsedSec = 0f

    private var catTvTapCounter = 0
    /**
     * Chosen so elapsedTimeSec minus this is at least 10 from the start.
     */
    private var catTvLastAdvanceSec = -10f

    /** Cover spots exposed read-only for drawing. */
    val coverSpots: List<CoverSpot> get() = coverSpotsList

    val deckSeeds: List<DeckSeed> get() = deckSeedsList

    val activePreys: List<PreyEntity> get() = preysList

    /**
     * True when the current mode should use a light palette: Cat TV, laser pointer, koi pond
     * and spark moth never do; every other mode follows [GameSettings.daylightBackdrop].
     */
    val isLightBackdrop: Boolean
        get() = when (settings.mode) {
            PlayMode.CAT_TV, PlayMode.LASER_POINTER, PlayMode.KOI_POND, PlayMode.SPARK_MOTH -> false
            PlayMode.BUG_HUNT, PlayMode.MOUSE_HOLES, PlayMode.STRING_TUG, PlayMode.BACKYARD_FEEDER,
            PlayMode.WHISPERING_MEADOW, PlayMode.PEEK_A_BOO_BOX -> settings.daylightBackdrop
        }

    /**
     * Seconds until the next automatic mode rotation, or 0 if rotation is off.
     */
    val secondsUntilAutoRotate: Int
        get() = if (settings.autoRotateModes) {
            (AUTO_ROTATE_INTERVAL_SEC - autoRotateElapsedSec).toInt().coerceAtLeast(0)
        } else 0

    fun setViewport(width: Float, height: Float, density: Float) {
        // Zero or negative sizes are ignored and the previous viewport stays in effect.
        if (width <= 0f || height <= 0f) return
        val changed = viewportWidth != width || viewportHeight != height || this.density != density
        viewportWidth = width
        viewportHeight = height
        // Density is never below 1, so dp-scaled sizes never shrink below their pixel values.
        this.density = density.coerceAtLeast(1f)

        if (changed) {
            cornerLock.setViewport(width, height, this.density)
            rebuildCoverSpots()
            rebuildDeckSeeds()
            // Video modes keep no prey; the list is emptied and the buzz resynced.
            if (!settings.mode.isVideoMode) {
                if (preysList.isEmpty()) {
                    spawnPreysForCurrentMode()
                } else {
                    clampPreysInsideViewport()
                }
            } else {
                preysList.clear()
                syncBugBuzzAudio()
            }
        }
    }

    fun applySettings(newSettings: GameSettings) {
        val sanitizedSettings = newSettings.sanitized()
        val prevMode = settings.mode
        // progressiveDifficulty counts as a count change because it alters how many prey are kept.
        val countChanged = sanitizedSettings.maxPreyCount != settings.maxPreyCount ||
            sanitizedSettings.progressiveDifficulty != settings.progressiveDifficulty
        // Only an off-to-on switch restarts the rotation countdown, so re-applying unchanged
        // settings keeps the current timer.
        val rotateEnabled = sanitizedSettings.autoRotateModes && !settings.autoRotateModes
        settings = sanitizedSettings
        if (rotateEnabled) {
            autoRotateElapsedSec = 0f
        }
        // A new mode drops the old mode's effects, taps and buzz before respawning its own prey.
        if (sanitizedSettings.mode != prevMode) {
            autoRotateElapsedSec = 0f
            catTvTapCounter = 0
            setBugBuzzState(false)
            particles.clear()
            ripples.clear()
            rebuildCoverSpots()
            rebuildDeckSeeds()
            spawnPreysForCurrentMode()
        } else if (countChanged && viewportWidth > 0f) {
            syncPrimaryPreyCount()
        }
        syncBugBuzzAudio()
    }

    fun resetSessionStats() {
        stats.reset()
        if (settings.progressiveDifficulty && viewportWidth > 0f && !settings.mode.isVideoMode) {
            syncPrimaryPreyCount()
        }
    }

    fun snapshotStats(): CatStatsSnapshot = stats.snapshot()

    fun clearActiveTouches() {
        cornerLock.clearAll()
    }

    fun onPointerDown(pointerId: Int, x: Float, y: Float) {
        if (viewportWidth <= 0f || viewportHeight <= 0f) return

        idleSeconds = 0f
        summonCooldownSec = 0f // Summon uses idle windows—tap resumes motion readiness.

        val lockComplete = cornerLock.updatePointerDown(pointerId, x, y)
        // A finished corner pair swallows the tap in every mode, including Cat TV.
        if (lockComplete && cornerLock.activePair != null) {
            // Opposite-corner gesture should never double as a hunt tap.
            return
        }

        if (settings.mode == PlayMode.CAT_TV) {
            if (lockComplete) return
            handleCatTvTap(x, y)
            return
        }

        // Padding scales with density: 14 dp at density 3 is 42 px around each prey.
        val hitPadding = 14f * density
        var caughtPrey = 0
        var caughtIdCount = 0

        // Walking backwards means removing the entry at i during a catch leaves the indices still
        // to visit unchanged.
        for (i in preysList.lastIndex downTo 0) {
            val prey = preysList[i]
            if (prey.containsHit(x, y, settings.preySizeMultiplier, hitPadding)) {
                // Record caught ids for the near-miss pass.
                if (caughtIdCount < caughtIdsBuffer.size) {
                    caughtIdsBuffer[caughtIdCount] = prey.id
                    caughtIdCount += 1
                }
                handlePreyCaught(prey = prey, indexInList = i)
                caughtPrey += 1
            }
        }

        // A tap that completed the corner lock but caught nothing is neither a pounce nor a
        // scatter, so it stops here.
        if (lockComplete && caughtPrey == 0) {
            return
        }

        if (settings.mode == PlayMode.BACKYARD_FEEDER) {
            scatterNearbySeeds(
                cx = x,
                cy = y,
                radiusPx = 125f * density,
                impulse = 190f * density,
            )
        }

        triggerNearMissFlee(x, y, caughtIdCount)

        if (settings.mode == PlayMode.KOI_POND) {
            handlePondTap(x, y, caughtPrey > 0)
        }

        if (caughtPrey > 0) {
            onHapticCue?.invoke(HapticCue.CATCH)
            onCatSelfieRequested?.invoke()
        } else if (settings.mode == PlayMode.KOI_POND) {
            onHapticCue?.invoke(HapticCue.WATER_TAP)
        }

        // Pounces are stored in viewport-relative units: x = 540 on a 1080 px width records 0.5.
        stats.recordPounce(
            x / viewportWidth,
            y / viewportHeight,
            settings.mode,
            caughtPrey,
        )

        if (caughtPrey > 0 && settings.progressiveDifficulty) {
            syncPrimaryPreyCount()
        }

        syncBugBuzzAudio()
    }

    fun onPointerMove(pointerId: Int, x: Float, y: Float) {
        idleSeconds = 0f
        cornerLock.updatePointerMove(pointerId, x, y)
    }

    fun onPointerUp(pointerId: Int) {
        cornerLock.updatePointerUp(pointerId)
    }

    private fun handleCatTvTap(x: Float, y: Float) {
        val scale = density
        particles.spawnBurst(
            rng,
            x,
            y,
            16,
            ParticleKind.FEATHER,
            0xFFFFEA00.toInt(),
            0xFFF5FAFF.toInt(),
            95f * scale,
            280f * scale,
            4.5f * scale,
            10f * scale,
            0.42f,
            0.85f,
            accentColor = 0xFF00E5FF.toInt(),
        )
        ripples.spawn(x, y, 12f * scale, 92f * scale, 0.45f, 0xFFFFEA00.toInt(), 2.8f * scale)
        onAudioCue?.invoke(AudioCue.CAT_TV_REACT)
        onHapticCue?.invoke(HapticCue.CATCH)
        onCatSelfieRequested?.invoke()
        stats.recordPounce(x / viewportWidth, y / viewportHeight, settings.mode, 1)
        catTvTapCounter += 1
        // Both rules must hold. The counter keeps counting, so if the fourth tap lands within 4 s
        // of the last advance, the next chance is the eighth tap. Starting the last advance at -10
        // lets the first fourth tap advance right away.
        if (catTvTapCounter % 4 == 0 && elapsedTimeSec - catTvLastAdvanceSec >= 4f) {
            catTvLastAdvanceSec = elapsedTimeSec
            onCatTvNextClipRequested?.invoke()
        }
    }

    /** One-shot haptic cues raised by the engine. */
    enum class HapticCue {
        CATCH,
        WATER_TAP,
        MENU_UNLOCK,
    }

    fun update(dtRaw: Float) {
        if (viewportWidth <= 0f || viewportHeight <= 0f) return

        // Clamping dt keeps one long stall from jumping motion or timers; a 2 s hitch advances the
        // game by only 0.05 s, and a zero or negative step still moves by 0.001 s.
        val dt = dtRaw.coerceIn(0.001f, 0.05f)
        elapsedTimeSec += dt

        // When the opposite-corner hold completes, the rest of this frame (rotation, summons,
        // prey, particles) is skipped so the owner menu opens on a frozen scene.
        if (cornerLock.update(dt)) {
            onHapticCue?.invoke(HapticCue.MENU_UNLOCK)
            onOwnerMenuUnlocked?.invoke()
            return
        }

        // Auto-rotate: increment timer and switch mode when interval elapses.
        if (settings.autoRotateModes) {
            autoRotateElapsedSec += dt
            if (autoRotateElapsedSec >= AUTO_ROTATE_INTERVAL_SEC) {
                autoRotateElapsedSec = 0f
                val nextMode = settings.mode.next()
                // applySettings sees a mode change and zeroes the rotation timer itself.
                applySettings(settings.copy(mode = nextMode))
                onModeAutoRotated?.invoke(nextMode)
            }
        }

        // Summon cues start once the cat has been idle long enough.
        if (!settings.mode.isVideoMode) {
            // Idle time only builds in prey modes; video modes never summon.
            idleSeconds += dt
            // Cooldown starts at 0, so the first cue fires as soon as 8 idle seconds pass; later
            // cues follow every 6-10 s while the cat stays idle.
            if (idleSeconds >= SUMMON_IDLE_THRESHOLD_SEC) {
                summonCooldownSec -= dt
                if (summonCooldownSec <= 0f) {
                    triggerSummonCue()
                    summonCooldownSec = 6f + rng.nextFloat() * 4f // 6-10 seconds between summon cues
                }
            }
        }

        // Slow down lingering rustle energy so cover cues fade naturally.
        val coverCount = coverSpotsList.size
        for (i in 0 until coverCount) {
            val cover = coverSpotsList[i]
            if (cover.rustleEnergy > 0f) {
                // A summon charges 0.75, which drains at 1.9 per second, so a rustle lasts about
                // 0.4 s.
                cover.rustleEnergy = (cover.rustleEnergy - dt * 1.9f).coerceAtLeast(0f)
            }
        }

        if (settings.mode == PlayMode.BACKYARD_FEEDER) {
            updateDeckSeeds(dt)
        }

        if (!settings.mode.isVideoMode) {
            // Backward order makes removeAt(i) safe inside the loop.
            val indexIter = preysList.lastIndex downTo 0
            for (i in indexIter) {
                val prey = preysList[i]
                val keep = when {
                    prey.isWildlife -> updateWildlifePrey(prey, dt)
                    prey.isStarkBug -> updateBugHuntPrey(prey, dt)
                    prey.kind == PreyKind.LASER_DOT -> updateLaserPrey(prey, dt)
                    prey.kind == PreyKind.TUG_STRING -> updateStringTugPrey(prey, dt)
                    else -> updatePrey(prey, dt)
                }
                if (!keep) {
                    preysList.removeAt(i)
                }
            }
            enforceNoDeadScreen()
        }
        syncBugBuzzAudio()
        particles.update(dt)
        ripples.update(dt)
    }

    // ---------------------------------------------------------------------
    // Summon cues make abandoned cats "call" toward hidden spots.
    // ---------------------------------------------------------------------
    private fun triggerSummonCue() {
        // Alternating the toggle makes successive cues switch between two sounds in modes that
        // have two.
        summonToggle = !summonToggle
        when (settings.mode) {
            PlayMode.LASER_POINTER ->
                onAudioCue?.invoke(AudioCue.LASER_CLICK)
            PlayMode.BUG_HUNT -> {
                if (summonToggle) {
                    onAudioCue?.invoke(AudioCue.BIRD_CHIRP_SOFT)
                } else {
                    onAudioCue?.invoke(AudioCue.RUSTLE_SOFT)
                }
            }
            PlayMode.BACKYARD_FEEDER -> {
                if (summonToggle) {
                    onAudioCue?.invoke(AudioCue.CHICKADEE_CALL_SOFT)
                } else {
                    onAudioCue?.invoke(AudioCue.CHIPMUNK_CHATTER)
                }
            }
            PlayMode.MOUSE_HOLES -> {
                onAudioCue?.invoke(AudioCue.MOUSE_SQUEAK)
            }
            else -> {
                if (summonToggle) {
                    onAudioCue?.invoke(AudioCue.BIRD_CHIRP_SOFT)
                } else {
                    onAudioCue?.invoke(AudioCue.RUSTLE_SOFT)
                }
            }
        }
        // Charge a random cover spot so players who are *not* watching directly
        // still receive a readable cue about where “hiding” happens.
        if (coverSpotsList.isNotEmpty()) {
            val spot = coverSpotsList[rng.nextInt(coverSpotsList.size)]
            spot.rustleEnergy = 0.75f
        }
    }

    /** Emits the buzz on/off cue only when the buzz state actually changes. */
    private fun setBugBuzzState(shouldBeOn: Boolean) {
        if (bugBuzzSoundOn != shouldBeOn) {
            bugBuzzSoundOn = shouldBeOn
            onAudioCue?.invoke(if (shouldBeOn) AudioCue.BUG_BUZZ_ON else AudioCue.BUG_BUZZ_OFF)
        }
    }

    companion object {
        const val AUTO_ROTATE_INTERVAL_SEC = 180f
        const val MAX_MINI_SPARKS = 9
        const val NEAR_MISS_RADIUS_DEFAULT_DP = 145f
        const val NEAR_MISS_RADIUS_POND_DP = 185f
        const val NO_DEAD_SCREEN_MAX_HIDE_SEC = 0.45f
        const val PAUSE_BREATH_RATE = 2.2f
        const val PAW_EXTRA_PADDING_DP = 14f
        const val SAFE_EDGE_MARGIN_DP = 36f
        const val SUMMON_IDLE_THRESHOLD_SEC = 8f
    }

}
