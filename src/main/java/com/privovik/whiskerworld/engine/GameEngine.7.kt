package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.HeatmapTracker
import com.privovik.whiskerworld.model.PlayMode
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class GameEngine {
    private val stats: HeatmapTracker
    private var settings: GameSettings

    private val coverSpotsList = arrayListOf<CoverSpot>()
    private val preysList = arrayListOf<PreyEntity>()
    private var nextEntityId: Int

    private var viewportWidth = 0f
    private var viewportHeight = 0f
    private var density: Float

    private val rng: Random

    private enum class PauseReason { POST_PEEK, MID_SCREEN, POST_FLEE }

    private fun enterHideState(prey: PreyEntity) {
        if (prey.isWildlife()) {
            enterWildlifeHide(prey)
            return
        }
        if (prey.isStarkBug() || prey.kind == PreyKind.TUG_STRING) {
            // Bugs and strings hide for 0.55 to 1.0 s regardless of the speed multiplier.
            enterStarkHide(prey, rng.nextFloat() * 0.45f + 0.55f)
            return
        }
        if (prey.kind == PreyKind.LASER_DOT) {
            enterStarkHide(prey, 0.25f)
            return
        }
        prey.state = PreyState.HIDE
        prey.stateTime = 0f
        // A base of 1 to 2 s is shortened by faster prey and clamped; a multiplier of 2 gives 0.5
        // to 1.0 s, raised to 0.65 to 1.0 s.
        prey.stateDuration = (1.0f + rng.nextFloat() * 1f)
            .div(settings.preySpeedMultiplier)
            .coerceIn(0.65f, 2.2f)
        prey.peekProgress = 0f
        prey.fleeDart = false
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
     * With no cover the prey keeps its current position and only the hide state, if requested,
     * changes.
     */
    private fun sendPreyToCover(prey: PreyEntity, immediateHide: Boolean) {
        (pickNextCoverSpot(prey.coverId) ?: coverSpotsList.firstOrNull())?.let { core ->
            prey.coverId = core.id
            if (prey.kind == PreyKind.HOLE_MOUSE) {
                prey.x = core.x
                prey.y = core.y
            } else {
                prey.x = core.x - core.inwardDx * (core.radius * 0.48f)
                prey.y = core.y - core.inwardDy * (core.radius * 0.48f)
            }
            prey.resetTrail(prey.x, prey.y)
        }
        if (immediateHide) {
            enterHideState(prey)
        }
    }

    private fun scatterNearbyCover(cx: Float, cy: Float, radiusPx: Float) {
        for (spot in coverSpotsList) {
            val dist = kotlin.math.hypot(spot.x - cx, spot.y - cy)
            // The boundary is inclusive, so a spot exactly radiusPx away also rustles.
            if (dist <= radiusPx) {
                spot.rustleEnergy = 1f
            }
        }
    }

    private fun pickNextCoverSpot(excludeId: Int): CoverSpot? {
        if (coverSpotsList.isEmpty()) return null
        // A single spot is returned even when it is the excluded one.
        if (coverSpotsList.size == 1) return coverSpotsList[0]
        repeat(6) {
            val spot = coverSpotsList[rng.nextInt(coverSpotsList.size)]
            if (spot.id != excludeId) return spot
        }
        // After 6 random misses, take the first non-excluded spot; if every spot matches
        // excludeId, the first spot is used.
        return coverSpotsList.firstOrNull { it.id != excludeId } ?: coverSpotsList[0]
    }

    private fun findCover(id: Int): CoverSpot? =
        coverSpotsList.firstOrNull { it.id == id } ?: coverSpotsList.firstOrNull()

    private fun rebuildCoverSpots() {
        // Cleared first so a zero-sized viewport or a mode without cover leaves the list empty.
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
                // Hole size is capped at 11% of the shorter side so holes stay small on narrow
                // viewports.
                val holeRadius = (density * 34f).coerceAtMost(min(w, h) * 0.11f)
                val inset = (density * 46f).coerceAtMost(w * 0.18f)
                val topInset = (density * 74f).coerceAtMost(h * 0.18f)
                val bottomInset = (density * 92f).coerceAtMost(h * 0.22f)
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

        val radius = (density * 46f).coerceAtMost(min(w, h) * 0.14f)
        val inset = 10f * density
        var cursor = 1
        fun add(edge: ScreenEdge, x: Float, y: Float, dx: Float, dy: Float, angleDeg: Float) {
            // coverSpotsList.size is read before the add, so the last argument alternates 0, 1, 0,
            // 1 in insertion order; ids run from 1 to 8.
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
        anchors.forEachIndexed { index, anchor ->
            add(anchor.edge, anchor.x, anchor.y, anchor.dx, anchor.dy, anchor.angleDeg)
        }
    }

    private fun effectiveTargetPreyCount(): Int {
        if (settings.mode.isVideoMode()) return 0
        if (!settings.progressiveDifficulty) {
            return settings.maxPreyCount.coerceIn(1, 5)
        }
        // More simultaneous prey are unlocked as the total catch count grows.
        val catches = stats.snapshot().totalCatches
        // With progressive difficulty the cap is at least 3 even when maxPreyCount is lower;
        // maxPreyCount 1 with 10 catches still yields 3 prey.
        val maxAllowed = max(settings.maxPreyCount, 3).coerceIn(1, 5)
        val desired = when {
            catches < 3 -> 1
            catches < 8 -> 2
            else -> 3
        }
        return max(1, desired).coerceAtMost(maxAllowed)
    }

    private fun spawnPreysForCurrentMode() {
        // Cleared before the early return so video modes and unsized viewports end with no prey.
        preysList.clear()
        if (viewportWidth <= 0f || viewportHeight <= 0f || settings.mode.isVideoMode()) {
            // Audio is still synced so the buzz state follows the emptied list.
            syncBugBuzzAudio()
            return
        }
        val targetCount = effectiveTargetPreyCount()
        repeat(targetCount) { index ->
            val prey = createPreyForMode(settings.mode, index)
            if (index == 0) {
                // Only the first prey peeks at once; the others start hidden.
                beginPeek(prey, rerollColor = false)
            } else {
                // Spreads extra prey over every other spot; with 4 holes, index 1 gets the third
                // spot and index 2 wraps back to the first. With no cover the id is 0, and
                // findCover then falls back to the first spot if any.
                prey.coverId = coverSpotsList.takeIf { it.isNotEmpty() }?.let { list ->
                    list[(index * 2) % list.size].id
                } ?: 0
                enterHideState(prey)
                // Overrides the hide duration set by enterHideState to stagger reappearance: index
                // 1 waits 0.55 to 1.25 s, index 2 waits 1.1 to 1.8 s.
                prey.stateDuration = (0.55f * index) + rng.nextFloat() * 0.7f
            }
            preysList.add(prey)
        }
        syncBugBuzzAudio()
    }

    private fun syncPrimaryPreyCount() {
        val target = effectiveTargetPreyCount()
        // Mini sparks do not count toward the target. Indices are removed from the highest down,
        // so the indices still queued stay valid after each removeAt.
        val primaryIndices = preysList.indices.filter { !preysList[it].isMiniSpark() }.toMutableList()
        var count = primaryIndices.size
        while (count > target && primaryIndices.isNotEmpty()) {
            val removeIdx = primaryIndices.removeAt(primaryIndices.lastIndex)
            preysList.removeAt(removeIdx)
            count--
        }
        while (count < target) {
            // The new prey's slot is its position among primary prey, so kinds keep the same
            // per-mode rotation.
            val prey = createPreyForMode(settings.mode, count)
            beginPeek(prey, rerollColor = false)
            preysList.add(prey)
            count++
        }
        syncBugBuzzAudio()
    }

    private fun applyPalette(prey: PreyEntity, variantIndex: Int) {
        // Floored at 1 so the modulo below never divides by zero.
        val count = CatPalette.paletteCount(prey.kind).coerceAtLeast(1)
        // Double modulo keeps the index in 0 until count even for a negative variant; for example
        // -1 with 4 palettes gives ((-1 % 4) + 4) % 4 = 3.
        val index = ((variantIndex % count) + count) % count
        val palette = CatPalette.paletteFor(prey.kind, index)
        prey.colorVariant = index
        prey.accentColor = palette.accent
        prey.secondaryColor = palette.secondary
        prey.tertiaryColor = palette.tertiary
    }

    private data class CoverAnchor(
        val edge: ScreenEdge,
        val x: Float,
        val y: Float,
        val dx: Float,
        val dy: Float,
        val angleDeg: Float,
    )

    private fun createPreyForMode(mode: PlayMode, slotIndex: Int): PreyEntity {
        val d = density
        val (kind, radius) = when (mode) {
            PlayMode.CAT_TV -> PreyKind.SONGBIRD to 36f
            PlayMode.LASER_POINTER -> PreyKind.LASER_DOT to 19f
            PlayMode.KOI_POND -> {
                val fish = slotIndex % 2 == 0
                if (fish) PreyKind.KOI to 28f else PreyKind.MINNOW to 20f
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
         * Koi slots from 4 up shift the variant by one; with 4 palettes, slot 4 gets variant 1
         * instead of 0.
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
            radius * d,
            palette.accent,
            palette.secondary,
            palette.tertiary,
        )
        entity.colorVariant = variant
        return entity
    }

    private fun clampPreysInsideViewport() {
        val margin = safeMarginPx()
        for (prey in preysList) {
            // Hidden, hiding or exiting prey may sit behind cover or off screen and would
            // otherwise be pulled back inside the margin.
            if (prey.state == PreyState.HIDE || prey.dartToHide || prey.isExitingOffscreen()) continue
            prey.x = prey.x.coerceIn(margin, viewportWidth - margin)
            prey.y = prey.y.coerceIn(margin, viewportHeight - margin)
        }
    }

    private fun safeMarginPx(): Float {
        val base = min(viewportWidth, viewportHeight)
        // Capping at 22% of the shorter side keeps margin at most viewport - margin, so the
        // coerceIn ranges in clampPreysInsideViewport are never empty.
        return (density * 36f).coerceAtMost(base * 0.22f)
    }

    companion object {}

    enum class HapticCue {
        CATCH,
        WATER_TAP,
        MENU_UNLOCK,
    }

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
}
