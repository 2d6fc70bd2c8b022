package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.GameSettings
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class GameEngine {

    // ─── Internals ───────────────────────────────────────────────────────────

    private val rng = Random(System.currentTimeMillis())

    private var viewportWidth  = 1f
    private var viewportHeight = 1f

    private var onAudioCue: ((AudioCue) -> Unit)? = null

    /**
     * The update, entry and pause paths read settings, and reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settings: GameSettings
    private val deckSeedsList = ArrayList<DeckSeed>()
    private var density = 1f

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
        if (prey.peckProgress > 0f) prey.peckProgress = (prey.peckProgress - dt * 4.5f).coerceAtLeast(0f)
        if (prey.tailFlickBurst > 0f) prey.tailFlickBurst = (prey.tailFlickBurst - dt).coerceAtLeast(0f)

        prey.stateTime += dt

        when (prey.state) {

            // ── HIDE ──────────────────────────────────────────────────────
            // Invisible to caller; just tick and wait for an entry roll.
            PreyState.HIDE -> {
                // HIDE resets the pose every frame, so the prey re-enters with no leftover hop,
                // posture or shake.
                prey.peekProgress      = 0f
                prey.isFlying          = false
                prey.isExitingOffscreen = false
                prey.hopHeight         = 0f
                prey.sentinelPosture   = 0f
                prey.renderOffsetX     = 0f
                prey.renderOffsetY     = 0f
                prey.renderAngleOffset = 0f
                // Every re-entry from hiding picks a new color variant.
                if (prey.stateTime >= prey.stateDuration) beginWildlifeEntry(prey, rerollColor = true)
            }

            // ── PEEK ──────────────────────────────────────────────────────
            // Songbird: quadratic ease-out Bézier flight from off-screen edge,
            //           descending as it approaches the destination.
            // Chipmunk: same path on the ground with small repeated hops.
            PreyState.PEEK -> {
                // The 0.05 s floor keeps a zero or tiny stateDuration from dividing by zero.
                // peekRaw is clamped so eased never overshoots the end point.
                val peekRaw   = (prey.stateTime / prey.stateDuration.coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                // Example: peekRaw 0.5 gives eased 0.75, so three quarters of the path is covered
                // in half the time.
                val eased     = 1f - (1f - peekRaw) * (1f - peekRaw)  // ease-out quad
                evaluateBezierPosition(prey, eased)
                prey.peekProgress = 1f  // fully visible during the approach
                prey.facingDir    = if (prey.p3x >= prey.p0x) 1f else -1f
                if (prey.kind == PreyKind.SONGBIRD) {
                    prey.isFlying        = true
                    // Gentle arc: bird descends slightly as it approaches perch
                    prey.hopHeight       = (1f - eased) * (density * 58f)
                    prey.sentinelPosture = 0f
                    // Tail sways slightly during entry
                    prey.tailFlickAngle  = sin(prey.animPhase * 2f) * 8f
                } else {
                    prey.isFlying  = false
                    // Low belly crawl hop on approach
                    prey.hopHeight = abs(sin(PI.toFloat() * peekRaw * 5f)) * (density * 4f)
                    prey.sentinelPosture = 0f   // not in posture yet during approach
                    prey.tailFlickAngle = sin(prey.animPhase * 4f) * 14f
                }
                // Subtracting hopHeight makes the trail follow the drawn body rather than the
                // ground point.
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
                prey.pauseBreathPhase += 2.2f * dt

                // Head look-around (both kinds, with different angle sets)
                prey.headSaccadeTimer -= dt
                if (prey.headSaccadeTimer <= 0f) {
                    prey.headAngleDeg = if (prey.kind == PreyKind.SONGBIRD)
                        floatArrayOf(-24f, -10f, 0f, 16f, 28f)[rng.nextInt(5)]
                    else
                        floatArrayOf(-16f, 0f, 14f, 22f)[rng.nextInt(4)]
                    // The head-look interval is not divided by sm, so saccades keep the same pace
                    // at any prey speed.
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
                        // Dividing by preySpeedMultiplier makes the gap shorter as the multiplier
                        // grows. Example: sm 2 gives 0.8–1.75 s between pecks.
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
                        prey.tailFlickTimer = (0.55f + rng.nextFloat() * 0.85f) / sm
                    }
                    // Steady sentinel sway when not actively flicking
                    prey.tailFlickAngle = if (prey.tailFlickBurst > 0f)
                        // A burst decays from 0.28 to 0 at 1 per second, so sin(burst × 54) sweeps
                        // about 15 rad, roughly 2.4 flick cycles.
                        sin(prey.tailFlickBurst * 54f) * 34f   // high frequency vibrating flick
                    else
                        sin(prey.pauseBreathPhase) * 5f         // gentle idle sway

                    // Chatter (chipmunk alarm call)
                    prey.vocalTimer -= dt
                    if (prey.vocalTimer <= 0f) {
                        prey.vocalTimer    = (1.9f + rng.nextFloat() * 1.8f) / sm
                        // A chatter always starts a tail-flick burst as well.
                        prey.tailFlickBurst = 0.26f
                        onAudioCue?.invoke(AudioCue.CHIPMUNK_CHATTER)

                    }
                }

                prey.pushTrailSample(prey.x, prey.y, dt)

                if (prey.stateTime >= prey.stateDuration) {
                    // Pause always leads to a dart. Twitch is only a 65% detour, because TWITCH
                    // itself ends in launchWildlifeDart.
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
                        // At dartRaw 0.5 this gives 0.375, and it reaches 1 at dartRaw 1. The
                        // curve starts with zero speed.
                        val eased = dartRaw * dartRaw * (2f - dartRaw)  // ease-in (accelerating)
                        evaluateBezierPosition(prey, eased)
                        prey.facingDir      = if (prey.p3x >= prey.p0x) 1f else -1f
                        if (prey.kind == PreyKind.SONGBIRD) {
                            prey.isFlying  = true
                            // The climb peaks at 68 × density when the prey reaches the off-screen
                            // end point.
                            prey.hopHeight = density * 68f * eased  // climbs as it accelerates
                        } else {
                            prey.isFlying  = false
                            // abs(sin(5π·dartRaw)) makes five hop pulses across the exit.
                            prey.hopHeight = abs(sin(PI.toFloat() * dartRaw * 5f)) * (density * 4f)
                        }
                        prey.pushTrailSample(prey.x, prey.y - prey.hopHeight, dt)
                        if (dartRaw >= 1f) {
                            // An exit always ends in HIDE, never in PAUSE.
                            enterWildlifeHide(prey)
                        }
                    }

                    // ── SONGBIRD MULTI-HOP CHAIN ──────────────────────────────
                    // hopCount > 0 = chain mode.
                    prey.kind == PreyKind.SONGBIRD && prey.hopCount > 0 -> {
                        val totalHops    = prey.hopCount.toFloat()
                        val rawHopPos    = dartRaw * totalHops
                        // Clamping hopIdx to hopCount − 1 keeps the index in range when dartRaw
                        // reaches 1. With hopCount 3 and dartRaw 1, rawHopPos is 3, hopIdx is 2
                        // and hopFrac is 1, so easedGlobal ends at exactly 1.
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
                            // The reason must be read here, before beginWildlifePause clears
                            // isFleeDart, or every dart would end as MID_SCREEN.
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
                        // abs(sin(4π·dartRaw)) makes four pulses across the dart.
                        prey.hopHeight         = abs(sin(dartRaw * PI.toFloat() * 4f)) * (density * 4.5f)
                        prey.tailFlickAngle    = sin(dartRaw * PI.toFloat() * 6f) * 20f
                        prey.facingDir         = if (prey.p3x >= prey.p0x) 1f else -1f

                        val sm2                = safeMarginPx()
                        // This clamp overrides the curve position on every frame, and the trail
                        // sample below uses the clamped point. coerceIn throws if the viewport is
                        // narrower or shorter than twice the safe margin.
                        prey.x                 = prey.x.coerceIn(sm2, viewportWidth  - sm2)
                        prey.y                 = prey.y.coerceIn(sm2, viewportHeight - sm2)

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

            else -> Unit
        }
        return true
    }

    // ── Bézier position-only evaluation (no tangent required) ────────────────

    private fun evaluateBezierPosition(prey: PreyEntity, t: Float) {
        val t2 = t * t; val t3 = t2 * t
        val u  = 1f - t; val u2 = u * u; val u3 = u2 * u
        // This is the cubic Bernstein form: t = 0 gives p0 and t = 1 gives p3.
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

        // The floor avoids dividing by zero when the control points coincide. With a zero tangent
        // the normal is zero, and no weave is applied.
        val len   = hypot(tdx, tdy).coerceAtLeast(0.001f)
        val perpX = -tdy / len   // unit normal, 90° CCW of tangent
        val perpY =  tdx / len

        // Attenuate weave with sin(u*π): zero at u=0 and u=1, peaks at u=0.5
        val weaveMagnitude = prey.weaveAmp * sin(u * PI.toFloat())
        // weaveFreq sets how many full side-to-side cycles occur over u in 0..1.
        val weaveOffset    = sin(u * prey.weaveFreq * 2f * PI.toFloat()) * weaveMagnitude

        prey.x = bx + perpX * weaveOffset
        prey.y = by + perpY * weaveOffset

    }

    // ── State entry helpers ────────────────────────────────────────────────────

    private fun beginWildlifeEntry(prey: PreyEntity, rerollColor: Boolean) {
        if (rerollColor) {
            val count = CatPalette.paletteCount(prey.kind)
            if (count > 1) {
                // The offset is in 1..count−1, so the new variant always differs from the current
                // one. Example: count 4, variant 3 and offset 2 give (3 + 2) % 4 = 1.
                val offset = rng.nextInt(count - 1) + 1
                applyPalette(prey, (prey.colorVariant + offset) % count)
            }
        }

        // Fly in from left or right edge (not vertical — wildlife approaches at ground level)
        val fromLeft  = rng.nextBoolean()
        val offMargin = density * 78f
        val sm        = safeMarginPx()
        val startX    = if (fromLeft) -offMargin else viewportWidth + offMargin
        // When the viewport is tall enough, startY falls in [1.4·sm, height − 1.4·sm]. The 40px
        // floor keeps the random range positive on short viewports, but the start can then fall
        // below that band.
        val startY    = sm * 1.4f + rng.nextFloat() * (viewportHeight - sm * 2.8f).coerceAtLeast(40f)

        // Prefer landing near a resting seed — makes the wildlife entry feel purposeful
        val targetSeed = if (deckSeedsList.isNotEmpty() && rng.nextFloat() < 0.70f)
            // When seeds are present, about 70% of entries aim at a seed's position.
            deckSeedsList[rng.nextInt(deckSeedsList.size)]
        else null

        val tx = (if (targetSeed != null) targetSeed.x
                  else viewportWidth * (0.24f + rng.nextFloat() * 0.52f))
                 .coerceIn(sm * 1.4f, viewportWidth  - sm * 1.4f)
        val ty = (if (targetSeed != null) targetSeed.y
                  else viewportHeight * (0.24f + rng.nextFloat() * 0.52f))
                 .coerceIn(sm * 1.6f, viewportHeight - sm * 1.8f)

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
        // This matches the PEEK height at eased = 0 (58 × density), so the first frame and the
        // trail reset begin at the drawn body height.
        prey.hopHeight       = if (prey.isFlying) density * 58f else 0f
        prey.sentinelPosture = 0f

        prey.state         = PreyState.PEEK
        prey.stateTime     = 0f
        // Base entry time: songbird 0.8s, chipmunk 0.7s, scaled by prey speed.
        prey.stateDuration = ((if (prey.kind == PreyKind.SONGBIRD) 0.80f else 0.70f)
                              / settings.preySpeedMultiplier).coerceIn(0.45f, 1.30f)
        prey.peekProgress  = 1f   // full progress during the entry approach
        prey.resetTrail(startX, startY - prey.hopHeight)

        if (prey.kind == PreyKind.SONGBIRD) {
            onAudioCue?.invoke(AudioCue.WING_FLUTTER)
        } else {
            onAudioCue?.invoke(AudioCue.SCAMPER_RUSTLE)
        }
    }

    private enum class PauseReason { POST_PEEK, MID_SCREEN, POST_FLEE }

    /**
     * This resets the pose and motion flags and rearms all micro-action timers. The pause length
     * depends on why the prey stopped.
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
        // The idle sway restarts from zero at the start of each pause.
        prey.pauseBreathPhase = 0f
        // Clearing the flag here means a flee only shortens the one pause that follows it.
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
        // Example: a mid-screen base of 4.8 s at sm 0.5 becomes 9.6 s and is clamped to 6.2 s.
        prey.stateDuration = (baseDur / sm).coerceIn(1.5f, 6.2f)
    }

}
