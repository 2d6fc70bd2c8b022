/*
 * Simulates a cat play screen frame by frame. Prey move through HIDE, PEEK, PAUSE, TWITCH and DART
 * states along cubic Bézier paths, while particles, ripples, cover spots and backyard seeds add
 * effects. Results leave through the audio, haptic, menu and clip callbacks. The host calls
 * setViewport, applySettings, the pointer handlers and update with each frame's delta; update and
 * onPointerDown do nothing until a positive viewport is set. A tap catches prey under the paw,
 * startles nearby ones and records a pounce in the HeatmapTracker, whose catch total sets the prey
 * count under progressive difficulty.
 */
package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.CatStatsSnapshot
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.HeatmapTracker
import com.privovik.whiskerworld.model.PlayMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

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
    /**
     * Held in sanitized form and assigned only in applySettings, which compares incoming values
     * against this copy to choose between a full respawn and a prey-count sync.
     */
    var settings: GameSettings = initialSettings.sanitized()
        private set

    /**
     * Session counters and heatmap: every tap ends in recordPounce, and the snapshot's
     * totalCatches drives effectiveTargetPreyCount when progressive difficulty is on.
     */
    val stats = HeatmapTracker()
    /**
     * Tracks touches in the screen corners; its update result unlocks the owner menu, and while it
     * reports an active pair, corner touches are not handled as hunt taps.
     */
    val cornerLock = OppositeCornerLock()
    /**
     * Effect pools created with room for 260 particles and 40 ripples; both are cleared on a mode
     * change and advanced at the very end of update.
     */
    val particles = ParticlePool(260)
    val ripples = RipplePool(40)

    /** Hide-and-seek layout: stable [CoverSpot]s plus rustle cues when summoning. */
    private val coverSpotsList = ArrayList<CoverSpot>(8)

    /** Backyard deck: seeds scatter around the cat's taps. */
    private val deckSeedsList = ArrayList<DeckSeed>(DECK_SEED_COUNT)

    /**
     * Live prey, mini sparks included; taps hit-test it from the end so that entries appended or
     * removed during a catch do not disturb the loop.
     */
    private val preysList = ArrayList<PreyEntity>(16)
    /**
     * Increasing id handed to every created prey, so ids recorded in caughtIdsBuffer stay distinct
     * within a session.
     */
    private var nextEntityId = 1
    /**
     * Reused scratch list of ids caught by the current tap; past 32 catches in one tap the extra
     * ids are not recorded, so wasCaughtThisTap would not find them.
     */
    private val caughtIdsBuffer = IntArray(32)

    /**
     * Viewport size in pixels; it stays 0 until setViewport receives positive values, which keeps
     * update and onPointerDown inactive.
     */
    var viewportWidth = 0f
        private set
    var viewportHeight = 0f
        private set
    /**
     * Pixels per dp, kept at 1 or more; every dp constant and effect size in the engine is
     * multiplied by it.
     */
    var density = 1f
        private set

    /**
     * Flips on each summon cue so modes with two sounds alternate between them.
     */
    private var summonToggle = false
    /**
     * Seconds since the last pointer down or move; reaching SUMMON_IDLE_THRESHOLD_SEC lets summon
     * cues start.
     */
    private var idleSeconds = 0f
    private var summonCooldownSec = 0f // Countdown to the next summon cue once the cat is idle
    /**
     * Simulated time built from the clamped frame deltas rather than wall time; Cat TV uses it to
     * rate-limit clip requests.
     */
    var elapsedTimeSec = 0f
        private set
    /**
     * Last buzz state reported through BUG_BUZZ_ON or BUG_BUZZ_OFF, so a cue is sent only when the
     * state changes.
     */
    private var bugBuzzSoundOn = false

    // Auto mode rotation: swaps modes every AUTO_ROTATE_INTERVAL_SEC seconds.
    private var autoRotateElapsedSec = 0f

    /**
     * Counts Cat TV taps since the last mode change; a multiple of four makes a tap a candidate
     * for the next clip.
     */
    private var catTvTapCounter = 0
    /**
     * Starts 10 seconds in the past so the first fourth tap can request a clip even while
     * elapsedTimeSec is still below 4.
     */
    private var catTvLastAdvanceSec = -10f

    /** Cover spots exposed read-only for drawing. */
    val coverSpots: List<CoverSpot> get() = coverSpotsList

    /**
     * Read-only view of the backyard seeds; empty outside BACKYARD_FEEDER because rebuildDeckSeeds
     * clears it before checking the mode.
     */
    val deckSeeds: List<DeckSeed> get() = deckSeedsList

    /**
     * Read-only view of the live list; it changes as prey are caught, spawned or expire, so its
     * size can differ between frames.
     */
    val activePreys: List<PreyEntity> get() = preysList

    /**
     * True when the current mode should use a light palette: Cat TV, laser pointer, koi pond
     * and spark moth never do; every other mode follows [GameSettings.daylightBackdrop].
     */
    val isLightBackdrop: Boolean
        get() = when (settings.mode) {
            PlayMode.CAT_TV, PlayMode.LASER_POINTER, PlayMode.KOI_POND, PlayMode.SPARK_MOTH -> false
            // Every mode is listed without an else, so a new PlayMode entry will not compile here
            // until its backdrop is chosen.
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

    /**
     * Ignores non-positive sizes. On a real change it rebuilds the size-dependent layout (corner
     * zones, cover spots, seeds), then spawns prey if none exist, pulls existing prey back inside
     * the new bounds, or clears them for video modes.
     */
    fun setViewport(width: Float, height: Float, density: Float) {
        if (width <= 0f || height <= 0f) return
        // Computed before assignment so the rebuild runs only when something differs; repeated
        // calls with the same size do nothing beyond the assignments.
        val changed = viewportWidth != width || viewportHeight != height || this.density != density
        viewportWidth = width
        viewportHeight = height
        // Densities below 1 are raised to 1, e.g. 0.75 becomes 1, so dp-based sizes are never
        // smaller than the same number of pixels.
        this.density = density.coerceAtLeast(1f)

        if (changed) {
            cornerLock.setViewport(width, height, this.density)
            // Cover spots are rebuilt before prey are spawned or clamped, because spawning assigns
            // cover ids taken from this list.
            rebuildCoverSpots()
            rebuildDeckSeeds()
            if (!settings.mode.isVideoMode) {
                if (preysList.isEmpty()) {
                    spawnPreysForCurrentMode()
                } else {
                    // Keeps prey in their current states instead of respawning them, so a resize
                    // does not restart the round.
                    clampPreysInsideViewport()
                }
            } else {
                preysList.clear()
                syncBugBuzzAudio()
            }
        }
    }

    /**
     * Replaces the settings. A mode change resets the rotation timer, Cat TV tap count, buzz,
     * effects and layout and respawns prey; otherwise a change in maxPreyCount or
     * progressiveDifficulty only adds or removes primary prey, and only once a viewport exists.
     */
    fun applySettings(newSettings: GameSettings) {
        val sanitizedSettings = newSettings.sanitized()
        val prevMode = settings.mode
        // Only these two fields feed effectiveTargetPreyCount, so only they trigger a count sync
        // when the mode stays the same.
        val countChanged = sanitizedSettings.maxPreyCount != settings.maxPreyCount ||
            sanitizedSettings.progressiveDifficulty != settings.progressiveDifficulty
        // Turning rotation on restarts its timer, so the first swap comes a full interval later
        // instead of at whatever the old timer held.
        val rotateJustEnabled = sanitizedSettings.autoRotateModes && !settings.autoRotateModes
        // Assigned before the rebuilds below because rebuildCoverSpots, rebuildDeckSeeds and
        // spawnPreysForCurrentMode all read settings.mode.
        settings = sanitizedSettings
        if (rotateJustEnabled) {
            autoRotateElapsedSec = 0f
        }
        if (sanitizedSettings.mode != prevMode) {
            autoRotateElapsedSec = 0f
            catTvTapCounter = 0
            // Silences the previous mode's buzz before the new prey exist.
            setBugBuzzState(false)
            particles.clear()
            ripples.clear()
            rebuildCoverSpots()
            rebuildDeckSeeds()
            spawnPreysForCurrentMode()
        } else if (countChanged && viewportWidth > 0f) {
            syncPrimaryPreyCount()
        }
        // Re-derives the buzz for the new settings, e.g. turning it on when switching into
        // BUG_HUNT with a visible fly.
        syncBugBuzzAudio()
    }

    /**
     * Clears the session counters and, under progressive difficulty with prey on screen, re-syncs
     * the prey count against the cleared totals.
     */
    fun resetSessionStats() {
        stats.reset()
        if (settings.progressiveDifficulty && viewportWidth > 0f && !settings.mode.isVideoMode) {
            syncPrimaryPreyCount()
        }
    }

    /**
     * Snapshot taken at call time; effectiveTargetPreyCount reads totalCatches the same way.
     */
    fun snapshotStats(): CatStatsSnapshot = stats.snapshot()

    /**
     * Delegates to the corner lock only; prey, timers and stats are untouched.
     */
    fun clearActiveTouches() {
        cornerLock.clearAll()
    }

    /**
     * Handles a touch start: resets idle timers, lets the corner lock claim the touch, routes Cat
     * TV taps, then catches every prey under the paw, startles the rest, plays cues and records
     * one pounce with the catch count.
     */
    fun onPointerDown(pointerId: Int, x: Float, y: Float) {
        if (viewportWidth <= 0f || viewportHeight <= 0f) return

        // Any touch ends idleness; with the cooldown at 0 the first summon cue fires as soon as
        // the next idle stretch reaches the threshold.
        idleSeconds = 0f
        summonCooldownSec = 0f // Summon uses idle windows—tap resumes motion readiness.

        // True when the touch landed in a corner zone; the lock keeps tracking the pointer for the
        // unlock gesture either way.
        val inCornerZone = cornerLock.updatePointerDown(pointerId, x, y)
        if (inCornerZone && cornerLock.activePair != null) {
            // Opposite-corner gesture should never double as a hunt tap.
            return
        }

        if (settings.mode == PlayMode.CAT_TV) {
            // Corner-zone touches in Cat TV produce no reaction, so holding the unlock corners
            // does not trigger clip requests.
            if (inCornerZone) return
            handleCatTvTap(x, y)
            return
        }

        // Extra hit slop in pixels passed to each prey's hit test, e.g. 14 dp at density 3 is 42
        // px.
        val hitPadding = PAW_EXTRA_PADDING_DP * density
        var caughtCount = 0
        var caughtIdCount = 0

        // Walks from the end: handlePreyCaught may remove the current entry (a mini spark) or
        // append new mini sparks, and neither shifts indices below i nor gets the appended entries
        // visited during this tap.
        for (i in preysList.lastIndex downTo 0) {
            val prey = preysList[i]
            if (prey.containsHit(x, y, settings.preySizeMultiplier, hitPadding)) {
                // Record caught ids for the near-miss pass.
                if (caughtIdCount < caughtIdsBuffer.size) {
                    caughtIdsBuffer[caughtIdCount] = prey.id
                    caughtIdCount += 1
                }
                handlePreyCaught(prey = prey, indexInList = i)
                caughtCount += 1
            }
        }

        // A corner-zone touch that catches nothing stops here, before seed scatter, near-miss and
        // stats, so resting a finger in a corner is not recorded as a pounce.
        if (inCornerZone && caughtCount == 0) {
            return
        }

        // Seeds within 125 dp of the paw are pushed outward whether or not anything was caught.
        if (settings.mode == PlayMode.BACKYARD_FEEDER) {
            scatterNearbySeeds(
                cx = x,
                cy = y,
                radiusPx = 125f * density,
                impulse = 190f * density,
            )
        }

        // Runs after the catches so that prey caught this tap can be skipped through the id
        // buffer.
        triggerNearMissFlee(x, y, caughtIdCount)

        if (settings.mode == PlayMode.KOI_POND) {
            handlePondTap(x, y, caughtCount > 0)
        }

        // A catch takes priority over the water-tap haptic, so a pond catch gives one CATCH pulse.
        if (caughtCount > 0) {
            onHapticCue?.invoke(HapticCue.CATCH)
            onCatSelfieRequested?.invoke()
        } else if (settings.mode == PlayMode.KOI_POND) {
            onHapticCue?.invoke(HapticCue.WATER_TAP)
        }

        // Coordinates are normalized to fractions of the viewport, e.g. x 540 on a 1080 px width
        // is recorded as 0.5.
        stats.recordPounce(
            x / viewportWidth,
            y / viewportHeight,
            settings.mode,
            caughtCount,
        )

        // A catch may move totalCatches across a tier of effectiveTargetPreyCount (3 or 8), which
        // adds a prey here.
        if (caughtCount > 0 && settings.progressiveDifficulty) {
            syncPrimaryPreyCount()
        }

        // A catch can hide the last visible fly, so the buzz is re-evaluated after every tap.
        syncBugBuzzAudio()
    }

    /**
     * Movement counts as activity for summon timing, but only the corner lock sees the position;
     * prey do not react to drags.
     */
    fun onPointerMove(pointerId: Int, x: Float, y: Float) {
        idleSeconds = 0f
        cornerLock.updatePointerMove(pointerId, x, y)
    }

    /**
     * Only the corner lock tracks pointer lifetimes; hunting is decided entirely on pointer down.
     */
    fun onPointerUp(pointerId: Int) {
        cornerLock.updatePointerUp(pointerId)
    }

    /**
     * Cat TV taps skip hit-testing: they burst feathers and a ripple at the touch, send react,
     * catch-haptic and selfie cues, and record the pounce as one catch regardless of what is on
     * screen.
     */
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
            tertiaryColor = 0xFF00E5FF.toInt(),
        )
        ripples.spawn(x, y, 12f * scale, 92f * scale, 0.45f, 0xFFFFEA00.toInt(), 2.8f * scale)
        onAudioCue?.invoke(AudioCue.CAT_TV_REACT)
        onHapticCue?.invoke(HapticCue.CATCH)
        onCatSelfieRequested?.invoke()
        stats.recordPounce(x / viewportWidth, y / viewportHeight, settings.mode, 1)
        catTvTapCounter += 1
        // Example: taps at 1, 2, 3 and 4 s trigger on the fourth because 4 − (−10) ≥ 4; an eighth
        // tap at 6 s is skipped since only 2 s passed, and the count must reach twelve before
        // another try.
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

    /**
     * Advances one frame: clamps the delta, checks the corner unlock, rotates modes, runs summon
     * cues and cover decay, moves seeds and prey, and finally advances the effect pools.
     */
    fun update(dtRaw: Float) {
        if (viewportWidth <= 0f || viewportHeight <= 0f) return

        // Clamped to 1–50 ms, so a stall of 0.3 s advances prey by only 0.05 s and a zero delta
        // still moves timers forward.
        val dt = dtRaw.coerceIn(0.001f, 0.05f)
        elapsedTimeSec += dt

        // When the lock reports the unlock, the frame ends right after the cues: prey, seeds and
        // effects do not move on that frame.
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
                // applySettings sees a new mode and resets and respawns everything before
                // listeners hear about the change.
                val nextMode = settings.mode.next()
                applySettings(settings.copy(mode = nextMode))
                onModeAutoRotated?.invoke(nextMode)
            }
        }

        // Summon cues start once the cat has been idle long enough.
        if (!settings.mode.isVideoMode) {
            // Idle time only accrues in prey modes, so video modes do not start summon cues.
            idleSeconds += dt
            if (idleSeconds >= SUMMON_IDLE_THRESHOLD_SEC) {
                // The cooldown only runs once idle, so after a tap the first cue fires the moment
                // the threshold is crossed and the next follows 6 to 10 s later.
                summonCooldownSec -= dt
                if (summonCooldownSec <= 0f) {
                    triggerSummonCue()
                    summonCooldownSec = 6f + rng.nextFloat() * 4f // 6-10 seconds between summon cues
                }
            }
        }

        // Slow down lingering rustle energy so cover cues fade naturally.
        val coverCount = coverSpotsList.size
        // Example: a fully rustled spot at energy 1 loses 1.9 per second and is quiet after about
        // 0.53 s.
        for (i in 0 until coverCount) {
            val cover = coverSpotsList[i]
            if (cover.rustleEnergy > 0f) {
                cover.rustleEnergy = (cover.rustleEnergy - dt * 1.9f).coerceAtLeast(0f)
            }
        }

        // Seeds only move in the backyard mode; in other modes the list is empty anyway.
        if (settings.mode == PlayMode.BACKYARD_FEEDER) {
            updateDeckSeeds(dt)
        }

        if (!settings.mode.isVideoMode) {
            // Reverse iteration lets removeAt(i) drop an entry without skipping the next one; only
            // updatePrey can return false, when a mini spark's life runs out.
            for (i in preysList.lastIndex downTo 0) {
                val prey = preysList[i]
                // The two flag checks come first; LASER_DOT and TUG_STRING get their own state
                // machines, and every remaining kind falls through to the generic updatePrey.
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
            // Runs after all prey moved, so it judges this frame's final states.
            enforceNoDeadScreen()
        }
        syncBugBuzzAudio()
        // Effects advance after the prey, so bursts spawned during this update start moving on the
        // same frame.
        particles.update(dt)
        ripples.update(dt)
    }

    // ---------------------------------------------------------------------
    // Summon cues make abandoned cats "call" toward hidden spots.
    // ---------------------------------------------------------------------
    private fun triggerSummonCue() {
        // Toggled before use, so the first cue after launch plays the first sound of an
        // alternating pair.
        summonToggle = !summonToggle
        // LASER_POINTER and MOUSE_HOLES use one fixed sound; BUG_HUNT and the else branch
        // alternate the same chirp and rustle pair, and BACKYARD_FEEDER alternates two animal
        // calls.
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
            // A random spot gets 0.75 energy, below the 1.0 set by a real hide or catch scatter,
            // and fades to zero in about 0.39 s.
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

    private fun syncBugBuzzAudio() {
        // The buzz plays only in BUG_HUNT while some BUZZ_FLY is out of hiding, not leaving and
        // past 25% peek; bug prey keep peekProgress at 1 in every non-hidden state.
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
        // Counts primary prey, ignoring mini sparks, and remembers the hidden one whose reveal is
        // closest.
        var primaryCount = 0
        var soonestHidden: PreyEntity? = null
        var soonestRemaining = Float.MAX_VALUE
        for (p in preysList) {
            if (p.isMiniSpark) continue
            // Any visible primary prey ends the check at once, since the screen then is not empty.
            primaryCount++
            if (p.state != PreyState.HIDE) return
            val remaining = (p.stateDuration - p.stateTime).coerceAtLeast(0f)
            if (remaining < soonestRemaining) {
                soonestRemaining = remaining
                soonestHidden = p
            }
        }
        // Acts only with two or more primary prey, so a lone prey keeps its rolled wait. Example:
        // stateTime 0.3 s and duration 2.0 s leave 1.7 s, so the duration becomes 0.75 s and the
        // prey reappears 0.45 s from now.
        if (primaryCount >= 2 && soonestHidden != null && soonestRemaining > NO_DEAD_SCREEN_MAX_HIDE_SEC) {
            soonestHidden.stateDuration = soonestHidden.stateTime + NO_DEAD_SCREEN_MAX_HIDE_SEC
        }
    }

    /** Startles prey close to a tap that missed them and plays one cue for the most notable reaction. */
    private fun triggerNearMissFlee(tapX: Float, tapY: Float, caughtIdCount: Int) {
        // Example: 145 dp at density 2 is 290 px; the pond uses the wider 185 dp.
        val nearMissRadius = when {
            settings.mode == PlayMode.KOI_POND -> NEAR_MISS_RADIUS_POND_DP * density
            else -> NEAR_MISS_RADIUS_DEFAULT_DP * density
        }
        var playedRustle = false
        var playedBirdReply = false
        var playedChipmunkReply = false
        var playedLaserReply = false
        var playedStringReply = false
        for (p in preysList) {
            // Skips prey that are leaping, in catch grace, leaving or hidden, so a startle never
            // overwrites those paths.
            if (p.isLeaping || p.catchGraceSec > 0f) continue
            if (p.isExitingOffscreen || p.state == PreyState.HIDE) continue
            // Generic prey only count once they are more than 35% out of cover; the special
            // families are startled at any peek level.
            if (!p.isWildlife &&
                !p.isStarkBug &&
                p.kind != PreyKind.LASER_DOT &&
                p.kind != PreyKind.TUG_STRING &&
                p.state == PreyState.PEEK &&
                p.peekProgress < 0.35f
            ) {
                continue
            }
            if (wasCaughtThisTap(p.id, caughtIdCount)) continue

            // Distance is measured to the drawn body, lifted by hopHeight, the same point
            // handlePreyCaught uses as its effect center.
            val d = hypot(p.x - tapX, p.y - p.hopHeight - tapY)
            if (d > nearMissRadius) continue

            // The reaction depends on the family: wildlife flee with hops, laser dots whip to the
            // far side, strings retract off-screen, and other prey dart straight away from the
            // tap.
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
                startStringTugEscape(p, rapid = true)
                playedStringReply = true
            } else {
                startFleeDart(p, tapX, tapY)
                // Pond and bug prey flee without queuing the rustle.
                if (settings.mode != PlayMode.KOI_POND && settings.mode != PlayMode.BUG_HUNT) {
                    playedRustle = true
                }
            }
        }

        when {
            // Only one reply plays per tap, chosen in this order; e.g. a tap near both a songbird
            // and a chipmunk plays only the wing flutter.
            playedBirdReply -> onAudioCue?.invoke(AudioCue.WING_FLUTTER)
            playedChipmunkReply -> onAudioCue?.invoke(AudioCue.SCAMPER_RUSTLE)
            playedLaserReply -> onAudioCue?.invoke(AudioCue.LASER_CLICK)
            playedStringReply -> onAudioCue?.invoke(AudioCue.STRING_WHIP)
            playedRustle -> onAudioCue?.invoke(AudioCue.RUSTLE_SOFT)
        }
    }

    /**
     * Linear scan over this tap's caught ids; the buffer holds at most 32, which keeps the scan
     * short.
     */
    private fun wasCaughtThisTap(entityId: Int, caughtIdCount: Int): Boolean {
        for (i in 0 until caughtIdCount) {
            if (caughtIdsBuffer[i] == entityId) return true
        }
        return false
    }

    /**
     * Every pond tap leaves two concentric ripples, larger and longer-lived on a catch; a miss
     * also plays a plop and throws droplets.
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
                tertiaryColor = 0xFF1DE9B6.toInt()
            )
        }
    }

    /**
     * Mode-specific catch reaction at the prey's drawn center (y lifted by hopHeight): bursts and
     * ripples, a sound, then a state change that takes the prey out of reach, such as hiding,
     * escaping or leaping. Modes without a branch do nothing here.
     */
    private fun handlePreyCaught(prey: PreyEntity, indexInList: Int) {
        val d = density
        val cx = prey.x
        val cy = prey.y - prey.hopHeight

        when (settings.mode) {
            PlayMode.SPARK_MOTH -> {
                // A mini spark is removed outright at indexInList; the descending loop in
                // onPointerDown keeps that index valid for the rest of the tap.
                if (prey.isMiniSpark) {
                    particles.spawnBurst(
                        rng, cx, cy, 14,
                        ParticleKind.SPARK_SHARD,
                        prey.accentColor, prey.secondaryColor,
                        95f * d, 280f * d, 3.0f * d, 6.5f * d,
                        0.30f, 0.65f, tertiaryColor = prey.tertiaryColor
                    )
                    ripples.spawn(cx, cy, 8f * d, 56f * d, 0.35f, prey.accentColor, 2.5f * d)
                    onAudioCue?.invoke(AudioCue.MINI_SPARK_CATCH)
                    preysList.removeAt(indexInList)
                    return
                }
                particles.spawnBurst(
                    rng, cx, cy, 22,
                    ParticleKind.SPARK_SHARD,
                    prey.accentColor, prey.secondaryColor,
                    110f * d, 330f * d, 3.5f * d, 8.0f * d,
                    0.38f, 0.78f, tertiaryColor = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 12f * d, 92f * d, 0.45f, prey.accentColor, 3.0f * d)
                onAudioCue?.invoke(AudioCue.SPARK_BURST)
                // Mini sparks spawn at the catch point before the moth jumps to cover, so they fan
                // out from where it was caught.
                spawnSplitMiniSparks(cx, cy)
                sendPreyToCover(prey, immediateHide = true)
            }
            PlayMode.LASER_POINTER -> {
                particles.spawnBurst(
                    rng, cx, cy, 14,
                    ParticleKind.SPARK_SHARD,
                    prey.accentColor, 0xFFF5FAFF.toInt(),
                    95f * d, 270f * d, 3.0f * d, 6.5f * d,
                    0.25f, 0.52f, tertiaryColor = prey.secondaryColor
                )
                ripples.spawn(cx, cy, 8f * d, 72f * d, 0.35f, prey.accentColor, 2.5f * d)
                onAudioCue?.invoke(AudioCue.LASER_CLICK)
                // The dot does not hide; it whips to the far side from its own position, keeping
                // at least 4 dart chains.
                launchLaserWhipEscape(prey, cx, cy)
            }
            PlayMode.MOUSE_HOLES -> {
                particles.spawnBurst(
                    rng, cx, cy, 16,
                    ParticleKind.SPARK_SHARD,
                    prey.accentColor, prey.secondaryColor,
                    85f * d, 260f * d, 3.5f * d, 8.0f * d,
                    0.35f, 0.75f, tertiaryColor = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 76f * d, 0.40f, prey.secondaryColor, 2.6f * d)
                onAudioCue?.invoke(AudioCue.MOUSE_SQUEAK)
                sendPreyToCover(prey, immediateHide = true)
                // Overrides the hide time set by enterHideState: 0.45 s over speed clamped to
                // 0.30–0.85 s, e.g. speed 0.5 gives 0.9 s, cut to 0.85 s.
                prey.stateDuration = (0.45f / settings.preySpeedMultiplier).coerceIn(0.30f, 0.85f)
            }
            PlayMode.STRING_TUG -> {
                particles.spawnBurst(
                    rng, cx, cy, 16,
                    ParticleKind.YARN_TUFT,
                    prey.accentColor, prey.secondaryColor,
                    80f * d, 240f * d, 4.0f * d, 8.5f * d,
                    0.40f, 0.82f, tertiaryColor = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 78f * d, 0.40f, prey.secondaryColor, 2.6f * d)
                onAudioCue?.invoke(AudioCue.STRING_WHIP)
                startStringTugEscape(prey, rapid = true)
            }
            PlayMode.KOI_POND -> {
                // Hiding waits for the leap: updatePrey runs it for 0.62 s and then sends the fish
                // to cover; near-miss skips leaping prey meanwhile.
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
                    0.35f, 0.65f, tertiaryColor = prey.tertiaryColor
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
                        0.45f, 0.95f, tertiaryColor = prey.tertiaryColor
                    )
                    ripples.spawn(cx, cy, 12f * d, 88f * d, 0.42f, 0xFFFFD600.toInt(), 2.6f * d)
                    // Seeds scatter from the prey's ground y rather than the lifted cy, since
                    // seeds lie on the deck.
                    scatterNearbySeeds(cx, prey.y, 145f * d, 250f * d)
                    scatterNearbyCover(cx, prey.y, 220f * d)
                    onAudioCue?.invoke(AudioCue.WING_FLUTTER_STARTLED)
                    onAudioCue?.invoke(AudioCue.BIRD_CHIRP)
                    // Caught wildlife leave the screen quickly and hide on arrival instead of
                    // hiding in place.
                    launchWildlifeOffscreenExit(prey, fastEscape = true)
                } else {
                    particles.spawnBurst(
                        rng, cx, cy, 14,
                        ParticleKind.DANDELION_SEED,
                        prey.accentColor, 0xFF4A7E3B.toInt(),
                        85f * d, 250f * d, 4.0f * d, 8.5f * d,
                        0.45f, 0.90f, tertiaryColor = 0xFFF2E6D2.toInt()
                    )
                    particles.spawnBurst(
                        rng, cx, cy, 10,
                        ParticleKind.SPARK_SHARD,
                        0xFFFFEA00.toInt(), 0xFFF5FAFF.toInt(),
                        70f * d, 220f * d, 3.0f * d, 6.5f * d,
                        0.30f, 0.60f, tertiaryColor = prey.accentColor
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
                    0.45f, 0.95f, tertiaryColor = prey.tertiaryColor
                )
                particles.spawnBurst(
                    rng, cx, cy, 10,
                    ParticleKind.DANDELION_SEED,
                    0xFFF5FAFF.toInt(), prey.accentColor,
                    35f * d, 130f * d, 4.0f * d, 8.0f * d,
                    0.70f, 1.30f, 1.5f, prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 78f * d, 0.48f, prey.accentColor, 2.4f * d)
                // Rustles every cover spot within 240 dp before the prey tucks into a new one.
                scatterNearbyCover(cx, cy, 240f * d)
                // Chooses the chirp 65% of the time, otherwise the rustle.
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
                    0.35f, 0.75f, tertiaryColor = prey.secondaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 80f * d, 0.42f, prey.tertiaryColor, 2.8f * d)
                onAudioCue?.invoke(AudioCue.BUG_SPLAT)
                // Bugs hide in place for 0.55 s over speed, clamped to 0.22–1.4 s, then re-enter
                // from a random edge.
                enterStarkHide(prey, 0.55f)
            }
            PlayMode.PEEK_A_BOO_BOX -> {
                // The burst style follows the prey kind; the mouse falls back to shards.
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
                    0.45f, 0.90f, tertiaryColor = prey.tertiaryColor
                )
                ripples.spawn(cx, cy, 10f * d, 74f * d, 0.42f, prey.tertiaryColor, 2.6f * d)
                when (prey.kind) {
                    PreyKind.FEATHER_WAND -> onAudioCue?.invoke(AudioCue.BIRD_CHIRP)
                    PreyKind.MOUSE -> onAudioCue?.invoke(AudioCue.MOUSE_SQUEAK)
                    else -> onAudioCue?.invoke(AudioCue.RUSTLE)
                }
                // Escapes to a different cover spot rather than hiding where it was caught.
                startDartToDifferentCover(prey, fastEscape = true)
            }
            else -> {}
        }
    }


    /**
     * Context for a pause; beginPause and beginWildlifePause each turn it into their own duration
     * range.
     */
    private enum class PauseReason {
        POST_PEEK,
        MID_SCREEN,
        POST_FLEE,
    }


    /**
     * Bug state machine: bugs enter from just beyond an edge, pause, twitch and dart 3 to 5 times,
     * then exit past an edge and hide briefly before re-entering. Returns true every frame.
     */
    private fun updateBugHuntPrey(prey: PreyEntity, deltaSec: Float): Boolean {
        val speedMul = settings.preySpeedMultiplier
        // Legs animate fast while moving and slowly while paused, e.g. at speed 1 a paused bug
        // gains 1.4 phase per second against 11 otherwise.
        prey.animPhase += deltaSec * when (prey.state) {
            PreyState.PAUSE -> 1.4f
            else -> 11f * speedMul
        }
        prey.stateTime += deltaSec
        when (prey.state) {
            // Offsets are zeroed while hidden, so the bug reappears cleanly at its new entry
            // point.
            PreyState.HIDE -> {
                prey.peekProgress = 0f
                prey.isExitingOffscreen = false
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                if (prey.stateTime >= prey.stateDuration) {
                    beginBugEntry(prey, rerollColor = true)
                }
            }
            PreyState.PEEK -> {
                // Ease-out quad: halfway through (u 0.5) the bug is 75% along its entry curve.
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val t = 1f - (1f - u) * (1f - u)
                evaluateBezierPosition(prey, t)
                prey.peekProgress = 1f
                // Heading is fixed to the straight start-to-target line during entry instead of
                // following the curve's tangent.
                prey.angleRad = atan2(prey.p3y - prey.p0y, prey.p3x - prey.p0x)
                prey.pushTrailSample(prey.x, prey.y, deltaSec)
                if (u >= 1f) {
                    // nextInt(3, 6) yields 3, 4 or 5 darts before the exit.
                    prey.dartChainsRemaining = rng.nextInt(3, 6)
                    beginPause(prey, PauseReason.POST_PEEK)
                }
            }
            PreyState.PAUSE -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += deltaSec * PAUSE_BREATH_RATE
                prey.pushTrailSample(prey.x, prey.y, deltaSec)
                if (prey.stateTime >= prey.stateDuration) {
                    // The range is in seconds before beginTwitch divides it by speed.
                    beginTwitch(prey, 0.24f..0.46f)
                }
            }
            PreyState.TWITCH -> {
                prey.peekProgress = 1f
                prey.twitchPhase += deltaSec * 34f * speedMul
                // Jitter up to 2.6 dp runs perpendicular to the heading, so the bug shivers
                // sideways without drifting.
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
                // Buzz flies move at a constant pace along their weave; other bugs use smoothstep,
                // e.g. u 0.25 gives t 0.156.
                val t = if (prey.kind == PreyKind.BUZZ_FLY) {
                    u
                } else {
                    u * u * (3f - 2f * u)
                }
                val prevX = prey.x
                val prevY = prey.y
                evaluateWovenBezier(prey, u, t)
                val vx = prey.x - prevX
                val vy = prey.y - prevY
                // Heading only changes on steps over 0.25 px, which keeps the bug from spinning
                // while the ease barely moves it near the ends.
                if (hypot(vx, vy) > 0.25f) {
                    prey.angleRad = atan2(vy, vx)
                }
                // Exit darts stay unclamped because their endpoint lies off-screen.
                if (!prey.dartToHide) {
                    val margin = safeMarginPx()
                    prey.x = prey.x.coerceIn(margin, viewportWidth - margin)
                    prey.y = prey.y.coerceIn(margin, viewportHeight - margin)
                }
                prey.pushTrailSample(prey.x, prey.y, deltaSec)
                if (u >= 1f) {
                    if (prey.dartToHide) {
                        // Arrival past the edge: hides for 0.5–0.9 s before speed scaling.
                        enterStarkHide(prey, durationSec = rng.nextFloat() * 0.4f + 0.5f)
                    } else {
                        val pause = if (prey.isFleeDart) PauseReason.POST_FLEE else PauseReason.MID_SCREEN
                        beginPause(prey, pause)
                    }
                }
            }
        }
        return true
    }

    /**
     * Places a bug just beyond a random edge and sets an entry curve to a target in the middle
     * half of the screen; with rerollColor it steps to the next palette variant, wrapping around.
     */
    private fun beginBugEntry(prey: PreyEntity, rerollColor: Boolean) {
        if (rerollColor) {
            val paletteCount = CatPalette.paletteCount(prey.kind)
            if (paletteCount > 1) {
                val nextVariant = (prey.colorVariant + 1) % paletteCount
                applyPalette(prey, nextVariant)
            }
        }

        // nextInt(4) picks one of the four edges handled below with equal odds.
        val edge = ScreenEdge.entries[rng.nextInt(4)]
        val inset = density * 42f
        val edgeMargin = safeMarginPx() * 1.2f
        val startX: Float
        val startY: Float
        when (edge) {
            ScreenEdge.LEFT -> {
                startX = -inset
                // The along-edge position stays inside a band of 1.2 safe margins; the range
                // floors at 40 px so very short sides still get a positive span.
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

        // The target lies between 25% and 75% of each dimension.
        val targetX = viewportWidth * (0.25f + rng.nextFloat() * 0.5f)
        val targetY = viewportHeight * (0.25f + rng.nextFloat() * 0.5f)

        prey.x = startX
        prey.y = startY
        prey.p0x = startX
        prey.p0y = startY
        // The first control point sits 35% along the line with up to ±40 dp jitter to bend the
        // curve; the second at 72% keeps the arrival straight.
        prey.c1x = startX + (targetX - startX) * 0.35f + (rng.nextFloat() - 0.5f) * 80f * density
        prey.c1y = startY + (targetY - startY) * 0.35f + (rng.nextFloat() - 0.5f) * 80f * density
        prey.c2x = startX + (targetX - startX) * 0.72f
        prey.c2y = startY + (targetY - startY) * 0.72f
        prey.p3x = targetX
        prey.p3y = targetY
        prey.angleRad = atan2(targetY - startY, targetX - startX)
        prey.peekProgress = 1f
        prey.isExitingOffscreen = false
        prey.isFleeDart = false
        prey.dartToHide = false
        prey.state = PreyState.PEEK
        prey.stateTime = 0f
        // Example: speed 1.0 gives 0.58 s; speed 2.0 gives 0.29 s, raised to the 0.32 s floor.
        prey.stateDuration = (0.58f / settings.preySpeedMultiplier).coerceIn(0.32f, 1.0f)
        prey.resetTrail(prey.x, prey.y)
    }

    /**
     * With no chains left the bug exits past an edge to hide; otherwise it hops a kind-dependent
     * distance at a random turn from its heading, spending one chain.
     */
    private fun launchBugDart(prey: PreyEntity) {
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
            // Marks the bug as leaving so syncBugBuzzAudio and the near-miss pass ignore it;
            // setupBezierDart leaves this flag alone.
            prey.isExitingOffscreen = true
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
        // Hop length is a fraction of the shorter side: on 1080 px, spiders go 216–475 px,
        // cockroaches 324–648 px and other bugs 367–734 px.
        val hop =
            when (prey.kind) {
                PreyKind.SPIDER -> (0.2f + rng.nextFloat() * 0.24f) * minSpan
                PreyKind.COCKROACH -> (0.3f + rng.nextFloat() * 0.3f) * minSpan
                else -> (0.34f + rng.nextFloat() * 0.34f) * minSpan
            }
        // A turn of 45 to 125, scaled by 0.017453292 and applied to a random side of the current
        // heading, makes successive darts zigzag.
        val turn = 45f + rng.nextFloat() * 80f
        val sign = if (rng.nextBoolean()) 1f else -1f
        val heading = prey.angleRad + sign * turn * 0.017453292f
        var destX = (prey.x + cos(heading) * hop).coerceIn(margin, viewportWidth - margin)
        var destY = (prey.y + sin(heading) * hop).coerceIn(margin, viewportHeight - margin)
        // Example: a 1080 px shorter side gives a 151 px minimum; a hop shortened below that by
        // the margin clamp is replaced.
        val dist = hypot(destX - prey.x, destY - prey.y)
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

        // Decremented first; setupBezierDart then copies this count back onto the prey.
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
        // Weave is set after setupBezierDart because that call resets weaveAmp and weaveFreq to
        // zero.
        if (prey.kind == PreyKind.BUZZ_FLY) {
            prey.weaveAmp = density * 34f
            prey.weaveFreq = 1.6f
        }
    }

    /**
     * Laser dot state machine: enters from a side, pauses with a tremor, twitches and dashes in
     * long chains that launchLaserDart keeps refilling, so the dot stays on screen here. Returns
     * true every frame.
     */
    private fun updateLaserPrey(prey: PreyEntity, deltaSec: Float): Boolean {
        val speedMul = settings.preySpeedMultiplier
        prey.animPhase += deltaSec * 8f * speedMul
        // The tremor phase advances in every state, so pauses and twitches share one continuous
        // shake.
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
                prey.pushTrailSample(prey.x, prey.y, deltaSec, intervalSec = 0.012f)
                if (u >= 1f) {
                    // 5 to 8 dashes before the first refill.
                    prey.dartChainsRemaining = rng.nextInt(5, 9)
                    beginPause(prey, PauseReason.POST_PEEK)
                }
            }
            PreyState.PAUSE -> {
                prey.peekProgress = 1f
                // laser dots shiver in place while paused
                val ph = prey.laserTremorPhase
                // Two sines per axis at unrelated rates make the shiver irregular; the offset
                // stays within about 2.5 dp.
                prey.renderOffsetX = (sin(ph) * 1.6f + cos(ph * 2.3f) * 0.9f) * density
                prey.renderOffsetY = (cos(ph * 1.4f) * 1.6f + sin(ph * 2.7f) * 0.9f) * density
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += deltaSec * PAUSE_BREATH_RATE
                prey.pushTrailSample(prey.x, prey.y, deltaSec, intervalSec = 0.012f)
                if (prey.stateTime >= prey.stateDuration) {
                    beginTwitch(prey, 0.20f..0.40f)
                }
            }
            PreyState.TWITCH -> {
                prey.peekProgress = 1f
                val ph = prey.laserTremorPhase * 1.6f
                prey.renderOffsetX = sin(ph) * 4.2f * density
                prey.renderOffsetY = cos(ph * 1.3f) * 4.2f * density
                // Twitch trail samples include the shake offset, so the streak shows the jitter.
                prey.pushTrailSample(prey.x + prey.renderOffsetX, prey.y + prey.renderOffsetY, deltaSec, intervalSec = 0.012f)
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
                // Laser darts are clamped on every frame, since none of them aim off-screen.
                val margin = safeMarginPx()
                prey.x = prey.x.coerceIn(margin, viewportWidth - margin)
                prey.y = prey.y.coerceIn(margin, viewportHeight - margin)
                prey.pushTrailSample(prey.x, prey.y, deltaSec, intervalSec = 0.01f)
                if (u >= 1f) {
                    val pause = if (prey.isFleeDart) PauseReason.POST_FLEE else PauseReason.MID_SCREEN
                    beginPause(prey, pause)
                }
            }
        }
        return true
    }

    /**
     * Unlike bugs, the dot appears already on screen, at the left or right safe margin, and sweeps
     * toward the central 28–72% box.
     */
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
        // The second control point sits at the target's height, so the dot levels out on arrival.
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
        // Example: speed 1 gives 0.35 s; speed 0.4 gives 0.875 s, clamped to 0.7 s.
        prey.stateDuration = (0.35f / settings.preySpeedMultiplier).coerceIn(0.2f, 0.7f)
        prey.resetTrail(prey.x, prey.y)
    }

    /**
     * Picks a random point in the safe box; if it lies closer than 42% of the shorter side, the
     * dot jumps toward the opposite corner region instead.
     */
    private fun launchLaserDart(prey: PreyEntity) {
        val margin = safeMarginPx() * 1.15f
        val usableW = (viewportWidth - margin * 2f).coerceAtLeast(40f)
        val usableH = (viewportHeight - margin * 2f).coerceAtLeast(40f)
        var destX = margin + rng.nextFloat() * usableW
        var destY = margin + rng.nextFloat() * usableH

        // keep dashes at least minDist long by jumping to the opposite side
        val minDist = minOf(viewportWidth, viewportHeight) * 0.42f
        if (hypot(destX - prey.x, destY - prey.y) < minDist) {
            // Example: a dot at (200, 300) on 1080×2400 goes to the right margin and 1.2 margins
            // above the bottom.
            destX = if (prey.x < viewportWidth * 0.5f) viewportWidth - margin else margin
            destY = if (prey.y < viewportHeight * 0.5f) viewportHeight - margin * 1.2f else margin * 1.2f
        }

        // At one chain or fewer a new count of 5 to 7 is rolled, so the count handed on stays at
        // least 1.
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
        // Weave of 18–40 dp at 1.25 cycles per dash, set after setupBezierDart, which zeroes it.
        prey.weaveAmp = (18f + rng.nextFloat() * 22f) * density
        prey.weaveFreq = 1.25f
    }

    /**
     * Sends the dot to the half opposite the tap on both axes, near the far margin, as a flee
     * whose first leg bends away from the tap.
     */
    private fun launchLaserWhipEscape(prey: PreyEntity, awayFromX: Float, awayFromY: Float) {
        val margin = safeMarginPx() * 1.25f
        val destX =
            if (awayFromX < viewportWidth * 0.5f) {
                // Example: a tap at x 200 on a 1080 px width sends the dot 0–80 dp inside the
                // right margin.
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

        // Keeps at least 4 chains so a startled dot goes on dashing afterwards.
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


    /**
     * String tug state machine: the tip enters from an off-screen anchor, is tugged 2 or 3 times
     * from that anchor, then retracts to it and hides briefly. Returns true every frame.
     */
    private fun updateStringTugPrey(prey: PreyEntity, dt: Float): Boolean {
        val animSpeed = if (prey.state == PreyState.PAUSE) 1.5f else 8f * settings.preySpeedMultiplier
        prey.animPhase += dt * animSpeed
        prey.stateTime += dt

        when (prey.state) {
            PreyState.HIDE -> {
                prey.peekProgress = 0f
                prey.isExitingOffscreen = false
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                if (prey.stateTime >= prey.stateDuration) {
                    beginStringEntry(prey, rerollColor = true)
                }
            }

            PreyState.PEEK -> {
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                // Ease-out along the entry curve
                val et = 1f - (1f - u) * (1f - u)
                evaluateBezierPosition(prey, et)
                prey.peekProgress = 1f
                // The angle follows the anchor-to-tip line rather than the path tangent.
                prey.angleRad = atan2(prey.y - prey.anchorY, prey.x - prey.anchorX)
                prey.pushTrailSample(prey.x, prey.y, dt)
                if (u >= 1f) {
                    // nextInt(2, 4) yields 2 or 3 tugs.
                    prey.stringTugsRemaining = rng.nextInt(2, 4)
                    beginPause(prey, PauseReason.POST_PEEK)
                }
            }

            PreyState.PAUSE -> {
                prey.peekProgress = 1f
                prey.renderOffsetX = 0f
                prey.renderOffsetY = 0f
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += dt * PAUSE_BREATH_RATE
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
                val u = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                // Smoothstep easing
                val et = u * u * (3f - 2f * u)
                val lastX = prey.x
                val lastY = prey.y
                evaluateWovenBezier(prey, u, et)
                if (hypot(prey.x - lastX, prey.y - lastY) > 0.25f) {
                    prey.angleRad = atan2(prey.y - lastY, prey.x - lastX)
                }
                if (!prey.dartToHide) {
                    val m = safeMarginPx()
                    prey.x = prey.x.coerceIn(m, viewportWidth - m)
                    prey.y = prey.y.coerceIn(m, viewportHeight - m)
                }
                prey.pushTrailSample(prey.x, prey.y, dt)
                if (u >= 1f) {
                    if (prey.dartToHide) {
                        // Arrival at the anchor hides the string for 0.45 s before speed scaling;
                        // the early return skips the pause branch.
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
        }
        return true
    }

    /**
     * Puts the anchor 28 dp beyond a random edge and curves the tip inward to a point clamped to
     * the safe box; the anchor stays fixed until the next entry.
     */
    private fun beginStringEntry(prey: PreyEntity, rerollColor: Boolean) {
        if (rerollColor) {
            val palettes = CatPalette.paletteCount(prey.kind)
            if (palettes > 1) {
                applyPalette(prey, (prey.colorVariant + 1) % palettes)
            }
        }
        val edge = ScreenEdge.entries[rng.nextInt(4)]
        val off = 28f * density
        // Left and right anchors get a random height and top and bottom ones a random width, both
        // within the middle part of the side.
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
        prey.c1x = anchorX + (inwardX - anchorX) * 0.35f
        // Vertical offsets of +22 dp and −18 dp on the control points bow the entry curve.
        prey.c1y = anchorY + (inwardY - anchorY) * 0.35f + 22f * density
        prey.c2x = anchorX + (inwardX - anchorX) * 0.72f
        prey.c2y = inwardY - 18f * density
        prey.p3x = inwardX
        prey.p3y = inwardY
        prey.angleRad = atan2(inwardY - anchorY, inwardX - anchorX)
        prey.peekProgress = 1f
        prey.isExitingOffscreen = false
        prey.isFleeDart = false
        prey.dartToHide = false
        prey.state = PreyState.PEEK
        prey.stateTime = 0f
        prey.stateDuration = (0.65f / settings.preySpeedMultiplier).coerceIn(0.35f, 1.2f)
        prey.resetTrail(anchorX, anchorY)
    }

    /**
     * Each tug whips the tip from the anchor toward the screen center with up to ±0.8 rad of
     * jitter and a length of 28–60% of the shorter side; with no tugs left the string slowly
     * retracts instead.
     */
    private fun launchStringWristTug(prey: PreyEntity) {
        if (prey.stringTugsRemaining <= 0) {
            startStringTugEscape(prey, rapid = false)
            return
        }
        prey.stringTugsRemaining -= 1
        onAudioCue?.invoke(AudioCue.STRING_WHIP)
        val m = safeMarginPx() * 1.2f
        val toCenterX = viewportWidth * 0.5f - prey.anchorX
        val toCenterY = viewportHeight * 0.5f - prey.anchorY
        val baseAngle = atan2(toCenterY, toCenterX)
        val jitter = (rng.nextFloat() - 0.5f) * 1.6f
        val launchAngle = baseAngle + jitter
        val len = minOf(viewportWidth, viewportHeight) * (0.28f + rng.nextFloat() * 0.32f)
        // The destination is measured from the anchor, not the current tip, so all tugs fan out
        // from one fixed point.
        val destX = (prey.anchorX + cos(launchAngle) * len).coerceIn(m, viewportWidth - m)
        val destY = (prey.anchorY + sin(launchAngle) * len).coerceIn(m, viewportHeight - m)
        setupBezierDart(
            prey = prey,
            destX = destX,
            destY = destY,
            durationSec = ((0.38f + rng.nextFloat() * 0.25f) / settings.preySpeedMultiplier).coerceIn(0.24f, 1.0f),
            toHide = false,
            chainsRemaining = prey.stringTugsRemaining,
            isFlee = false,
        )
    }

    /**
     * Retracts the tip to its anchor as a hiding dart; rapid escapes take 0.38 s and slow ones
     * 0.72 s before speed scaling.
     */
    private fun startStringTugEscape(prey: PreyEntity, rapid: Boolean) {
        prey.isExitingOffscreen = true
        setupBezierDart(
            prey = prey,
            destX = prey.anchorX,
            destY = prey.anchorY,
            durationSec = ((if (rapid) 0.38f else 0.72f) / settings.preySpeedMultiplier).coerceIn(0.24f, 1.2f),
            toHide = true,
            chainsRemaining = 0,
            isFlee = true,
        )
    }

    /**
     * Hide used by bugs, strings and laser dots: resets flags and clamps the wait to 0.22–1.4 s,
     * e.g. 0.55 s at speed 0.25 becomes 2.2 s, cut to 1.4 s.
     */
    private fun enterStarkHide(prey: PreyEntity, durationSec: Float) {
        prey.state = PreyState.HIDE
        prey.stateTime = 0f
        prey.stateDuration = (durationSec / settings.preySpeedMultiplier).coerceIn(0.22f, 1.4f)
        prey.peekProgress = 0f
        prey.isExitingOffscreen = false
        prey.isFleeDart = false
        prey.dartToHide = false
    }


    // ═══════════════════════════════════════════════════════════════════════
    //  WILDLIFE PREY LOGIC
    //
    //  Per-frame update for SONGBIRD and CHIPMUNK prey, covering the HIDE,
    //  PEEK, PAUSE, TWITCH and DART states. Always returns true.
    //
    //  Songbird behaviors:
    //    PEEK  — ease-out Bézier flight from off-screen toward the destination
    //    PAUSE — perch; look around, peck and scatter nearby seeds, chirp
    //    DART  — hop chain or single eased hop along a Bézier path, or fly off-screen
    //    TWITCH — body shake with tail wag
    //
    //  Chipmunk behaviors:
    //    PEEK  — ease-out Bézier scamper in from off-screen with small hops
    //    PAUSE — sentinel-stand; head look-around, tail flicks, chatter
    //    DART  — eased Bézier run with small hops, clamped to safe margins
    //    TWITCH — body shake with rapid tail flicks, dropping the sentinel stand

    private fun updateWildlifePrey(prey: PreyEntity, dt: Float): Boolean {
        val sm = settings.preySpeedMultiplier

        // Shared anim clock; advances slowly while paused
        prey.animPhase += if (prey.state == PreyState.PAUSE) dt * 1.6f else dt * 7.5f * sm

        // Per-frame accent decays.
        if (prey.beakOpen > 0f) prey.beakOpen = (prey.beakOpen - dt * 3.0f).coerceAtLeast(0f)
        // The peck fades at 4.5 per second, about 0.22 s from full.
        if (prey.peckProgress > 0f) prey.peckProgress = (prey.peckProgress - dt * 4.5f).coerceAtLeast(0f)
        if (prey.tailFlickBurst > 0f) prey.tailFlickBurst = (prey.tailFlickBurst - dt).coerceAtLeast(0f)

        prey.stateTime += dt

        when (prey.state) {

            // ── HIDE ──────────────────────────────────────────────────────
            // Invisible to caller; just tick and wait for an entry roll.
            PreyState.HIDE -> {
                prey.peekProgress      = 0f
                prey.isFlying          = false
                prey.isExitingOffscreen = false
                prey.hopHeight         = 0f
                prey.sentinelPosture   = 0f
                prey.renderOffsetX     = 0f
                prey.renderOffsetY     = 0f
                prey.renderAngleOffset = 0f
                if (prey.stateTime >= prey.stateDuration) beginWildlifeEntry(prey, rerollColor = true)
            }

            // ── PEEK ──────────────────────────────────────────────────────
            // Songbird: quadratic ease-out Bézier flight from off-screen edge,
            //           descending as it approaches the destination.
            // Chipmunk: same path on the ground with small repeated hops.
            PreyState.PEEK -> {
                val peekRaw   = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val eased     = 1f - (1f - peekRaw) * (1f - peekRaw)  // ease-out quad
                evaluateBezierPosition(prey, eased)
                prey.peekProgress = 1f  // fully visible during the approach
                // facingDir is +1 or −1 from the entry's horizontal direction.
                prey.facingDir    = if (prey.p3x >= prey.p0x) 1f else -1f
                if (prey.kind == PreyKind.SONGBIRD) {
                    prey.isFlying        = true
                    // Gentle arc: bird descends slightly as it approaches perch
                    prey.hopHeight       = (1f - eased) * (density * 58f)
                    prey.sentinelPosture = 0f
                    // Tail sways slightly during entry
                    prey.tailFlickAngle  = sin(prey.animPhase * 2f) * 8f
                } else {
                    // abs(sin(π·5u)) makes five ground bumps over the entry, each up to 4 dp high.
                    prey.isFlying  = false
                    // Low belly crawl hop on approach
                    prey.hopHeight = abs(sin(PI.toFloat() * peekRaw * 5f)) * (density * 4f)
                    prey.sentinelPosture = 0f   // not in posture yet during approach
                    prey.tailFlickAngle = sin(prey.animPhase * 4f) * 14f
                }
                // The trail follows the lifted body, not the ground point.
                prey.pushTrailSample(prey.x, prey.y - prey.hopHeight, dt)
                if (peekRaw >= 1f) {
                    prey.isFlying    = false
                    prey.hopHeight   = 0f
                    prey.dartChainsRemaining = rng.nextInt(2, 4)   // 2-3 chained darts
                    beginWildlifePause(prey, PauseReason.POST_PEEK)
                }
            }

            // ── PAUSE ─────────────────────────────────────────────────────
            // Songbird: perch upright, head scanning, occasional seed-peck + chirp.
            //           A peck scatters nearby seeds.
            // Chipmunk: sentinel-stand, head look-around, tail flicks, chatter.
            PreyState.PAUSE -> {
                prey.peekProgress      = 1f   // fully emerged
                prey.isFlying          = false
                prey.hopHeight         = 0f
                prey.renderOffsetX     = 0f
                prey.renderOffsetY     = 0f
                prey.renderAngleOffset = 0f
                prey.pauseBreathPhase += PAUSE_BREATH_RATE * dt

                // Head look-around (both kinds, with different angle sets)
                prey.headSaccadeTimer -= dt
                if (prey.headSaccadeTimer <= 0f) {
                    // Angles come from fixed sets, so the head snaps between poses; the next
                    // change comes 0.45–1.15 s later.
                    prey.headAngleDeg = if (prey.kind == PreyKind.SONGBIRD)
                        floatArrayOf(-24f, -10f, 0f, 16f, 28f)[rng.nextInt(5)]
                    else
                        floatArrayOf(-16f, 0f, 14f, 22f)[rng.nextInt(4)]
                    prey.headSaccadeTimer = 0.45f + rng.nextFloat() * 0.70f
                }

                if (prey.kind == PreyKind.SONGBIRD) {
                    // sentinelPosture must always be 0 on a bird.
                    prey.sentinelPosture = 0f
                    // Tail subtly swings side-to-side while perched
                    prey.tailFlickAngle  = sin(prey.pauseBreathPhase) * 4f

                    // Seed-peck: lean forward and scatter nearby seeds
                    prey.peckTimer -= dt
                    if (prey.peckTimer <= 0f) {
                        prey.peckProgress = 1f
                        // The next peck comes 1.6–3.5 s later, divided by speed.
                        prey.peckTimer = (1.6f + rng.nextFloat() * 1.9f) / sm
                        onAudioCue?.invoke(AudioCue.SEED_PECK)
                        // Push seeds around the spot in front of the beak
                        scatterNearbySeeds(
                            cx        = prey.x + prey.facingDir * 22f * density,
                            cy        = prey.y,
                            radiusPx  = density * 70f,
                            impulse   = density * 95f,
                        )
                    }

                    // Chirp; color variant 0 uses the chickadee call
                    prey.vocalTimer -= dt
                    if (prey.vocalTimer <= 0f) {
                        prey.beakOpen    = 1f
                        // The next call comes 1.8–3.5 s later, divided by speed; beakOpen then
                        // decays with the other accents at the top of the update.
                        prey.vocalTimer  = (1.8f + rng.nextFloat() * 1.7f) / sm
                        if (prey.colorVariant == 0)
                            onAudioCue?.invoke(AudioCue.CHICKADEE_CALL)
                        else
                            onAudioCue?.invoke(AudioCue.BIRD_CHIRP)
                    }
                } else {
                    // ── CHIPMUNK POSTURE ──────────────────────────────────────────
                    // Sentinel-stand ramp-up: 0 → 1 over ~0.2s.
                    prey.sentinelPosture = (prey.sentinelPosture + 5.2f * dt).coerceAtMost(1f)

                    // Tail flick bursts at intervals
                    prey.tailFlickTimer -= dt
                    if (prey.tailFlickTimer <= 0f) {
                        prey.tailFlickBurst = 0.28f
                        // The next flick comes 0.55–1.4 s later, divided by speed.
                        prey.tailFlickTimer = (0.55f + rng.nextFloat() * 0.85f) / sm
                    }
                    // Steady sentinel sway when not actively flicking
                    prey.tailFlickAngle = if (prey.tailFlickBurst > 0f)
                        sin(prey.tailFlickBurst * 54f) * 34f   // high frequency vibrating flick
                    else
                        sin(prey.pauseBreathPhase) * 5f         // gentle idle sway

                    // Chatter (chipmunk alarm call)
                    prey.vocalTimer -= dt
                    if (prey.vocalTimer <= 0f) {
                        prey.vocalTimer    = (1.9f + rng.nextFloat() * 1.8f) / sm
                        // Chatter also starts a short tail flick burst.
                        prey.tailFlickBurst = 0.26f
                        onAudioCue?.invoke(AudioCue.CHIPMUNK_CHATTER)

                    }
                }

                prey.pushTrailSample(prey.x, prey.y, dt)

                if (prey.stateTime >= prey.stateDuration) {
                    // 65% of pauses end in a twitch, which then darts anyway; the rest dart at
                    // once.
                    val twitchChance = 0.65f
                    if (rng.nextFloat() < twitchChance) {
                        beginTwitch(prey, 0.32f..0.62f)
                    } else {
                        launchWildlifeDart(prey)
                    }
                }
            }

            // ── TWITCH ────────────────────────────────────────────────────
            // Songbird: body shake (tail + X/Y shimmer).
            // Chipmunk: rapid tail flicks and body shake while the sentinel
            //           stand drops back down.
            PreyState.TWITCH -> {
                prey.peekProgress = 1f
                prey.isFlying     = false
                prey.hopHeight    = 0f
                prey.twitchPhase += 30f * sm * dt

                if (prey.kind == PreyKind.CHIPMUNK) {
                    // Tight, manic tail flicks — chipmunk can't sit still
                    prey.sentinelPosture = (prey.sentinelPosture - 6.5f * dt).coerceAtLeast(0f)
                    prey.tailFlickAngle  = sin(prey.twitchPhase * 1.4f) * 32f
                } else {
                    prey.tailFlickAngle  = sin(prey.twitchPhase) * 14f
                }

                // The shake is 2.6 dp sideways and half that vertically, at different rates.
                val twAmp = density * 2.6f
                prey.renderOffsetX     = sin(prey.twitchPhase) * twAmp
                prey.renderOffsetY     = cos(prey.twitchPhase * 1.5f) * (twAmp * 0.5f)
                prey.renderAngleOffset = 0f

                prey.pushTrailSample(prey.x, prey.y, dt)
                if (prey.stateTime >= prey.stateDuration) {
                    launchWildlifeDart(prey)
                }
            }

            // ── DART ──────────────────────────────────────────────────────
            //   EXIT (isExitingOffscreen): accelerating Bézier toward the
            //     off-screen end point; the songbird flies and climbs, the
            //     chipmunk hops. On arrival, enterWildlifeHide() is called.
            //   HOP CHAIN (songbird with hopCount > 0): hopCount hops spread
            //     evenly across the duration. Each hop has a 0.8 flight fraction
            //     (sine arc taking off and landing) and 0.2 ground pause.
            //   Otherwise: smoothstep Bézier with 4 small hop pulses, clamped
            //     to the safe screen margins.
            PreyState.DART -> {
                prey.peekProgress      = 1f
                prey.renderOffsetX     = 0f
                prey.renderOffsetY     = 0f
                prey.renderAngleOffset = 0f
                prey.sentinelPosture   = 0f

                val dartRaw = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)

                when {
                    // ── OFF-SCREEN EXIT ───────────────────────────────────────
                    prey.isExitingOffscreen -> {
                        val eased = dartRaw * dartRaw * (2f - dartRaw)  // ease-in (accelerating)
                        evaluateBezierPosition(prey, eased)
                        prey.facingDir      = if (prey.p3x >= prey.p0x) 1f else -1f
                        if (prey.kind == PreyKind.SONGBIRD) {
                            prey.isFlying  = true
                            prey.hopHeight = density * 68f * eased  // climbs as it accelerates
                        } else {
                            prey.isFlying  = false
                            // Chipmunks keep five small bumps on the way out instead of climbing.
                            prey.hopHeight = abs(sin(PI.toFloat() * dartRaw * 5f)) * (density * 4f)
                        }
                        prey.pushTrailSample(prey.x, prey.y - prey.hopHeight, dt)
                        if (dartRaw >= 1f) {
                            enterWildlifeHide(prey)
                        }
                    }

                    // ── SONGBIRD MULTI-HOP CHAIN ──────────────────────────────
                    // hopCount > 0 = chain mode.
                    prey.kind == PreyKind.SONGBIRD && prey.hopCount > 0 -> {
                        val totalHops    = prey.hopCount.toFloat()
                        val rawHopPos    = dartRaw * totalHops
                        // Example: hopCount 3 at dartRaw 0.5 gives hop 1 at fraction 0.5, hopTime
                        // 0.625 and path position 0.54; at dartRaw 1 the index is capped at 2, so
                        // the path ends at exactly 1.
                        val hopIdx       = floor(rawHopPos).toInt().coerceAtMost(prey.hopCount - 1)
                        val hopFrac      = rawHopPos - hopIdx
                        // Flight: fraction 0–0.8 of each hop (sine arc peaks at 0.4)
                        // Ground: fraction 0.8–1.0 of each hop (quick perch pause)
                        val hopTime      = if (hopFrac < 0.8f) hopFrac / 0.8f else 1f
                        val easedGlobal  = ((hopIdx + hopTime) / totalHops).coerceIn(0f, 1f)
                        evaluateBezierPosition(prey, easedGlobal)
                        prey.isFlying          = false
                        prey.hopHeight         = if (hopFrac < 0.8f)
                            sin(hopTime * PI.toFloat()) * (density * 18f) else 0f
                        prey.tailFlickAngle    = sin(hopTime * PI.toFloat()) * 12f
                        prey.facingDir         = if (prey.p3x >= prey.p0x) 1f else -1f
                        prey.pushTrailSample(prey.x, prey.y - prey.hopHeight, dt)
                        if (dartRaw >= 1f) {
                            prey.hopHeight = 0f
                            val reason = if (prey.isFleeDart) PauseReason.POST_FLEE
                                         else PauseReason.MID_SCREEN
                            beginWildlifePause(prey, reason)
                        }
                    }

                    // ── SONGBIRD SINGLE HOP / CHIPMUNK DART ──────────────────
                    else -> {
                        // Use ease-in-out cubic for natural accel+decel on the single hop
                        val eased = dartRaw * dartRaw * (3f - 2f * dartRaw)
                        evaluateBezierPosition(prey, eased)
                        prey.isFlying          = false
                        // Four hop bumps of up to 4.5 dp over the run.
                        prey.hopHeight         = abs(sin(dartRaw * PI.toFloat() * 4f)) * (density * 4.5f)
                        prey.tailFlickAngle    = sin(dartRaw * PI.toFloat() * 6f) * 20f
                        prey.facingDir         = if (prey.p3x >= prey.p0x) 1f else -1f

                        val margin             = safeMarginPx()
                        // These mid-screen runs are clamped to the safe box on every frame.
                        prey.x                 = prey.x.coerceIn(margin, viewportWidth  - margin)
                        prey.y                 = prey.y.coerceIn(margin, viewportHeight - margin)

                        prey.pushTrailSample(prey.x, prey.y - prey.hopHeight, dt)

                        if (dartRaw >= 1f) {
                            prey.hopHeight = 0f
                            val reason = if (prey.isFleeDart) PauseReason.POST_FLEE
                                         else PauseReason.MID_SCREEN
                            beginWildlifePause(prey, reason)
                        }
                    }
                }  // end when
            }
        }
        return true
    }

    // ── Bézier position-only evaluation (no tangent required) ────────────────

    private fun evaluateBezierPosition(prey: PreyEntity, t: Float) {
        // Cubic Bézier in Bernstein form; at t 0.5 the weights are 1/8, 3/8, 3/8 and 1/8 of p0,
        // c1, c2 and p3.
        val t2 = t * t; val t3 = t2 * t
        val u  = 1f - t; val u2 = u * u; val u3 = u2 * u
        prey.x = u3*prey.p0x + 3f*u2*t*prey.c1x + 3f*u*t2*prey.c2x + t3*prey.p3x
        prey.y = u3*prey.p0y + 3f*u2*t*prey.c1y + 3f*u*t2*prey.c2y + t3*prey.p3y
    }

    // ── Weaving: perpendicular sine oscillation along the Bézier tangent ──
    // Frequency and amplitude come from the prey's weaveFreq and weaveAmp.
    // The sine is attenuated by sin(u*π) so the weave is zero at entry and exit
    // and peaks in the middle of the path.
    private fun evaluateWovenBezier(prey: PreyEntity, u: Float, t: Float) {
        val t2 = t * t; val t3 = t2 * t
        val uu = 1f - t; val u2 = uu * uu; val u3 = u2 * uu

        // Cubic Bézier position
        val bx = u3*prey.p0x + 3f*u2*t*prey.c1x + 3f*uu*t2*prey.c2x + t3*prey.p3x
        val by = u3*prey.p0y + 3f*u2*t*prey.c1y + 3f*uu*t2*prey.c2y + t3*prey.p3y

        // Tangent (derivative of the cubic Bézier, not normalised)
        val tdx = 3f*u2*(prey.c1x - prey.p0x) + 6f*uu*t*(prey.c2x - prey.c1x) + 3f*t2*(prey.p3x - prey.c2x)
        val tdy = 3f*u2*(prey.c1y - prey.p0y) + 6f*uu*t*(prey.c2y - prey.c1y) + 3f*t2*(prey.p3y - prey.c2y)

        val len   = hypot(tdx, tdy).coerceAtLeast(0.001f)
        val perpX = -tdy / len   // unit normal, 90° CCW of tangent
        val perpY =  tdx / len

        // Attenuate weave with sin(u*π): zero at u=0 and u=1, peaks at u=0.5
        val weaveMagnitude = prey.weaveAmp * sin(u * PI.toFloat())
        // Example: weaveFreq 1.25 at u 0.5 gives sin(1.25π) ≈ −0.71 of the full amplitude, pushing
        // the prey toward −perp at mid-path.
        val weaveOffset    = sin(u * prey.weaveFreq * 2f * PI.toFloat()) * weaveMagnitude

        prey.x = bx + perpX * weaveOffset
        prey.y = by + perpY * weaveOffset

    }

    // ── State entry helpers ────────────────────────────────────────────────────

    private fun beginWildlifeEntry(prey: PreyEntity, rerollColor: Boolean) {
        if (rerollColor) {
            val count = CatPalette.paletteCount(prey.kind)
            if (count > 1) {
                // An offset of 1 to count−1 always yields a different variant, e.g. count 3 at
                // variant 1 with offset 2 gives 0.
                val offset = rng.nextInt(count - 1) + 1
                applyPalette(prey, (prey.colorVariant + offset) % count)
            }
        }

        // Fly in from left or right edge (not vertical — wildlife approaches at ground level)
        val fromLeft  = rng.nextBoolean()
        val offMargin = density * 78f
        val margin    = safeMarginPx()
        val startX    = if (fromLeft) -offMargin else viewportWidth + offMargin
        // When the viewport is tall enough, startY falls in [1.4·margin, height − 1.4·margin]. The
        // 40px floor keeps the random range positive on short viewports, but the start can then
        // fall below that band.
        val startY    = margin * 1.4f + rng.nextFloat() * (viewportHeight - margin * 2.8f).coerceAtLeast(40f)

        // Prefer landing near a resting seed — makes the wildlife entry feel purposeful
        val targetSeed = if (deckSeedsList.isNotEmpty() && rng.nextFloat() < 0.70f)
            deckSeedsList[rng.nextInt(deckSeedsList.size)]
        else null

        // Targets are clamped to the inner box even when the chosen seed lies nearer an edge, so
        // the prey lands near its seed rather than on it.
        val tx = (if (targetSeed != null) targetSeed.x
                  else viewportWidth * (0.24f + rng.nextFloat() * 0.52f))
                 .coerceIn(margin * 1.4f, viewportWidth  - margin * 1.4f)
        val ty = (if (targetSeed != null) targetSeed.y
                  else viewportHeight * (0.24f + rng.nextFloat() * 0.52f))
                 .coerceIn(margin * 1.6f, viewportHeight - margin * 1.8f)

        prey.x  = startX;  prey.y  = startY
        prey.p0x = startX; prey.p0y = startY
        // Path rises slightly just after the start, then settles onto the
        // destination with a small random vertical offset.
        prey.c1x = startX + (tx - startX) * 0.35f
        prey.c1y = startY - density * 24f
        prey.c2x = startX + (tx - startX) * 0.72f
        prey.c2y = ty + (rng.nextFloat() - 0.5f) * 28f * density
        prey.p3x = tx;      prey.p3y = ty
        prey.facingDir       = if (tx >= startX) 1f else -1f
        prey.isExitingOffscreen = false   // entry, not exit
        prey.isFleeDart      = false
        prey.dartToHide      = false   // entry, not a dart to hide
        prey.isFlying        = prey.kind == PreyKind.SONGBIRD
        // Songbirds start 58 dp up, matching the PEEK height at eased 0, so the first frame does
        // not jump.
        prey.hopHeight       = if (prey.isFlying) density * 58f else 0f
        prey.sentinelPosture = 0f

        prey.state         = PreyState.PEEK
        prey.stateTime     = 0f
        // Base entry time: songbird 0.8s, chipmunk 0.7s, scaled by prey speed.
        prey.stateDuration = ((if (prey.kind == PreyKind.SONGBIRD) 0.80f else 0.70f)
                              / settings.preySpeedMultiplier).coerceIn(0.45f, 1.30f)
        prey.peekProgress  = 1f   // full progress during the entry approach
        // The trail also starts at the lifted position.
        prey.resetTrail(startX, startY - prey.hopHeight)

        if (prey.kind == PreyKind.SONGBIRD) {
            // Every wildlife entry announces itself with a flutter or a scamper.
            onAudioCue?.invoke(AudioCue.WING_FLUTTER)
        } else {
            onAudioCue?.invoke(AudioCue.SCAMPER_RUSTLE)
        }
    }


    /**
     * Wildlife rest far longer than other prey, 1.5–6.2 s after scaling, and the head, peck, voice
     * and tail timers start with random offsets. Example: speed 1.5 turns a POST_FLEE roll of
     * 2.0–3.4 s into 1.33–2.27 s, raised to at least 1.5 s.
     */
    private fun beginWildlifePause(prey: PreyEntity, reason: PauseReason) {
        prey.state            = PreyState.PAUSE
        prey.stateTime        = 0f
        prey.peekProgress     = 1f
        prey.isFlying         = false
        prey.isExitingOffscreen = false
        prey.hopHeight        = 0f
        prey.renderOffsetX    = 0f
        prey.renderOffsetY    = 0f
        prey.renderAngleOffset = 0f
        prey.pauseBreathPhase = 0f
        prey.isFleeDart       = false

        val sm = settings.preySpeedMultiplier

        // Initialize micro-action timers with small random offsets so they're not all synced
        prey.headSaccadeTimer = 0.25f + rng.nextFloat() * 0.45f
        prey.peckTimer        = (0.9f  + rng.nextFloat() * 1.4f) / sm
        prey.vocalTimer       = (0.75f + rng.nextFloat() * 1.35f) / sm
        prey.tailFlickTimer   = (0.40f + rng.nextFloat() * 0.60f) / sm

        // Pause duration depends on context (before speed scaling):
        // Flee escapes → brief, high-alert pause (shorter than normal rest)
        // Post-entry   → moderate settle-in moment
        // Mid-screen   → longer pause (bird: 2.5–4.8s; chipmunk: 2.5–5s)
        val baseDur = when (reason) {
            PauseReason.POST_FLEE  -> 2.0f + rng.nextFloat() * 1.4f
            PauseReason.POST_PEEK  -> 2.1f + rng.nextFloat() * 1.6f
            PauseReason.MID_SCREEN ->
                if (prey.kind == PreyKind.SONGBIRD) 2.5f + rng.nextFloat() * 2.3f
                else 2.5f + rng.nextFloat() * 2.5f
        }
        prey.stateDuration = (baseDur / sm).coerceIn(1.5f, 6.2f)
    }


    /**
     * With chains left: picks a seed (65%) or a random point, pushes it to the far side if closer
     * than 22% of the shorter side, and starts a hop chain (songbird) or eased run (chipmunk).
     * With none left: plays a departure cue and exits off-screen.
     */
    private fun launchWildlifeDart(prey: PreyEntity) {
        if (prey.dartChainsRemaining > 0) {
            prey.dartChainsRemaining = (prey.dartChainsRemaining - 1).coerceAtLeast(0)

            val m = safeMarginPx() * 1.3f

            val pickSeed = deckSeedsList.isNotEmpty() && rng.nextFloat() < 0.65f
            val targetSeed: DeckSeed? = if (pickSeed) {
                deckSeedsList[rng.nextInt(deckSeedsList.size)]
            } else {
                null
            }


            var endX = (targetSeed?.x
                ?: (m + rng.nextFloat() * (viewportWidth - 2f * m).coerceAtLeast(40f)))
                .coerceIn(m, viewportWidth - m)
            var endY = (targetSeed?.y
                ?: (m + rng.nextFloat() * (viewportHeight - 2.4f * m).coerceAtLeast(40f)))
                .coerceIn(m, viewportHeight - m * 1.2f)


            val minTravel = min(viewportWidth, viewportHeight) * 0.22f
            val dx0 = endX - prey.x
            val dy0 = endY - prey.y
            if (hypot(dx0, dy0) < minTravel) {
                // Push endpoint toward opposite side.
                val sideBias = if (prey.x < viewportWidth * 0.5f) 1f else -1f
                // Example: a prey at x 300 on a 1080 px width, with minTravel 237.6 px, heads to
                // within 142.6 px inside the right margin.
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
            prey.isExitingOffscreen = false
            prey.dartToHide = false
            prey.isFleeDart = false
            prey.isFlying = false
            prey.sentinelPosture = 0f

            if (prey.kind == PreyKind.SONGBIRD) {
                // 2 to 4 hops; example: 3 hops at speed 1 last 0.55 + 0.48 = 1.03 s.
                prey.hopCount = rng.nextInt(2, 5)
                prey.stateDuration = ((SONGBIRD_DART_SEC_MIN +
                    prey.hopCount * HOP_LEG_SEC) /
                    settings.preySpeedMultiplier).coerceIn(0.45f, 1.8f)
            } else {
                // hopCount 0 routes the DART update to the single-run branch.
                prey.hopCount = 0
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

    /**
     * Exits 95 dp past a side. Prey on the right half always exit right; those on the left half go
     * right half the time.
     */
    private fun launchWildlifeOffscreenExit(prey: PreyEntity, fastEscape: Boolean) {
        val offscreen = 95f * density


        val goRight = prey.x >= viewportWidth * 0.5f || rng.nextBoolean()
        val exitX = if (goRight) viewportWidth + offscreen else -offscreen
        // Exit height drifts by up to ±80 dp and stays inside the safe band.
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
        prey.isExitingOffscreen = true
        // dartToHide together with isExitingOffscreen sends the DART update down its exit branch,
        // which hides the prey on arrival.
        prey.dartToHide = true
        prey.isFleeDart = fastEscape
        prey.isFlying = prey.kind == PreyKind.SONGBIRD
        prey.sentinelPosture = 0f
        prey.hopCount = 0

        prey.state = PreyState.DART
        prey.stateTime = 0f
        // Fast catch escapes take 0.44 s and routine departures 0.72 s before speed scaling,
        // clamped to 0.3–1.2 s.
        val baseT = if (fastEscape) 0.44f else 0.72f
        prey.stateDuration = (baseT / settings.preySpeedMultiplier).coerceIn(0.3f, 1.2f)
    }

    /**
     * Reuses the generic flee path, then switches it to wildlife motion: two hops for songbirds, a
     * run for chipmunks.
     */
    private fun startWildlifeFleeDart(prey: PreyEntity, awayFromX: Float, awayFromY: Float) {
        startFleeDart(prey, awayFromX, awayFromY)
        // Cleared so the DART update takes the hop or run branch instead of the exit branch.
        prey.isExitingOffscreen = false
        prey.isFlying = false
        prey.sentinelPosture = 0f
        prey.hopCount = if (prey.kind == PreyKind.SONGBIRD) 2 else 0
        prey.facingDir = if (prey.p3x >= prey.p0x) 1f else -1f
    }

    private fun enterWildlifeHide(prey: PreyEntity) {
        prey.state = PreyState.HIDE
        prey.stateTime = 0f
        // Hidden for 0.9–2.1 s before scaling, clamped to 0.55–2.2 s.
        prey.stateDuration = ((rng.nextFloat() * 1.2f + 0.9f) /
            settings.preySpeedMultiplier).coerceIn(0.55f, 2.2f)
        prey.peekProgress = 0f
        prey.isFlying = false
        prey.isExitingOffscreen = false
        prey.hopHeight = 0f
        prey.sentinelPosture = 0f
        prey.isFleeDart = false
    }

    /**
     * Scatters 16 fresh seeds in the backyard mode only; every rebuild draws new positions.
     */
    private fun rebuildDeckSeeds() {
        deckSeedsList.clear()
        if (settings.mode != PlayMode.BACKYARD_FEEDER) return
        val w = viewportWidth
        val h = viewportHeight
        if (w <= 0f || h <= 0f) return
        val margin = safeMarginPx() * 1.4f
        val topMargin = safeMarginPx() * 1.5f
        // The 40 px floors keep the random ranges positive on tiny viewports.
        val xRange = (w - 2f * margin).coerceAtLeast(40f)
        val yRange = (h - 2f * topMargin).coerceAtLeast(40f)
        // Every fourth seed, starting with index 0, is an acorn: 4 of the 16.
        repeat(DECK_SEED_COUNT) { i ->
            deckSeedsList.add(
                DeckSeed(
                    x = margin + rng.nextFloat() * xRange,
                    y = topMargin + rng.nextFloat() * yRange,
                    angleDeg = rng.nextFloat() * 360f,
                    isAcorn = (i % 4) == 0,
                    scale = 0.85f + rng.nextFloat() * 0.35f,
                )
            )
        }
    }

    /**
     * Moves seeds by their velocity with frame-rate-scaled friction and stops slow ones.
     */
    private fun updateDeckSeeds(dt: Float) {
        val margin = safeMarginPx() * 1.2f
        val topMargin = safeMarginPx() * 1.4f
        // Example: dt 0.016 gives a factor of 0.912 per frame; at the 0.05 s maximum it is 0.725,
        // above the 0.6 floor.
        val friction = (1f - SEED_LERP * dt).coerceIn(0.6f, 1f)
        for (s in deckSeedsList) {
            // Below 0.5 px/s on both axes the seed is stopped outright, so the decay does not run
            // on indefinitely.
            if (s.vx.absoluteValue > SEED_REST_SPEED || s.vy.absoluteValue > SEED_REST_SPEED) {
                s.x = (s.x + s.vx * dt).coerceIn(margin, viewportWidth - margin)
                s.y = (s.y + s.vy * dt).coerceIn(topMargin, viewportHeight - topMargin)
                // Spin rate follows vx + vy, so seeds pushed right or down spin one way and those
                // pushed left or up the other.
                s.angleDeg = (s.angleDeg + (s.vx + s.vy) * 0.25f * dt) % 360f
                s.vx *= friction
                s.vy *= friction
            } else {
                s.vx = 0f
                s.vy = 0f
            }
        }
    }

    /**
     * Pushes seeds within radiusPx away from the center, hardest near it, plus up to ±20 dp/s of
     * random scatter per axis.
     */
    private fun scatterNearbySeeds(cx: Float, cy: Float, radiusPx: Float, impulse: Float) {
        for (s in deckSeedsList) {
            val dx = s.x - cx
            val dy = s.y - cy
            val d = hypot(dx, dy)
            if (d < radiusPx) {
                // A distance floor of 1 avoids dividing by zero for a seed exactly at the center.
                val norm = d.coerceAtLeast(1f)
                val nx = dx / norm
                val ny = dy / norm
                // Example: radius 125 and distance 25 give 0.4 + 0.6·0.8 = 0.88 of the impulse; a
                // seed at the rim gets 0.4.
                val strength = impulse * (0.4f + 0.6f * (1f - d / radiusPx))
                s.vx += nx * strength + (rng.nextFloat() - 0.5f) * 40f * density
                s.vy += ny * strength + (rng.nextFloat() - 0.5f) * 40f * density
            }
        }
    }

    /**
     * Adds up to 3 mini sparks at the catch point without exceeding 9 alive, e.g. with 7 already
     * alive only 2 spawn.
     */
    private fun spawnSplitMiniSparks(originX: Float, originY: Float) {
        val existingMinis = preysList.count { it.isMiniSpark }
        val spawnCount = (MINI_SPARK_COUNT_MAX - existingMinis)
            .coerceIn(0, MINI_SPARK_BURST_COUNT)
        val baseAngle = rng.nextFloat() * (PI.toFloat() * 2f)
        val baseVariant = rng.nextInt(CatPalette.paletteCount(PreyKind.MINI_SPARK).coerceAtLeast(1))
        for (i in 0 until spawnCount) {
            // Variants step by 2, so siblings differ in color whenever the palette count allows.
            val variant = (baseVariant + i * 2) % CatPalette.paletteCount(PreyKind.MINI_SPARK).coerceAtLeast(1)
            val palette = CatPalette.paletteFor(PreyKind.MINI_SPARK, variant)
            val mini = PreyEntity(
                id = nextEntityId++,
                kind = PreyKind.MINI_SPARK,
                baseRadius = 15f * density,
                accentColor = palette.accent,
                secondaryColor = palette.secondary,
                tertiaryColor = palette.tertiary,
            ).also {
                it.colorVariant = variant
                it.isMiniSpark = true
                it.miniSparkLife = MINI_SPARK_LIFE_SEC
                // A 0.14 s grace during which the near-miss pass skips the new sparks.
                it.catchGraceSec = 0.14f
                it.x = originX
                it.y = originY
                it.resetTrail(originX, originY)
            }
            // Angles are spaced a third of a turn apart from a random base, even when fewer than 3
            // spawn.
            val angle = baseAngle + i * (PI.toFloat() * 2f / MINI_SPARK_BURST_COUNT)
            // plan flight path
            planSparkSplitDart(mini, angle)
            preysList.add(mini)
        }
    }

    /**
     * Flies 34–58% of the shorter side along the launch angle, clamped inside the margins, with 3
     * chains and no hide.
     */
    private fun planSparkSplitDart(mini: PreyEntity, launchAngle: Float) {
        val margin = safeMarginPx()
        val flightLen = min(viewportWidth, viewportHeight) * (0.34f + 0.24f * rng.nextFloat())
        val endX = (mini.x + cos(launchAngle) * flightLen).coerceIn(margin, viewportWidth - margin)
        val endY = (mini.y + sin(launchAngle) * flightLen).coerceIn(margin, viewportHeight - margin)
        setupBezierDart(
            mini,
            endX,
            endY,
            (0.55f + rng.nextFloat() * 0.25f) / settings.preySpeedMultiplier,
            false,
            3,
        )
    }

    /**
     * Generic state machine for cover-based prey, koi leaps and mini sparks. Returns false only
     * when a mini spark's life ends, which makes update remove it.
     */
    private fun updatePrey(prey: PreyEntity, dt: Float): Boolean {
        if (prey.state == PreyState.PAUSE && !prey.isLeaping) {
            prey.animPhase += dt * 1.1f
        } else {
            prey.animPhase += dt * (4f + 3f * settings.preySpeedMultiplier)
        }

        // Count down the catch grace period.
        if (prey.catchGraceSec > 0f) {
            prey.catchGraceSec = (prey.catchGraceSec - dt).coerceAtLeast(0f)
        }

        if (prey.isLeaping) {
            // The leap lasts 0.62 s with the position held; when it ends the fish goes to a new
            // cover and hides.
            prey.leapProgress += dt / 0.62f
            prey.pushTrailSample(prey.x, prey.y, dt)

            if (prey.leapProgress >= 1.0f) {
                prey.isLeaping = false
                prey.leapProgress = 0f
                sendPreyToCover(prey, immediateHide = true)
            }
            return true
        }

        if (prey.isMiniSpark) {
            prey.miniSparkLife -= dt
            if (prey.miniSparkLife <= 0f) {
                // A small fizzle burst marks the expiry before removal.
                particles.spawnBurst(rng, prey.x, prey.y, count = 5, ParticleKind.SPARK_SHARD, prey.accentColor, 0xFFF5FAFF.toInt(), 30f * density, 90f * density, 2f * density, 4f * density, 0.2f, 0.4f, tertiaryColor = prey.tertiaryColor)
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
                val t = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                val emergeEase = t * t * (3f - 2f * t)
                prey.peekProgress = emergeEase
                val cover = findCover(prey.coverId)
                if (cover != null) {
                    // Depth runs from hidden behind the cover (−0.48 r) to just past its rim; hole
                    // mice start at the hole center instead. Example: r 90 and a scaled body of 30
                    // px go from −43.2 to 99.3 px along the inward axis.
                    val hiddenAmt = if (prey.kind == PreyKind.HOLE_MOUSE) 0f else -cover.radius * 0.48f
                    val exposedDepth = cover.radius * 0.92f + prey.baseRadius * settings.preySizeMultiplier * 0.55f
                    val depth = hiddenAmt + (exposedDepth - hiddenAmt) * emergeEase
                    prey.x = cover.x + cover.inwardDx * depth
                    prey.y = cover.y + cover.inwardDy * depth
                    prey.angleRad = atan2(cover.inwardDy, cover.inwardDx)
                    // The shiver runs perpendicular to the inward direction and grows as the prey
                    // emerges.
                    val shiver = sin(prey.animPhase * 4.5f) * 2.2f * density * emergeEase
                    prey.renderOffsetX = -cover.inwardDy * shiver
                    prey.renderOffsetY = cover.inwardDx * shiver
                    prey.renderAngleOffset = sin(prey.animPhase * 3.8f) * 0.08f
                    prey.pushTrailSample(prey.x, prey.y, dt)
                }
                if (t >= 1f) {
                    // After emerging, 75% of prey pause and 25% twitch.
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
                prey.pauseBreathPhase += dt * PAUSE_BREATH_RATE
                prey.pushTrailSample(prey.x, prey.y, dt)

                if (prey.stateTime >= prey.stateDuration) {
                    // 70% twitch first; both routes end in launchNextDart.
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
                val perpX = -sin(prey.angleRad)
                val perpY = cos(prey.angleRad)
                // Two sines at a 1.7 ratio keep the jitter from looking periodic; the peak is
                // about 1.45 × 3.2 dp.
                val wave = sin(prey.twitchPhase) * jitterAmp + sin(prey.twitchPhase * 1.7f) * (jitterAmp * 0.45f)
                prey.renderOffsetX = perpX * wave
                prey.renderOffsetY = perpY * wave
                prey.renderAngleOffset = sin(prey.twitchPhase * 0.85f) * 0.22f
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
                if (hypot(stepDx, stepDy) > 0.25f) {
                    prey.angleRad = atan2(stepDy, stepDx)
                }

                if (!prey.dartToHide) {
                    val safeMar = safeMarginPx()
                    prey.x = prey.x.coerceIn(safeMar, viewportWidth - safeMar)
                    prey.y = prey.y.coerceIn(safeMar, viewportHeight - safeMar)
                }

                prey.pushTrailSample(prey.x, prey.y, dt)
                if (t >= 1f) {
                    // Arrival behind a cover: the prey adopts it as home, rustles it and hides;
                    // pond, moth and mouse modes skip the soft rustle sound.
                    if (prey.dartToHide) {
                        prey.isFleeDart = false
                        val targetCover = findCover(prey.targetCoverId)
                        if (targetCover != null) {
                            prey.coverId = targetCover.id
                            targetCover.rustleEnergy = 1f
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
        }
    }


    /**
     * Starts the entry of any prey: wildlife, bugs, laser dots and strings use their own entry;
     * every other kind peeks out from its current cover spot.
     */
    private fun beginPeek(prey: PreyEntity, rerollColor: Boolean) {
        when {
            prey.isWildlife -> return beginWildlifeEntry(prey, rerollColor)
            prey.isStarkBug -> return beginBugEntry(prey, rerollColor)
            prey.kind == PreyKind.LASER_DOT -> return beginLaserEntry(prey, rerollColor)
            prey.kind == PreyKind.TUG_STRING -> return beginStringEntry(prey, rerollColor)
        }
        if (rerollColor) {
            val paletteCount = CatPalette.paletteCount(prey.kind)
            if (paletteCount > 1) applyPalette(prey, (prey.colorVariant + 1) % paletteCount)
        }
        prey.isExitingOffscreen = false
        prey.isFleeDart = false
        prey.dartToHide = false
        prey.peekProgress = 0f
        // Hole mice bolt straight to another hole; other prey roam 1..3 darts first.
        prey.dartChainsRemaining = if (prey.kind == PreyKind.HOLE_MOUSE) 0 else rng.nextInt(1, 4)
        prey.state = PreyState.PEEK
        prey.stateTime = 0f
        // Example: speed 1 peeks for 0.6 s; speed 2 gives 0.3 s, raised to 0.35 s.
        prey.stateDuration = (0.6f / settings.preySpeedMultiplier).coerceIn(0.35f, 1.1f)
        prey.resetTrail(prey.x, prey.y)
    }

    /**
     * A pause after a flee is short and one after an entry moderate; a mid-screen rest is the
     * longest.
     */
    private fun beginPause(prey: PreyEntity, reason: PauseReason) {
        prey.state = PreyState.PAUSE
        prey.stateTime = 0f
        prey.peekProgress = 1f
        prey.isExitingOffscreen = false
        prey.renderOffsetX = 0f
        prey.renderOffsetY = 0f
        prey.renderAngleOffset = 0f
        prey.pauseBreathPhase = 0f
        prey.isFleeDart = false
        val baseDur = when (reason) {
            PauseReason.POST_FLEE -> 0.35f + rng.nextFloat() * 0.4f
            PauseReason.POST_PEEK -> 0.6f + rng.nextFloat() * 0.6f
            PauseReason.MID_SCREEN -> 0.8f + rng.nextFloat() * 1.0f
        }
        // Example: speed 2 turns a MID_SCREEN roll of 0.8–1.8 s into 0.4–0.9 s.
        prey.stateDuration = (baseDur / settings.preySpeedMultiplier).coerceIn(0.25f, 2.5f)
    }

    /**
     * Rolls a duration uniformly inside the range and divides by speed with no clamp, e.g.
     * 0.35..0.75 at speed 0.5 gives 0.7–1.5 s.
     */
    private fun beginTwitch(prey: PreyEntity, durationRange: ClosedFloatingPointRange<Float>) {
        prey.state = PreyState.TWITCH
        prey.stateTime = 0f
        prey.twitchPhase = 0f
        val span = durationRange.endInclusive - durationRange.start
        prey.stateDuration = (durationRange.start + rng.nextFloat() * span) / settings.preySpeedMultiplier
    }

    /**
     * Points the prey's Bezier from where it stands to the destination and starts the dart. A
     * flee bends its first leg away from the avoid point; other darts get a random bend.
     */
    private fun setupBezierDart(
        prey: PreyEntity,
        destX: Float,
        destY: Float,
        durationSec: Float,
        toHide: Boolean,
        chainsRemaining: Int,
        isFlee: Boolean = false,
        avoidX: Float = prey.x,
        avoidY: Float = prey.y,
    ) {
        val legX = destX - prey.x
        val legY = destY - prey.y
        val dist = hypot(legX, legY)
        val awayX = prey.x - avoidX
        val awayY = prey.y - avoidY
        val awayLen = hypot(awayX, awayY).coerceAtLeast(1f)
        prey.p0x = prey.x
        prey.p0y = prey.y
        // awayLen is floored at 1, so a flee whose avoid point is the prey's own position, the
        // default, fails this test and gets the random bend.
        if (isFlee && awayLen > 1f) {
            prey.c1x = prey.x + awayX / awayLen * dist * 0.35f
            prey.c1y = prey.y + awayY / awayLen * dist * 0.35f
        } else {
            prey.c1x = prey.x + legX * 0.35f + (rng.nextFloat() - 0.5f) * dist * 0.18f
            prey.c1y = prey.y + legY * 0.35f + (rng.nextFloat() - 0.5f) * dist * 0.18f
        }
        prey.c2x = prey.x + legX * 0.7f
        prey.c2y = prey.y + legY * 0.7f
        prey.p3x = destX
        prey.p3y = destY
        // Weave is cleared here; callers that want weave set it after this call.
        prey.weaveAmp = 0f
        prey.weaveFreq = 0f
        prey.dartToHide = toHide
        prey.isFleeDart = isFlee
        // Every field the DART updates read is set here, so a dart can start from any state.
        prey.dartChainsRemaining = chainsRemaining
        prey.state = PreyState.DART
        prey.stateTime = 0f
        prey.stateDuration = durationSec
    }

    /** Darts straight away from the tap, staying inside the safe margins. */
    private fun startFleeDart(prey: PreyEntity, awayX: Float, awayY: Float) {
        val margin = safeMarginPx() * 1.2f
        val dx = prey.x - awayX
        val dy = prey.y - awayY
        // The floor of 1 keeps a tap right on the prey from dividing by zero.
        val len = hypot(dx, dy).coerceAtLeast(1f)
        // The run is 30–50% of the shorter side, e.g. 324–540 px on a 1080 px side.
        val run = min(viewportWidth, viewportHeight) * (0.3f + rng.nextFloat() * 0.2f)
        setupBezierDart(
            prey = prey,
            destX = (prey.x + dx / len * run).coerceIn(margin, viewportWidth - margin),
            destY = (prey.y + dy / len * run).coerceIn(margin, viewportHeight - margin),
            durationSec = (0.34f / settings.preySpeedMultiplier).coerceIn(0.22f, 0.7f),
            toHide = false,
            chainsRemaining = prey.dartChainsRemaining,
            isFlee = true,
            avoidX = awayX,
            avoidY = awayY,
        )
    }

    /** Spends one dart chain on a hop to a random spot; with none left the prey heads for cover. */
    private fun launchNextDart(prey: PreyEntity) {
        if (prey.dartChainsRemaining <= 0) {
            startDartToDifferentCover(prey, fastEscape = false)
            return
        }
        // The destination uses a 1.3-margin box with 40 px floors, with no weave and no flee bend.
        val m = safeMarginPx() * 1.3f
        setupBezierDart(
            prey = prey,
            destX = m + rng.nextFloat() * (viewportWidth - 2f * m).coerceAtLeast(40f),
            destY = m + rng.nextFloat() * (viewportHeight - 2f * m).coerceAtLeast(40f),
            durationSec = ((0.4f + rng.nextFloat() * 0.3f) / settings.preySpeedMultiplier).coerceIn(0.24f, 1.1f),
            toHide = false,
            chainsRemaining = prey.dartChainsRemaining - 1,
        )
    }

    /**
     * Darts to the hiding point behind another cover spot; the DART update hides the prey there.
     * With no cover at all the prey hides where it is.
     */
    private fun startDartToDifferentCover(prey: PreyEntity, fastEscape: Boolean) {
        val spot = pickNextCoverSpot(prey.coverId) ?: return enterHideState(prey)
        // The DART update reads targetCoverId on arrival to switch the prey's home cover.
        prey.targetCoverId = spot.id
        // The endpoint is the same 0.48 r tuck behind the spot that enterHideState uses, so
        // arrival needs no snap.
        val depth = if (prey.kind == PreyKind.HOLE_MOUSE) 0f else spot.radius * 0.48f
        setupBezierDart(
            prey = prey,
            destX = spot.x - spot.inwardDx * depth,
            destY = spot.y - spot.inwardDy * depth,
            durationSec = ((if (fastEscape) 0.32f else 0.55f) / settings.preySpeedMultiplier).coerceIn(0.22f, 1.0f),
            toHide = true,
            chainsRemaining = 0,
            isFlee = fastEscape,
        )
    }

    /**
     * Routes to the family's hide: wildlife hide, a 0.55–1.0 s stark hide for bugs and strings,
     * 0.25 s for laser dots, and for the rest a 1–2 s cover hide tucked behind the current spot.
     */
    private fun enterHideState(prey: PreyEntity) {
        if (prey.isWildlife) {
            enterWildlifeHide(prey)
            return
        }
        if (prey.isStarkBug || prey.kind == PreyKind.TUG_STRING) {
            enterStarkHide(prey, rng.nextFloat() * 0.45f + 0.55f)
            return
        }
        if (prey.kind == PreyKind.LASER_DOT) {
            enterStarkHide(prey, 0.25f)
            return
        }
        prey.state = PreyState.HIDE
        prey.stateTime = 0f
        // Example: speed 2 halves 1–2 s to 0.5–1.0 s, and the floor raises the low end to 0.65 s.
        prey.stateDuration = (1.0f + rng.nextFloat() * 1f)
            .div(settings.preySpeedMultiplier)
            .coerceIn(0.65f, 2.2f)
        prey.peekProgress = 0f
        prey.isFleeDart = false
        findCover(prey.coverId)?.let { spot ->
            if (prey.kind == PreyKind.HOLE_MOUSE) {
                prey.x = spot.x
                prey.y = spot.y
            } else {
                // Tuck the prey just behind the cover, opposite its inward direction.
                prey.x = spot.x - spot.inwardDx * (spot.radius * 0.48f)
                prey.y = spot.y - spot.inwardDy * (spot.radius * 0.48f)
            }
        }
    }

    /**
     * Moves the prey straight to another cover's hide spot without a dart and resets its trail at
     * the new spot; immediateHide then starts the hide state.
     */
    private fun sendPreyToCover(prey: PreyEntity, immediateHide: Boolean) {
        (pickNextCoverSpot(prey.coverId) ?: coverSpotsList.firstOrNull())?.let { spot ->
            prey.coverId = spot.id
            if (prey.kind == PreyKind.HOLE_MOUSE) {
                prey.x = spot.x
                prey.y = spot.y
            } else {
                prey.x = spot.x - spot.inwardDx * (spot.radius * 0.48f)
                prey.y = spot.y - spot.inwardDy * (spot.radius * 0.48f)
            }
            prey.resetTrail(prey.x, prey.y)
        }
        if (immediateHide) {
            enterHideState(prey)
        }
    }

    /**
     * Rustles every spot within radiusPx of the point, boundary included.
     */
    private fun scatterNearbyCover(cx: Float, cy: Float, radiusPx: Float) {
        for (spot in coverSpotsList) {
            val dist = hypot(spot.x - cx, spot.y - cy)
            if (dist <= radiusPx) {
                spot.rustleEnergy = 1f
            }
        }
    }

    /**
     * Tries six random picks for a spot other than excludeId, then the first other spot, then the
     * first spot. With 4 spots, six misses in a row happen with chance (1/4)^6.
     */
    private fun pickNextCoverSpot(excludeId: Int): CoverSpot? {
        if (coverSpotsList.isEmpty()) return null
        if (coverSpotsList.size == 1) return coverSpotsList[0]
        repeat(6) {
            val spot = coverSpotsList[rng.nextInt(coverSpotsList.size)]
            if (spot.id != excludeId) return spot
        }
        return coverSpotsList.firstOrNull { it.id != excludeId } ?: coverSpotsList[0]
    }

    /**
     * Falls back to the first spot when the id is unknown, e.g. 0 for prey given no cover, and
     * returns null only when there are no spots.
     */
    private fun findCover(id: Int): CoverSpot? =
        coverSpotsList.firstOrNull { it.id == id } ?: coverSpotsList.firstOrNull()

    /**
     * Rebuilds cover from the viewport: none for Cat TV, laser, bug and string modes, four holes
     * for MOUSE_HOLES, and eight edge spots, two per side, for the rest. Ids start at 1.
     */
    private fun rebuildCoverSpots() {
        coverSpotsList.clear()
        val w = viewportWidth
        val h = viewportHeight
        if (w <= 0f || h <= 0f) return

        when (settings.mode) {
            PlayMode.CAT_TV,
            PlayMode.LASER_POINTER,
            PlayMode.BUG_HUNT,
            PlayMode.STRING_TUG,
            -> return
            PlayMode.MOUSE_HOLES -> {
                // Example: density 3 gives 102 px, under the cap of 11% of a 1080 px side (118.8
                // px).
                val holeRadius = (density * 34f).coerceAtMost(min(w, h) * 0.11f)
                val inset = (density * 46f).coerceAtMost(w * 0.18f)
                val topInset = (density * 74f).coerceAtMost(h * 0.18f)
                val bottomInset = (density * 92f).coerceAtMost(h * 0.22f)
                // dx and dy point from the hole into the screen; the peek and hide math moves prey
                // along that axis.
                val anchors = arrayOf(
                    CoverAnchor(ScreenEdge.LEFT, inset, h * 0.36f, 1f, 0f, 0f),
                    CoverAnchor(ScreenEdge.RIGHT, w - inset, h * 0.64f, -1f, 0f, 180f),
                    CoverAnchor(ScreenEdge.TOP, w * 0.50f, topInset, 0f, 1f, 90f),
                    CoverAnchor(ScreenEdge.BOTTOM, w * 0.50f, h - bottomInset, 0f, -1f, -90f),
                )
                anchors.forEachIndexed { index, anchor ->
                    coverSpotsList.add(
                        CoverSpot(
                            index + 1,
                            anchor.edge,
                            anchor.x,
                            anchor.y,
                            anchor.dx,
                            anchor.dy,
                            holeRadius,
                            anchor.angleDeg,
                            0f,
                            index,
                        ),
                    )
                }
                return
            }
            else -> Unit
        }

        // Example: density 3 gives 138 px, under 14% of a 1080 px side (151.2 px).
        val radius = (density * 46f).coerceAtMost(min(w, h) * 0.14f)
        val inset = 10f * density
        var cursor = 1
        fun add(edge: ScreenEdge, x: Float, y: Float, dx: Float, dy: Float, angleDeg: Float) {
            // The final argument alternates 0 and 1 by insertion order.
            coverSpotsList.add(CoverSpot(cursor, edge, x, y, dx, dy, radius, angleDeg, 0f, coverSpotsList.size % 2))
            cursor++
        }
        val anchors = arrayOf(
            CoverAnchor(ScreenEdge.LEFT, inset, h * 0.34f, 1f, 0f, 12f),
            CoverAnchor(ScreenEdge.LEFT, inset, h * 0.66f, 1f, 0f, -15f),
            CoverAnchor(ScreenEdge.RIGHT, w - inset, h * 0.34f, -1f, 0f, 168f),
            CoverAnchor(ScreenEdge.RIGHT, w - inset, h * 0.66f, -1f, 0f, -165f),
            CoverAnchor(ScreenEdge.TOP, w * 0.35f, inset, 0f, 1f, 96f),
            CoverAnchor(ScreenEdge.TOP, w * 0.65f, inset, 0f, 1f, 82f),
            CoverAnchor(ScreenEdge.BOTTOM, w * 0.35f, h - inset, 0f, -1f, -94f),
            CoverAnchor(ScreenEdge.BOTTOM, w * 0.65f, h - inset, 0f, -1f, -84f),
        )
        anchors.forEach { anchor ->
            add(anchor.edge, anchor.x, anchor.y, anchor.dx, anchor.dy, anchor.angleDeg)
        }
    }

    /**
     * Returns 0 for video modes; without progression it clamps maxPreyCount to 1–5; with
     * progression it unlocks 1, 2, then 3 prey at 0, 3 and 8 catches, capped by max(maxPreyCount,
     * 3) clamped to 1–5, so maxPreyCount 1 still allows 3 prey after 8 catches.
     */
    private fun effectiveTargetPreyCount(): Int {
        if (settings.mode.isVideoMode) return 0
        if (!settings.progressiveDifficulty) {
            return settings.maxPreyCount.coerceIn(1, 5)
        }
        // More simultaneous prey are unlocked as the total catch count grows.
        val catches = stats.snapshot().totalCatches
        val maxAllowed = max(settings.maxPreyCount, 3).coerceIn(1, 5)
        val desired = when {
            catches < 3 -> 1
            catches < 8 -> 2
            else -> 3
        }
        return max(1, desired).coerceAtMost(maxAllowed)
    }

    /**
     * Rebuilds the prey list: the first prey starts peeking at once, and the others start hidden
     * under spread-out cover spots with staggered reveal times.
     */
    private fun spawnPreysForCurrentMode() {
        preysList.clear()
        if (viewportWidth <= 0f || viewportHeight <= 0f || settings.mode.isVideoMode) {
            syncBugBuzzAudio()
            return
        }
        val targetCount = effectiveTargetPreyCount()
        repeat(targetCount) { index ->
            val prey = createPreyForMode(settings.mode, index)
            if (index == 0) {
                beginPeek(prey, rerollColor = false)
            } else {
                // Example: with 8 spots, slot 1 uses list[2] (id 3) and slot 2 uses list[4] (id
                // 5); without spots coverId stays 0, for which findCover returns null.
                prey.coverId = coverSpotsList.takeIf { it.isNotEmpty() }?.let { list ->
                    list[(index * 2) % list.size].id
                } ?: 0
                enterHideState(prey)
                // Overrides the hide time: slot 1 waits 0.55–1.25 s and slot 2 1.1–1.8 s, so prey
                // appear one after another.
                prey.stateDuration = (0.55f * index) + rng.nextFloat() * 0.7f
            }
            preysList.add(prey)
        }
        syncBugBuzzAudio()
    }

    /**
     * Adds or removes primary prey to match the target, leaving mini sparks alone. Removal takes
     * the last primary entries first, so the remaining indices in primaryIndices stay valid; new
     * prey use their slot index for kind and color and start peeking.
     */
    private fun syncPrimaryPreyCount() {
        val target = effectiveTargetPreyCount()
        val primaryIndices = preysList.indices.filter { !preysList[it].isMiniSpark }.toMutableList()
        var count = primaryIndices.size
        while (count > target && primaryIndices.isNotEmpty()) {
            val removeIdx = primaryIndices.removeAt(primaryIndices.lastIndex)
            preysList.removeAt(removeIdx)
            count--
        }
        while (count < target) {
            val prey = createPreyForMode(settings.mode, count)
            beginPeek(prey, rerollColor = false)
            preysList.add(prey)
            count++
        }
        syncBugBuzzAudio()
    }

    /**
     * Wraps any index into range, negatives included: −1 with 4 palettes gives 3.
     */
    private fun applyPalette(prey: PreyEntity, variantIndex: Int) {
        val count = CatPalette.paletteCount(prey.kind).coerceAtLeast(1)
        val index = ((variantIndex % count) + count) % count
        val palette = CatPalette.paletteFor(prey.kind, index)
        prey.colorVariant = index
        prey.accentColor = palette.accent
        prey.secondaryColor = palette.secondary
        prey.tertiaryColor = palette.tertiary
    }

    /**
     * Placement template for a cover spot: edge, position, inward direction and an angle in
     * degrees passed on to CoverSpot.
     */
    private data class CoverAnchor(
        val edge: ScreenEdge,
        val x: Float,
        val y: Float,
        val dx: Float,
        val dy: Float,
        val angleDeg: Float,
    )

    /**
     * Chooses kind and dp radius by mode and slot: the pond alternates koi and minnow, bug hunt,
     * meadow and box cycle three kinds, and the backyard alternates songbird and chipmunk; the
     * radius is then scaled by density.
     */
    private fun createPreyForMode(mode: PlayMode, slotIndex: Int): PreyEntity {
        val (kind, radius) = when (mode) {
            PlayMode.CAT_TV -> PreyKind.SONGBIRD to 36f
            PlayMode.LASER_POINTER -> PreyKind.LASER_DOT to 19f
            PlayMode.KOI_POND -> {
                val isKoi = slotIndex % 2 == 0
                if (isKoi) PreyKind.KOI to 28f else PreyKind.MINNOW to 20f
            }
            PlayMode.SPARK_MOTH -> PreyKind.SPARK_MOTH to 24f
            PlayMode.BUG_HUNT -> when (slotIndex % 3) {
                0 -> PreyKind.SPIDER to 26f
                1 -> PreyKind.COCKROACH to 28f
                else -> PreyKind.BUZZ_FLY to 23f
            }
            PlayMode.MOUSE_HOLES -> PreyKind.HOLE_MOUSE to 27f
            PlayMode.STRING_TUG -> PreyKind.TUG_STRING to 26f
            PlayMode.BACKYARD_FEEDER -> {
                val songbird = slotIndex % 2 == 0
                if (songbird) PreyKind.SONGBIRD to 39f else PreyKind.CHIPMUNK to 41f
            }
            PlayMode.WHISPERING_MEADOW -> when (slotIndex % 3) {
                0 -> PreyKind.FIREFLY to 21f
                1 -> PreyKind.MOTH to 25f
                else -> PreyKind.BEETLE to 22f
            }
            PlayMode.PEEK_A_BOO_BOX -> when (slotIndex % 3) {
                0 -> PreyKind.MOUSE to 24f
                1 -> PreyKind.YARN_STRING to 23f
                else -> PreyKind.FEATHER_WAND to 26f
            }
        }
        val paletteCount = CatPalette.paletteCount(kind).coerceAtLeast(1)
        /**
         * From slot 4 the pond shifts variants by one, e.g. with 3 palettes slot 4 gets 2 instead
         * of 1.
         */
        val variant = if (mode == PlayMode.KOI_POND && slotIndex >= 4) {
            (slotIndex + 1) % paletteCount
        } else {
            slotIndex % paletteCount
        }
        val palette = CatPalette.paletteFor(kind, variant)
        val entity = PreyEntity(
            nextEntityId++,
            kind,
            radius * density,
            palette.accent,
            palette.secondary,
            palette.tertiary,
        )
        entity.colorVariant = variant
        return entity
    }

    /**
     * Skips hidden and leaving prey, whose positions lie behind cover or off-screen.
     */
    private fun clampPreysInsideViewport() {
        val margin = safeMarginPx()
        for (prey in preysList) {
            if (prey.state == PreyState.HIDE || prey.dartToHide || prey.isExitingOffscreen) continue
            prey.x = prey.x.coerceIn(margin, viewportWidth - margin)
            prey.y = prey.y.coerceIn(margin, viewportHeight - margin)
        }
    }

    /**
     * Edge margin in px: 36 dp capped at 22% of the shorter side. Example: density 2.75 on a 1080
     * px side gives 99 px; on a 300 px side the 66 px cap applies.
     */
    private fun safeMarginPx(): Float {
        val base = min(viewportWidth, viewportHeight)
        return (density * SAFE_EDGE_MARGIN_DP).coerceAtMost(base * 0.22f)
    }


    /**
     * Sound events sent through onAudioCue; BUG_BUZZ_ON and BUG_BUZZ_OFF are sent only when the
     * buzz state changes.
     */
    enum class AudioCue {
        BIRD_CHIRP,
        BIRD_CHIRP_SOFT,
        MOUSE_SQUEAK,
        RUSTLE,
        RUSTLE_SOFT,
        WATER_PLOP,
        WATER_SPLASH,
        SPARK_BURST,
        MINI_SPARK_CATCH,
        CHICKADEE_CALL,
        CHICKADEE_CALL_SOFT,
        WING_FLUTTER,
        WING_FLUTTER_STARTLED,
        CHIPMUNK_CHATTER,
        CHIPMUNK_CHATTER_EXCITED,
        SEED_PECK,
        SCAMPER_RUSTLE,
        BUG_SPLAT,
        BUG_BUZZ_ON,
        BUG_BUZZ_OFF,
        LASER_CLICK,
        STRING_WHIP,
        CAT_TV_REACT,
    }

    companion object {
        /**
         * Three minutes of play per mode before auto-rotation swaps it.
         */
        const val AUTO_ROTATE_INTERVAL_SEC = 180f
        const val MAX_MINI_SPARKS = 9
        const val NEAR_MISS_RADIUS_DEFAULT_DP = 145f
        const val NEAR_MISS_RADIUS_POND_DP = 185f
        /**
         * Upper bound on the remaining hide time once all primary prey are hidden.
         */
        const val NO_DEAD_SCREEN_MAX_HIDE_SEC = 0.45f
        const val PAUSE_BREATH_RATE = 2.2f
        const val PAW_EXTRA_PADDING_DP = 14f
        /**
         * Multiplied by density in safeMarginPx and capped there.
         */
        const val SAFE_EDGE_MARGIN_DP = 36f
        const val SUMMON_IDLE_THRESHOLD_SEC = 8f
        /**
         * Songbird dart time is this base plus HOP_LEG_SEC per hop, before speed scaling.
         */
        private const val SONGBIRD_DART_SEC_MIN = 0.55f
        private const val HOP_LEG_SEC = 0.16f

        private const val DECK_SEED_COUNT = 16
        /**
         * Friction rate per second in updateDeckSeeds.
         */
        private const val SEED_LERP = 5.5f
        private const val SEED_REST_SPEED = 0.5f

        /**
         * Limit on live mini sparks enforced by spawnSplitMiniSparks, which adds at most
         * MINI_SPARK_BURST_COUNT per catch.
         */
        private const val MINI_SPARK_COUNT_MAX = 9
        private const val MINI_SPARK_BURST_COUNT = 3
        /**
         * Seconds a mini spark lives before it fizzles and is removed.
         */
        private const val MINI_SPARK_LIFE_SEC = 6f
    }

}
