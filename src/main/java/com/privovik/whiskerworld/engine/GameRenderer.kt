/*
 * Draws one frame of the play field onto an Android Canvas from the state held by a GameEngine.
 * The layers are the backdrop, ripples, mode-specific ground items, each visible prey creature
 * with its trail, cover spots, particles, an optional heatmap of cat activity and the corner-hold
 * menu overlay. render is the only entry point and fixes that back-to-front order. Every helper
 * paints through a few shared Paint, Path and RectF objects, so each helper sets the colour, alpha
 * and stroke width it needs before drawing, and most put full alpha back afterwards. Creatures are
 * drawn in a local frame that drawPrey translates, rotates and scales, in units of their base
 * radius r, with the head toward local +x. The backdrop gradient is cached and rebuilt only when
 * the mode, the daylight flag or the viewport size changes.
 */
package com.privovik.whiskerworld.engine

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.privovik.whiskerworld.model.CatStatsSnapshot
import com.privovik.whiskerworld.model.PlayMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Holds no game state beyond paints, scratch geometry and the background shader cache; everything
 * it draws is read from the GameEngine passed to render on each frame.
 */
class GameRenderer {

    /**
     * Used only for the full-screen gradient. Keeping the shader on its own paint means fillPaint
     * never carries a shader into creature drawing.
     */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared fill paint for almost every shape. Callers set the color first and the alpha after
     * it, because assigning a color also replaces the alpha byte.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Shared outline paint. Round caps and joins let leg segments, whiskers and antennae meet
     * without visible corners. Each caller resets the stroke width, usually as a fraction of r or
     * a multiple of density.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Separate stroke paint for trails and the tug cord, so the per-segment widths and alphas set
     * while walking a trail do not disturb strokePaint.
     */
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Centered alignment makes the x passed to drawText the middle of the hint, which
     * drawCornerIndicators relies on when it places the pill symmetrically around cx.
     */
    private val hintTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }

    // Reused working paths / rects — no per-frame allocation.
    private val workPath = Path()
    /**
     * A second scratch path lets drawMoth fill an inner wing panel while workPath still holds the
     * outer wing it strokes afterwards.
     */
    private val secondaryPath = Path()
    /**
     * Scratch bounds for every oval, arc and rounded rect. Each shape sets it right before use,
     * except where a drawing deliberately resets it to an earlier value, as the beetle seam does.
     */
    private val ovalRect = RectF()
    /**
     * Kept apart from ovalRect so the hint pill bounds are independent of the ring geometry
     * computed just before them.
     */
    private val hintBgRect = RectF()

    /**
     * Key of the cached gradient, together with cachedDaylight, cachedWidth and cachedHeight. The
     * null mode and the -1 sizes never match a real frame, so the first gradient frame always
     * builds a shader.
     */
    private var cachedMode: PlayMode? = null
    private var cachedDaylight = true
    private var cachedWidth = -1f
    private var cachedHeight = -1f
    /**
     * Built lazily in drawBackground and assigned to bgPaint. It is replaced with a new object,
     * not mutated, when the key changes.
     */
    private var bgShader: LinearGradient? = null
    /**
     * Spore tints cycled by m % 4 in the meadow backdrop. Their own alpha is overwritten right
     * after each assignment.
     */
    private val meadowSporeColors = intArrayOf(
        0xFFB2FF59.toInt(),
        0xFF1DE9B6.toInt(),
        0xFFFFF176.toInt(),
        0xFFE1BEE7.toInt()
    )

    /**
     * Star tints for the spark-moth backdrop, cycled the same way by s % 4.
     */
    private val sparkStarColors = intArrayOf(
        0xFFD6F4FF.toInt(),
        0xFF40C4FF.toInt(),
        0xFFFFF176.toInt(),
        0xFFE1BEE7.toInt()
    )

    /**
     * Draws one frame back to front. statsSnapshot is read only when the live heatmap setting is
     * on, and passing null just skips that layer. Nothing is drawn until the engine reports a
     * positive viewport, so a frame requested before layout leaves the canvas untouched.
     */
    fun render(canvas: Canvas, engine: GameEngine, statsSnapshot: CatStatsSnapshot? = null) {
        val w = engine.viewportWidth
        val h = engine.viewportHeight
        if (w <= 0f || h <= 0f) return
        val d = engine.density
        val mode = engine.settings.mode
        val daylight = engine.settings.daylightBackdrop
        // Elapsed seconds drive every idle animation here (swaying grass, twinkles, pulses,
        // rustle), so the renderer keeps no clock of its own.
        val t = engine.elapsedTimeSec

        drawBackground(canvas, w, h, d, mode, daylight, t)

        // Ripples follow the backdrop directly, so every creature, cover spot and particle paints
        // over them.
        drawRipples(canvas, engine.ripples)

        // Ground items for two modes go under the prey: seeds on the deck, and mouse holes. The
        // holes are drawn here, not with the other cover, so a mouse appears on top of its hole.
        when (mode) {
            PlayMode.BACKYARD_FEEDER -> drawDeckSeeds(canvas, engine.deckSeeds, d)
            PlayMode.MOUSE_HOLES -> drawMouseHoles(canvas, engine.coverSpots)
            else -> Unit
        }

        // sizeMult is a user setting that drawPrey applies uniformly, on top of peek and leap
        // scaling.
        val sizeMult = engine.settings.preySizeMultiplier
        val preys = engine.activePreys
        // An indexed loop walks the list without creating an iterator each frame.
        for (i in preys.indices) {
            val prey = preys[i]
            // HIDE prey are skipped before the exposure test, wildlife included.
            if (prey.state == PreyState.HIDE) continue
            // Wildlife is always drawn; other prey only once it has peeked out.
            val exposed = prey.isWildlife || prey.peekProgress > 0.02f
            if (exposed) drawPrey(canvas, prey, d, sizeMult, t)
        }

        // Cover spots sit above the lifted prey so creatures read as peeking out
        // from behind them (drawn after the creature but before particles/overlay HUD).
        if (mode != PlayMode.MOUSE_HOLES && !mode.isVideoMode) {
            // Mouse-hole mode is excluded because its spots were already drawn as holes beneath
            // the prey. Any mode whose isVideoMode is true also draws no cover.
            drawCoverSpots(canvas, engine.coverSpots, mode, daylight, d, t)
        }
        // Particles come after cover so bursts stay visible on top of foliage, pads and flaps.
        drawParticles(canvas, engine.particles, d)

        // The heatmap and the corner HUD are last so they overlay the whole scene.
        if (engine.settings.showLiveHeatmap && statsSnapshot != null) {
            drawLiveHeatmap(canvas, w, h, statsSnapshot)
        }
        // isLightBackdrop only switches the idle tints of the corner dots, rings and hint between
        // two sets.
        drawCornerIndicators(canvas, engine.cornerLock, w, h, d, t, engine.isLightBackdrop)
    }

    /**
     * Paints the full viewport: nothing for CAT_TV, a flat top colour for four modes, and
     * otherwise the cached vertical gradient plus a decoration for the mode, animated by t.
     * Spacing and sizes are multiplied by density, so they stay constant in dp across screens.
     */
    private fun drawBackground(
        canvas: Canvas,
        w: Float,
        h: Float,
        d: Float,
        mode: PlayMode,
        daylight: Boolean,
        t: Float
    ) {
        // CAT_TV draws no backdrop at all, so whatever is already on the canvas stays visible
        // under the scene.
        if (mode == PlayMode.CAT_TV) return

        // These modes fill with backgroundTop and return before the gradient cache is read, so
        // switching to them leaves the cached shader untouched.
        if (mode == PlayMode.BUG_HUNT || mode == PlayMode.LASER_POINTER ||
            mode == PlayMode.MOUSE_HOLES || mode == PlayMode.STRING_TUG
        ) {
            fillPaint.color = CatPalette.backgroundTop(mode, daylight)
            canvas.drawRect(0f, 0f, w, h, fillPaint)
            return
        }

        // A new LinearGradient is allocated only when one of the four key values differs from the
        // last build. Rotating the device, for example, changes w and h and forces exactly one
        // rebuild on the next gradient frame.
        val needNewShader = bgShader == null || cachedMode != mode || cachedDaylight != daylight ||
            cachedWidth != w || cachedHeight != h
        if (needNewShader) {
            cachedMode = mode
            cachedDaylight = daylight
            cachedWidth = w
            cachedHeight = h
            // The gradient runs from y=0 to y=h. CLAMP repeats the end colours past those limits,
            // which never shows because the rect drawn is exactly 0..h.
            bgShader = LinearGradient(
                0f, 0f, 0f, h,
                CatPalette.backgroundTop(mode, daylight),
                CatPalette.backgroundBottom(mode, daylight),
                Shader.TileMode.CLAMP
            )
            bgPaint.shader = bgShader
        }
        canvas.drawRect(0f, 0f, w, h, bgPaint)

        when (mode) {
            PlayMode.BACKYARD_FEEDER -> {
                strokePaint.color = if (daylight) CatPalette.DECK_PLANK_LINE else 0x1E000000
                strokePaint.strokeWidth = 1.6f * d
                // Plank lines are 112 dp apart. The first sits at 0.8 of a gap (89.6 px at density
                // 1), and lines continue while they are still above the bottom edge.
                val rowGap = d * 112f
                var rowY = rowGap * 0.8f
                while (rowY < h) {
                    canvas.drawLine(0f, rowY, w, rowY, strokePaint)
                    rowY += rowGap
                }
            }
            PlayMode.WHISPERING_MEADOW -> {
                strokePaint.color = if (daylight) 0x554A7E3B else CatPalette.MEADOW_BLADE_DARK
                strokePaint.strokeWidth = 3f * d
                val step = d * 48f
                var x = d * 20f
                var idx = 0
                // Blades are 48 dp apart, starting 20 dp in and stopping 20 dp before the right
                // edge. Each blade's sway phase is offset by 0.7 rad per index, so neighbours lean
                // differently, and lengths cycle 24, 34, 44 dp with idx % 3.
                while (x < w - d * 20f) {
                    val sway = sin(t * 1.4f + idx * 0.7f) * 6f * d
                    val len = d * (24f + (idx % 3) * 10f)
                    // The top blade hangs down from y=0 and the bottom one grows up from y=h with
                    // the opposite sway, mirroring the fringe.
                    canvas.drawLine(x, 0f, x + sway, len, strokePaint)
                    canvas.drawLine(x, h, x - sway, h - len, strokePaint)
                    x += step
                    idx++
                }
                // Eight drifting spores. x starts at 0.12w and steps 0.11w, reaching 0.89w for
                // m=7. y uses (m*37 % 64)/100 as a fixed scatter, so m=1 gives 0.18 + 0.37 =
                // 0.55h.
                for (m in 0 until 8) {
                    val mx = w * (0.12f + m * 0.11f) + sin(t * 0.55f + m * 1.3f) * 18f * d
                    val my = h * (0.18f + (m * 37 % 64) / 100f) + cos(t * 0.45f + m) * 14f * d
                    val pulse = 0.65f + sin(t * 1.1f + m * 0.9f) * 0.35f
                    fillPaint.color = meadowSporeColors[m % meadowSporeColors.size]
                    // pulse runs 0.3..1.0, so 34*pulse spans about 10..34. The clamp lifts the low
                    // end to 14, and the 42 ceiling is never reached.
                    fillPaint.alpha = (34 * pulse).toInt().coerceIn(14, 42)
                    canvas.drawCircle(mx, my, d * (2.1f + (m % 2) * 0.9f), fillPaint)
                }
                // Puts opacity back, because the loop leaves the last spore alpha on the shared
                // paint.
                fillPaint.alpha = 255
            }
            PlayMode.KOI_POND -> {
                strokePaint.strokeWidth = 2.2f * d
                // Six caustic arcs. Centres step 0.14w from 0.16w. ring*2 % 4 is 0 for even rings
                // and 2 for odd ones, which puts them at 0.22h or 0.52h. Radii cycle 52, 70, 88,
                // 106 dp, and each oval's height is 0.65 of its width.
                for (ring in 0 until 6) {
                    val cx = w * (0.16f + ring * 0.14f) + sin(t * 0.4f + ring) * 20f * d
                    val cy = h * (0.22f + (ring * 2 % 4) * 0.15f) + cos(t * 0.35f + ring) * 16f * d
                    val r = d * (52f + (ring % 4) * 18f)
                    strokePaint.color = when (ring % 3) {
                        0 -> CatPalette.POND_CAUSTIC
                        1 -> 0xFF40C4FF.toInt()
                        else -> 0xFF1DE9B6.toInt()
                    }
                    // Only rings with ring % 3 != 0 get alpha 20. Rings 0 and 3 keep whatever
                    // alpha POND_CAUSTIC carries, since assigning the color set it.
                    if (ring % 3 != 0) strokePaint.alpha = 20
                    ovalRect.set(cx - r, cy - r * 0.65f, cx + r, cy + r * 0.65f)
                    val sweep = 110f
                    // Each arc covers 110 degrees. Its start turns 12 degrees per second, and
                    // rings are spaced 62 degrees apart; % 360 keeps the start within one turn.
                    val start = (t * 12f + ring * 62f) % 360f
                    canvas.drawArc(ovalRect, start, sweep, false, strokePaint)
                }
                strokePaint.alpha = 255
            }
            PlayMode.PEEK_A_BOO_BOX -> {
                strokePaint.color = if (daylight) 0x268C7654 else CatPalette.BOX_RUG_PATTERN
                strokePaint.strokeWidth = 1.5f * d
                // A 64 dp grid that starts one cell in from the top-left, so no line is drawn
                // along the left or top edge.
                val cell = d * 64f
                var gx = cell
                while (gx < w) {
                    canvas.drawLine(gx, 0f, gx, h, strokePaint)
                    gx += cell
                }
                var gy = cell
                while (gy < h) {
                    canvas.drawLine(0f, gy, w, gy, strokePaint)
                    gy += cell
                }
                strokePaint.color = if (daylight) 0xFF1565C0.toInt() else 0xFF00E5FF.toInt()
                strokePaint.alpha = 34
                strokePaint.strokeWidth = 2.4f * d
                // Two rounded frames inset 26 dp and 33 dp. Each alpha is set after its color, so
                // the color's own alpha does not apply.
                val inset = d * 26f
                ovalRect.set(inset, inset, w - inset, h - inset)
                canvas.drawRoundRect(ovalRect, d * 20f, d * 20f, strokePaint)
                strokePaint.color = 0xFFFFD600.toInt()
                strokePaint.alpha = 28
                strokePaint.strokeWidth = 1.4f * d
                val innerInset = d * 33f
                ovalRect.set(innerInset, innerInset, w - innerInset, h - innerInset)
                canvas.drawRoundRect(ovalRect, d * 16f, d * 16f, strokePaint)
                strokePaint.alpha = 255
            }
            PlayMode.SPARK_MOTH -> {
                // Twenty stars at fixed, scattered spots. (s*37+13) % 97 and (s*53+29) % 95 give
                // the same positions every frame; s=0 lands at 0.145w, 0.315h. Only brightness
                // changes with t.
                for (s in 0 until 20) {
                    val sx = w * (0.015f + ((s * 37 + 13) % 97) / 100f)
                    val sy = h * (0.025f + ((s * 53 + 29) % 95) / 100f)
                    val twinkle = 0.5f + sin(t * 2.2f + s * 1.1f) * 0.5f
                    fillPaint.color = sparkStarColors[s % sparkStarColors.size]
                    // twinkle spans 0..1, so alpha runs 14..54 and the 55 cap never applies. Radii
                    // cycle 1.4, 2.1 and 2.8 dp with s % 3.
                    fillPaint.alpha = (14 + 40 * twinkle).toInt().coerceIn(14, 55)
                    canvas.drawCircle(sx, sy, d * (1.4f + (s % 3) * 0.7f), fillPaint)
                }
                fillPaint.alpha = 255
            }
            else -> Unit
        }
    }

    /**
     * Draws each hole in its own rotated frame: a rim oval 1.44r wide and 2.3r tall, then a dark
     * opening 1.12r by 1.92r on top. Sizes come straight from the spot radius in pixels, with no
     * density factor.
     */
    private fun drawMouseHoles(canvas: Canvas, spots: List<CoverSpot>) {
        for (i in spots.indices) {
            val hole = spots[i]
            val r = hole.radius
            // save/restore brackets the translate and rotate, so the next hole starts from the
            // untransformed canvas.
            canvas.save()
            canvas.translate(hole.x, hole.y)
            canvas.rotate(hole.angleDeg)
            // Drop a faint shadow ring, then the dark hole itself.
            fillPaint.color = CatPalette.MOUSE_HOLE_RIM
            // The rim alpha is applied after its color so it takes effect. The opening gets its
            // color's own alpha once the color is assigned.
            fillPaint.alpha = 180
            ovalRect.set(-r * 0.72f, -r * 1.15f, r * 0.72f, r * 1.15f)
            canvas.drawOval(ovalRect, fillPaint)
            fillPaint.alpha = 255
            fillPaint.color = CatPalette.MOUSE_HOLE_BLACK
            ovalRect.set(-r * 0.56f, -r * 0.96f, r * 0.56f, r * 0.96f)
            canvas.drawOval(ovalRect, fillPaint)
            canvas.restore()
        }
    }

    /**
     * Each seed is drawn in a frame translated to its position and rotated by angleDeg. All sizes
     * are multiples of seedScale, so at scale 1 and density 2 the shell is 26 px long and 12.8 px
     * tall.
     */
    private fun drawDeckSeeds(canvas: Canvas, seeds: List<DeckSeed>, d: Float) {
        for (i in seeds.indices) {
            val seed = seeds[i]
            val seedScale = seed.scale * d
            canvas.save()
            canvas.translate(seed.x, seed.y)
            canvas.rotate(seed.angleDeg)

            fillPaint.color = 0x33000000
            // The shadow is the shell oval moved 2.2 units along local y, so it turns with the
            // seed.
            ovalRect.set(-6.5f * seedScale, -3.2f * seedScale + 2.2f * seedScale, 6.5f * seedScale, 3.2f * seedScale + 2.2f * seedScale)
            canvas.drawOval(ovalRect, fillPaint)

            // Acorns layer a nut, a cap oval overlapping the nut's left end, and a stem line
            // reaching further left to -10.5 units. Plain seeds draw a shell and a centre stripe.
            if (seed.isAcorn) {
                fillPaint.color = CatPalette.ACORN_NUT
                ovalRect.set(-6f * seedScale, -4.2f * seedScale, 5.5f * seedScale, 4.2f * seedScale)
                canvas.drawOval(ovalRect, fillPaint)

                fillPaint.color = CatPalette.ACORN_CAP
                ovalRect.set(-7.5f * seedScale, -5f * seedScale, -1.5f * seedScale, 5f * seedScale)
                canvas.drawOval(ovalRect, fillPaint)

                strokePaint.color = CatPalette.ACORN_CAP
                strokePaint.strokeWidth = 1.6f * seedScale
                canvas.drawLine(-7f * seedScale, 0f, -10.5f * seedScale, 0f, strokePaint)
            } else {
                fillPaint.color = CatPalette.SEED_SHELL_DARK
                ovalRect.set(-6.5f * seedScale, -3.2f * seedScale, 6.5f * seedScale, 3.2f * seedScale)
                canvas.drawOval(ovalRect, fillPaint)

                strokePaint.color = CatPalette.SEED_SHELL_STRIPE
                strokePaint.strokeWidth = 1.3f * seedScale
                canvas.drawLine(-4.5f * seedScale, 0f, 4.5f * seedScale, 0f, strokePaint)
            }

            canvas.restore()
        }
    }

    /**
     * Walks every slot of the ripple pool's parallel arrays and draws the active ones as circles.
     * frac = life/maxLife, clamped to 0..1, drives both fade and width. At frac 1 alpha is 210 and
     * width is 1.1 × strokeWidth; at frac 0.5 alpha is 105 and width is 0.8 ×.
     */
    private fun drawRipples(canvas: Canvas, ripples: RipplePool) {
        val cap = ripples.capacity
        for (i in 0 until cap) {
            if (!ripples.active[i]) continue
            val frac = (ripples.life[i] / ripples.maxLife[i]).coerceIn(0f, 1f)
            // Color comes before alpha, since assigning the color replaces the alpha.
            strokePaint.color = ripples.color[i]
            strokePaint.alpha = (210 * frac).toInt().coerceIn(0, 255)
            strokePaint.strokeWidth = ripples.strokeWidth[i] * (0.5f + frac * 0.6f)
            canvas.drawCircle(ripples.x[i], ripples.y[i], ripples.radius[i], strokePaint)
        }
        // Leaves strokePaint opaque for the next layer.
        strokePaint.alpha = 255
    }

    /**
     * Draws one prey: its trail first, in world coordinates, then the body inside a saved canvas
     * frame. peekScale grows from 0.7 to 1 with peekProgress. A leap multiplies size by 1 +
     * 0.72*sin(pi*leapProgress), which peaks at 1.72 halfway through, so with sizeMult 1 and peek
     * 1 the scale is 1.72 at leapProgress 0.5.
     */
    private fun drawPrey(canvas: Canvas, prey: PreyEntity, d: Float, sizeMult: Float, t: Float) {
        val peekScale = 0.7f + 0.3f * prey.peekProgress
        val leapBounce = if (prey.isLeaping) 1f + 0.72f * sin(PI.toFloat() * prey.leapProgress) else 1f
        val scale = sizeMult * peekScale * leapBounce
        // fxScale (density × scale) sizes the comet and yarn trails, and scaledR (base radius ×
        // scale) sizes the other trails. Both are worked out here because trails are drawn before
        // canvas.scale is applied.
        val fxScale = d * scale
        val paused = prey.state == PreyState.PAUSE
        val breath = prey.pauseBreathPhase
        val scaledR = prey.baseRadius * scale

        // Trails are emitted in world space before the creature transform.
        if (prey.kind == PreyKind.SPARK_MOTH || prey.kind == PreyKind.MINI_SPARK) {
            // Each kind gets at most one trail style. Yarn, hole-mouse and laser trails need at
            // least two points here; the comet and cord helpers check counts themselves.
            drawCometRibbon(canvas, prey, fxScale, isMini = prey.isMiniSpark)
        } else if (prey.kind == PreyKind.YARN_STRING && prey.trailCount > 1) {
            drawYarnTrail(canvas, prey, fxScale)
        } else if (prey.kind == PreyKind.TUG_STRING) {
            drawTugStringCord(canvas, prey, scaledR, d)
        } else if (prey.kind == PreyKind.HOLE_MOUSE && prey.trailCount > 1) {
            drawHoleMouseTail(canvas, prey, scaledR)
        } else if (prey.kind == PreyKind.LASER_DOT && prey.trailCount > 1) {
            drawLaserStreak(canvas, prey, scaledR)
        }

        // renderOffset moves only the drawn position. prey.y itself is kept for the wildlife
        // shadow below.
        val cx = prey.x + prey.renderOffsetX
        val cyBase = prey.y + prey.renderOffsetY

        if (prey.isWildlife) {
            // Wildlife is drawn upright, mirrored by facing direction and lifted by its hop height.
            // The shadow stays on prey.y, ignoring both renderOffsetY and hopHeight, so it marks
            // the ground under a hopping creature.
            val groundY = prey.y
            val r = prey.baseRadius
            // The shadow narrows as the creature rises. A hopHeight of 67.5 dp gives heightScale
            // 0.5, and anything above 74.25 dp is held at 0.45.
            val heightScale = (1f - prey.hopHeight / (135f * d)).coerceIn(0.45f, 1f)
            val shadowW = r * 0.68f * scale * heightScale
            // The shadow is sized by hand with scale and heightScale because it is drawn before
            // any canvas transform.
            fillPaint.color = 0x3C000000
            ovalRect.set(
                cx - shadowW,
                groundY + r * 0.34f * scale,
                cx + shadowW,
                groundY + r * 0.56f * scale
            )
            canvas.drawOval(ovalRect, fillPaint)

            canvas.save()
            // The body origin is raised by hopHeight. The horizontal scale carries facingDir, so a
            // negative facing mirrors the drawing left to right while the vertical scale stays
            // positive.
            canvas.translate(cx, cyBase - prey.hopHeight)
            canvas.scale(prey.facingDir * scale, scale)
            if (prey.kind == PreyKind.SONGBIRD) {
                drawSongbird(canvas, prey, r, paused)
            } else {
                drawChipmunk(canvas, prey, r, paused)
            }
            canvas.restore()
            // Wildlife returns before the rotation below, so these creatures are drawn upright and
            // only mirrored.
            return
        }

        // Heading plus a render-only angle offset, converted to degrees for Canvas.rotate.
        val angleDeg = Math.toDegrees(
            (prey.angleRad + prey.renderAngleOffset).toDouble()
        ).toFloat()
        if (prey.isLeaping) {
            // Leap shadow. lift peaks at 22 dp mid-leap, and the shadow moves sideways by 0.35 of
            // it, so at leapProgress 0.5 it sits 7.7 dp right of and 22 dp below the body. Its
            // radius is 0.9 of baseRadius, in screen units.
            val lift = sin(PI.toFloat() * prey.leapProgress) * 22f * d
            val shadowOff = lift * 0.35f
            fillPaint.color = 0x55000000
            canvas.drawCircle(cx + shadowOff, cyBase + lift, prey.baseRadius * 0.9f, fillPaint)
        }
        canvas.save()
        canvas.translate(cx, cyBase)
        canvas.rotate(angleDeg)
        // A uniform scale after the rotation, so each helper below works in units of r in the
        // creature's own frame.
        canvas.scale(scale, scale)

        val r = prey.baseRadius
        // accentColor, secondaryColor and tertiaryColor reach every helper as body, pop and
        // accent; each helper decides which parts use which.
        val body = prey.accentColor
        val pop = prey.secondaryColor
        val accent = prey.tertiaryColor

        // Each kind has its own helper. Songbird and chipmunk also appear here, and receive the
        // rotated, unmirrored frame when they reach this path.
        when (prey.kind) {
            PreyKind.SPIDER -> drawSpider(canvas, r, prey.animPhase, breath, paused, d, body, pop, accent)
            PreyKind.COCKROACH -> drawCockroach(canvas, r, prey.animPhase, breath, paused, d, body, pop, accent)
            PreyKind.BUZZ_FLY -> drawBuzzFly(canvas, r, t, paused, d, body, pop, accent)
            PreyKind.LASER_DOT -> drawLaserDot(canvas, r, breath, paused, body, pop, accent)
            PreyKind.HOLE_MOUSE -> drawHoleMouse(canvas, r, prey.animPhase, prey.twitchPhase, breath, paused, body, pop, accent)
            PreyKind.TUG_STRING -> drawTugStringTip(canvas, r, prey.animPhase, breath, paused, body, pop, accent)
            PreyKind.SONGBIRD -> drawSongbird(canvas, prey, r, paused)
            PreyKind.CHIPMUNK -> drawChipmunk(canvas, prey, r, paused)
            PreyKind.FIREFLY -> drawFirefly(canvas, r, prey.animPhase, breath, paused, body, pop, accent)
            PreyKind.MOTH -> drawMoth(canvas, r, prey.animPhase, breath, paused, body, pop, accent)
            PreyKind.BEETLE -> drawBeetle(canvas, r, prey.animPhase, breath, paused, body, pop, accent)
            PreyKind.KOI -> drawKoi(canvas, r, prey.animPhase, breath, paused, body, pop, accent, prey.isLeaping)
            PreyKind.MINNOW -> drawMinnow(canvas, r, prey.animPhase, breath, paused, body, pop, accent)
            PreyKind.MOUSE -> drawMouse(canvas, r, prey.animPhase, prey.twitchPhase, breath, paused, body, pop, accent)
            PreyKind.YARN_STRING -> drawYarnHead(canvas, r, prey.animPhase, breath, paused, body, pop, accent)
            PreyKind.FEATHER_WAND -> drawFeatherWand(canvas, r, prey.animPhase, breath, paused, body, pop, accent)
            PreyKind.SPARK_MOTH -> drawSparkOrb(canvas, r, t, breath, paused, body, pop, accent, isMini = false)
            PreyKind.MINI_SPARK -> drawSparkOrb(canvas, r, t, breath, paused, body, pop, accent, isMini = true)
        }
        canvas.restore()
    }

    /**
     * Spider in units of r: an offset shadow, four leg pairs, an abdomen oval behind a head
     * circle, a marking and two fangs. While moving, the legs animate with phase; while paused,
     * only the front pair twitches, with breath.
     */
    private fun drawSpider(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        d: Float,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        fillPaint.color = 0x2A000000
        // The 3 dp shadow offset is along local y in the rotated and scaled frame, so it turns
        // with the spider and also grows with scale.
        ovalRect.set(-r * 0.72f, -r * 0.42f + 3f * d, r * 0.62f, r * 0.56f + 3f * d)
        canvas.drawOval(ovalRect, fillPaint)

        strokePaint.color = body
        strokePaint.strokeWidth = r * 0.11f
        // Leg pairs are anchored from 0.18r back to -0.30r in 0.16r steps, and each pair spreads
        // 0.18 rad wider than the one before. Even pairs swing with +sin and odd pairs with -sin,
        // so neighbouring pairs alternate.
        for (pair in 0 until 4) {
            val ox = r * (0.18f - pair * 0.16f)
            val baseAngle = Math.toRadians((-45f + pair * 32f).toDouble()).toFloat()
            val legSwing = if (paused) {
                if (pair == 0) sin(breath * 2.5f) * 0.08f else 0f
            } else {
                sin(phase * 4.5f) * 0.28f * (if (pair % 2 == 0) 1f else -1f)
            }
            // side -1 and 1 mirror each leg across the body axis. Each leg has two segments: hip
            // to knee, then knee to a foot pulled back and out by 0.36r.
            for (side in listOf(-1, 1)) {
                val a1 = side * (legSwing + 1.05f + pair * 0.18f)
                val kx = ox + cos(baseAngle) * r * 0.15f + cos(a1) * r * 0.52f
                val ky = sin(a1) * r * 0.68f
                val fx = kx - cos(a1) * r * 0.16f + sin(a1 * 0.4f) * r * 0.12f
                val fy = ky + side * r * 0.36f

                canvas.drawLine(ox, side * r * 0.14f, kx, ky, strokePaint)
                canvas.drawLine(kx, ky, fx, fy, strokePaint)
            }
        }

        // Legs are drawn before the body so the body covers their hip ends.
        fillPaint.color = body
        ovalRect.set(-r * 0.68f, -r * 0.36f, -r * 0.02f, r * 0.36f)
        canvas.drawOval(ovalRect, fillPaint)
        canvas.drawCircle(r * 0.22f, 0f, r * 0.24f, fillPaint)

        fillPaint.color = accent
        fillPaint.alpha = 185
        canvas.drawCircle(-r * 0.36f, 0f, r * 0.10f, fillPaint)
        fillPaint.alpha = 255

        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.08f
        canvas.drawLine(r * 0.38f, -r * 0.10f, r * 0.56f, -r * 0.18f, strokePaint)
        canvas.drawLine(r * 0.38f, r * 0.10f, r * 0.56f, r * 0.18f, strokePaint)
    }

    /**
     * Cockroach: a shadow, three leg pairs, curved antennae, a body oval, a front shield oval in
     * pop and three accent seam lines. stutter is zero while paused, so the legs freeze; the
     * antennae keep moving with breath at 0.24r instead of 0.38r.
     */
    private fun drawCockroach(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        d: Float,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        fillPaint.color = 0x2C000000
        ovalRect.set(-r * 0.85f, -r * 0.42f + 3f * d, r * 0.72f, r * 0.54f + 3f * d)
        canvas.drawOval(ovalRect, fillPaint)

        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.10f
        for (pair in 0 until 3) {
            val ox = r * (0.28f - pair * 0.32f)
            // Alternating sign per pair makes the middle legs move against the front and rear
            // pairs.
            val stutter = if (paused) 0f else sin(phase * 5.2f) * 0.32f * (if (pair % 2 == 0) 1f else -1f)
            for (side in listOf(-1, 1)) {
                val kx = ox - r * 0.12f + stutter * r * 0.25f
                val ky = side * r * 0.58f
                val fx = kx - r * 0.24f + stutter * r * 0.18f
                val fy = side * r * 0.82f
                canvas.drawLine(ox, side * r * 0.20f, kx, ky, strokePaint)
                canvas.drawLine(kx, ky, fx, fy, strokePaint)
            }
        }

        val antennaWave = if (paused) sin(breath * 3.2f) * r * 0.24f else sin(phase * 3.8f) * r * 0.38f
        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.06f
        // workPath is rebuilt for each antenna. The control point and the end point move in
        // opposite directions by antennaWave, which bends the feeler, and the lower antenna
        // mirrors the upper one.
        workPath.reset()
        workPath.moveTo(r * 0.56f, -r * 0.10f)
        workPath.quadTo(r * 1.05f, -r * 0.45f + antennaWave, r * 1.48f, -r * 0.58f - antennaWave * 0.6f)
        canvas.drawPath(workPath, strokePaint)
        workPath.reset()
        workPath.moveTo(r * 0.56f, r * 0.10f)
        workPath.quadTo(r * 1.05f, r * 0.45f - antennaWave, r * 1.48f, r * 0.58f + antennaWave * 0.6f)
        canvas.drawPath(workPath, strokePaint)

        fillPaint.color = body
        ovalRect.set(-r * 0.78f, -r * 0.42f, r * 0.58f, r * 0.42f)
        canvas.drawOval(ovalRect, fillPaint)

        fillPaint.color = pop
        ovalRect.set(r * 0.18f, -r * 0.34f, r * 0.64f, r * 0.34f)
        canvas.drawOval(ovalRect, fillPaint)

        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.06f
        canvas.drawLine(-r * 0.58f, 0f, r * 0.24f, 0f, strokePaint)
        canvas.drawLine(-r * 0.18f, -r * 0.32f, -r * 0.18f, r * 0.32f, strokePaint)
        canvas.drawLine(-r * 0.45f, -r * 0.26f, -r * 0.45f, r * 0.26f, strokePaint)
    }

    /**
     * Fly: an offset shadow, three leg pairs angled back, two translucent wings, a body, an accent
     * patch and two eyes. Wings turn out 42 degrees plus flutter, which swings ±18 degrees at 72
     * rad/s while moving and ±3 degrees at 28 rad/s while paused. It uses global t, not a per-prey
     * phase, so all flies beat in step.
     */
    private fun drawBuzzFly(
        canvas: Canvas,
        r: Float,
        t: Float,
        paused: Boolean,
        d: Float,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        fillPaint.color = 0x26000000
        ovalRect.set(-r * 0.52f, -r * 0.30f + 4f * d, r * 0.52f, r * 0.36f + 4f * d)
        canvas.drawOval(ovalRect, fillPaint)

        strokePaint.color = body
        strokePaint.strokeWidth = r * 0.09f
        for (p in 0 until 3) {
            val ox = r * (0.16f - p * 0.22f)
            canvas.drawLine(ox, -r * 0.20f, ox - r * 0.16f, -r * 0.55f, strokePaint)
            canvas.drawLine(ox, r * 0.20f, ox - r * 0.16f, r * 0.55f, strokePaint)
        }

        val flutter = if (paused) sin(t * 28f) * 3f else sin(t * 72f) * 18f
        for (side in listOf(-1, 1)) {
            // Each wing has its own save/restore, so its translate and rotate do not carry over to
            // the next wing or to the body.
            canvas.save()
            canvas.translate(r * 0.08f, side * r * 0.12f)
            canvas.rotate(side * (42f + flutter))
            fillPaint.color = pop
            fillPaint.alpha = 155
            ovalRect.set(-r * 0.72f, -r * 0.26f, r * 0.05f, r * 0.26f)
            canvas.drawOval(ovalRect, fillPaint)
            strokePaint.color = body
            strokePaint.alpha = 180
            strokePaint.strokeWidth = r * 0.055f
            canvas.drawOval(ovalRect, strokePaint)
            canvas.restore()
        }
        // Resets both wing alphas before the opaque body is drawn.
        fillPaint.alpha = 255
        strokePaint.alpha = 255

        fillPaint.color = body
        ovalRect.set(-r * 0.56f, -r * 0.30f, r * 0.06f, r * 0.30f)
        canvas.drawOval(ovalRect, fillPaint)
        canvas.drawCircle(r * 0.18f, 0f, r * 0.24f, fillPaint)

        fillPaint.color = accent
        fillPaint.alpha = 200
        ovalRect.set(-r * 0.36f, -r * 0.18f, -r * 0.04f, r * 0.18f)
        canvas.drawOval(ovalRect, fillPaint)
        fillPaint.alpha = 255

        fillPaint.color = 0xFF8C1D18.toInt()
        canvas.drawCircle(r * 0.36f, -r * 0.14f, r * 0.13f, fillPaint)
        canvas.drawCircle(r * 0.36f, r * 0.14f, r * 0.13f, fillPaint)
    }

    /**
     * Fading streak through up to 10 trail points. frac falls from 1 at i=0 to 1/segs, alpha
     * follows 115*frac², and width shrinks linearly from 0.45 scaledR. With 10 points the segment
     * alphas run 115, 93, 73 and so on down to 4; the 125 cap never applies.
     */
    private fun drawLaserStreak(canvas: Canvas, prey: PreyEntity, scaledR: Float) {
        val segs = minOf(prey.trailCount, 10)
        // With fewer than two points there is nothing to connect.
        if (segs < 2) return
        for (i in 0 until segs - 1) {
            val frac = 1f - i.toFloat() / segs
            trailPaint.color = prey.accentColor
            trailPaint.alpha = (115 * frac * frac).toInt().coerceIn(0, 125)
            trailPaint.strokeWidth = scaledR * 0.45f * frac
            canvas.drawLine(
                prey.trailX[i], prey.trailY[i],
                prey.trailX[i + 1], prey.trailY[i + 1],
                trailPaint
            )
        }
        trailPaint.alpha = 255
    }

    /**
     * Laser dot as four concentric discs, from a faint 1.85r halo to a solid 0.34r centre. The two
     * outer discs scale with flicker, held at 1.04 while moving and 0.86..1.02 while paused; the
     * inner two keep a fixed size.
     */
    private fun drawLaserDot(
        canvas: Canvas,
        r: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        val flicker = if (paused) 0.94f + sin(breath * 3f) * 0.08f else 1.04f
        fillPaint.color = pop
        fillPaint.alpha = 52
        canvas.drawCircle(0f, 0f, r * 1.85f * flicker, fillPaint)
        fillPaint.color = body
        fillPaint.alpha = 110
        canvas.drawCircle(0f, 0f, r * 1.25f * flicker, fillPaint)
        fillPaint.color = body
        fillPaint.alpha = 230
        canvas.drawCircle(0f, 0f, r * 0.72f, fillPaint)
        fillPaint.color = accent
        fillPaint.alpha = 255
        canvas.drawCircle(0f, 0f, r * 0.34f, fillPaint)
    }

    /**
     * Tail along up to 18 trail points. Alpha is 225*frac with a floor of 25. Width is 0.14
     * scaledR × frac, with frac floored at 0.22 so the tip stays visible. With 18 points the last
     * segment has frac 0.11, alpha 25 and width factor 0.22.
     */
    private fun drawHoleMouseTail(canvas: Canvas, prey: PreyEntity, scaledR: Float) {
        val segs = minOf(prey.trailCount, 18)
        if (segs < 2) return
        for (i in 0 until segs - 1) {
            val frac = 1f - i.toFloat() / segs
            trailPaint.color = prey.secondaryColor
            trailPaint.alpha = (225 * frac).toInt().coerceIn(25, 225)
            trailPaint.strokeWidth = scaledR * 0.14f * frac.coerceAtLeast(0.22f)
            canvas.drawLine(
                prey.trailX[i], prey.trailY[i],
                prey.trailX[i + 1], prey.trailY[i + 1],
                trailPaint
            )
        }
        trailPaint.alpha = 255
    }

    private fun drawHoleMouse(
        canvas: Canvas,
        r: Float,
        phase: Float,
        twitchPhase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        // Compact rat: shadow, feet, tail, body, ears, eyes, nose and whiskers.
        fillPaint.color = 0x2E000000
        // The shadow offset is 0.14r, so it scales with the body rather than with density.
        ovalRect.set(-r * 0.72f, -r * 0.44f + r * 0.14f, r * 0.88f, r * 0.62f + r * 0.14f)
        canvas.drawOval(ovalRect, fillPaint)

        // scurry is zero while paused, which leaves all four feet still.
        val scurry = if (paused) 0f else sin(phase * 4.6f) * r * 0.16f

        // Feet first so the body draws over them.
        fillPaint.color = pop
        // Feet move in diagonal pairs: front-upper and rear-lower shift by +scurry, front-lower
        // and rear-upper by -scurry.
        canvas.drawCircle(r * 0.22f + scurry, -r * 0.44f, r * 0.12f, fillPaint)
        canvas.drawCircle(r * 0.22f - scurry, r * 0.44f, r * 0.12f, fillPaint)
        canvas.drawCircle(-r * 0.34f - scurry, -r * 0.42f, r * 0.13f, fillPaint)
        canvas.drawCircle(-r * 0.34f + scurry, r * 0.42f, r * 0.13f, fillPaint)

        // The paused tail sways 0.14r with breath. While moving it swings 0.4r, and twitchPhase is
        // mixed in so the tail is not locked to the gait.
        val tailSway = if (paused) sin(breath * 1.4f) * r * 0.14f else sin(phase * 4.2f + twitchPhase * 0.3f) * r * 0.4f
        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.11f
        workPath.reset()
        workPath.moveTo(-r * 0.62f, 0f)
        workPath.quadTo(-r * 1.15f, tailSway, -r * 1.55f, -tailSway * 0.7f)
        canvas.drawPath(workPath, strokePaint)

        // Stubby body, swelling slightly while paused.
        val bodyBob = if (paused) 1f + sin(breath) * 0.03f else 1f
        // bodyBob widens the body across y by up to 3 percent while paused; the length along x
        // stays the same.
        workPath.reset()
        workPath.moveTo(r * 0.92f, 0f)
        workPath.cubicTo(r * 0.58f, -r * 0.48f * bodyBob, -r * 0.35f, -r * 0.56f * bodyBob, -r * 0.68f, 0f)
        workPath.cubicTo(-r * 0.35f, r * 0.56f * bodyBob, r * 0.58f, r * 0.48f * bodyBob, r * 0.92f, 0f)
        workPath.close()
        fillPaint.color = body
        canvas.drawPath(workPath, fillPaint)

        // Round ears with a colored inner part.
        fillPaint.color = body
        canvas.drawCircle(r * 0.24f, -r * 0.38f, r * 0.24f, fillPaint)
        canvas.drawCircle(r * 0.24f, r * 0.38f, r * 0.24f, fillPaint)
        fillPaint.color = pop
        canvas.drawCircle(r * 0.24f, -r * 0.38f, r * 0.14f, fillPaint)
        canvas.drawCircle(r * 0.24f, r * 0.38f, r * 0.14f, fillPaint)

        fillPaint.color = 0xFF131820.toInt()
        canvas.drawCircle(r * 0.54f, -r * 0.15f, r * 0.078f, fillPaint)
        canvas.drawCircle(r * 0.54f, r * 0.15f, r * 0.078f, fillPaint)
        // Both eye highlights use the same -0.02r offset from their pupils, so the lower one sits
        // at 0.13r rather than mirroring the upper.
        fillPaint.color = 0xFFF5FAFF.toInt()
        canvas.drawCircle(r * 0.56f, -r * 0.17f, r * 0.028f, fillPaint)
        canvas.drawCircle(r * 0.56f, r * 0.13f, r * 0.028f, fillPaint)

        // Nose and whiskers twitch only while paused. When moving, twitch is 0 and the nose stays
        // at 0.095r.
        val twitch = if (paused) sin(breath * 2.8f) else 0f
        fillPaint.color = pop
        canvas.drawCircle(r * 0.9f, 0f, r * (0.095f + twitch * 0.018f), fillPaint)

        // Whiskers: three lines per side.
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.045f
        val whiskerTwitch = twitch * r * 0.06f
        canvas.drawLine(r * 0.72f, -r * 0.10f, r * 1.12f, -r * 0.44f + whiskerTwitch, strokePaint)
        canvas.drawLine(r * 0.74f, -r * 0.06f, r * 1.18f, -r * 0.25f + whiskerTwitch * 0.6f, strokePaint)
        canvas.drawLine(r * 0.72f, -r * 0.02f, r * 1.10f, -r * 0.08f, strokePaint)
        canvas.drawLine(r * 0.72f, r * 0.10f, r * 1.12f, r * 0.44f - whiskerTwitch, strokePaint)
        canvas.drawLine(r * 0.74f, r * 0.06f, r * 1.18f, r * 0.25f - whiskerTwitch * 0.6f, strokePaint)
        canvas.drawLine(r * 0.72f, r * 0.02f, r * 1.10f, r * 0.08f, strokePaint)
    }

    /**
     * Cord from the anchor to the drawn tip. With two or more trail points it bends as a quadratic
     * curve whose control point is the middle stored sample (index 12 once 24 or more exist);
     * otherwise it is a straight line. The same path is stroked three times: an offset shadow, a
     * thick accent cord and a thin secondary stripe.
     */
    private fun drawTugStringCord(canvas: Canvas, prey: PreyEntity, scaledR: Float, d: Float) {
        val segs = minOf(prey.trailCount, 24)
        workPath.reset()
        workPath.moveTo(prey.anchorX, prey.anchorY)
        if (segs >= 2) {
            val mid = segs / 2
            workPath.quadTo(
                prey.trailX[mid], prey.trailY[mid],
                prey.x + prey.renderOffsetX, prey.y + prey.renderOffsetY
            )
        } else {
            workPath.lineTo(prey.x + prey.renderOffsetX, prey.y + prey.renderOffsetY)
        }
        // Shadow cord on the "floor" plane.
        canvas.save()
        // The shadow pass is shifted 3.5 dp down in screen space. Alpha 55 replaces the alpha of
        // the color assigned just before it.
        canvas.translate(0f, 3.5f * d)
        trailPaint.color = 0x26000000
        trailPaint.alpha = 55
        trailPaint.strokeWidth = scaledR * 0.26f
        canvas.drawPath(workPath, trailPaint)
        canvas.restore()

        // The stripe is 0.09 of scaledR against the cord's 0.24, so accent stays visible on both
        // sides of it.
        trailPaint.color = prey.accentColor
        trailPaint.alpha = 240
        trailPaint.strokeWidth = scaledR * 0.24f
        canvas.drawPath(workPath, trailPaint)
        trailPaint.color = prey.secondaryColor
        trailPaint.alpha = 185
        trailPaint.strokeWidth = scaledR * 0.09f
        canvas.drawPath(workPath, trailPaint)
        trailPaint.alpha = 255
    }

    /**
     * Three leaf-shaped blades fanned at -22, 0 and +22 degrees, all shifted by the same flutter
     * (±14 degrees moving, ±4 paused) and coloured pop, body and accent. A knot circle with a
     * small accent dot then marks where the cord attaches, at -0.22r.
     */
    private fun drawTugStringTip(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        val flutter = if (paused) sin(breath * 1.6f) * 4f else sin(phase * 4.8f) * 14f
        // Three fanned blades at the tip.
        for (side in -1..1) {
            canvas.save()
            canvas.rotate(side * 22f + flutter)
            workPath.reset()
            workPath.moveTo(-r * 0.25f, 0f)
            workPath.cubicTo(r * 0.15f, -r * 0.26f, r * 0.65f, -r * 0.22f, r * 0.95f, 0f)
            workPath.cubicTo(r * 0.65f, r * 0.22f, r * 0.15f, r * 0.26f, -r * 0.25f, 0f)
            workPath.close()
            fillPaint.color = when (side) {
                -1 -> pop
                0 -> body
                else -> accent
            }
            canvas.drawPath(workPath, fillPaint)
            canvas.restore()
        }
        fillPaint.color = pop
        canvas.drawCircle(-r * 0.22f, 0f, r * 0.20f, fillPaint)
        fillPaint.color = accent
        canvas.drawCircle(-r * 0.24f, -r * 0.04f, r * 0.08f, fillPaint)
    }

    /**
     * Songbird drawn back to front: legs, tail, body, belly, body outline, wing, then the head
     * with crest, beak and eye. While paused, breath lifts the back by up to 0.025r. The legs
     * shorten by 0.16r and the toes disappear when the bird is flying or has hopped higher than
     * 0.15r.
     */
    private fun drawSongbird(canvas: Canvas, prey: PreyEntity, r: Float, paused: Boolean) {
        val body = prey.accentColor
        val belly = prey.secondaryColor
        val wing = prey.tertiaryColor
        val breath = if (paused) sin(prey.pauseBreathPhase) * r * 0.025f else 0f
        val tucked = if (prey.isFlying || prey.hopHeight > r * 0.15f) r * 0.16f else 0f

        strokePaint.color = CatPalette.BEAK_AMBER
        strokePaint.strokeWidth = r * 0.065f
        val legY = r * 0.56f - tucked
        canvas.drawLine(-r * 0.06f, r * 0.28f, -r * 0.02f, legY, strokePaint)
        canvas.drawLine(r * 0.10f, r * 0.28f, r * 0.14f, legY, strokePaint)
        // tucked is either 0 or 0.16r, so this test simply checks that the legs are not tucked.
        if (tucked < r * 0.06f) {
            canvas.drawLine(-r * 0.10f, r * 0.56f, r * 0.08f, r * 0.56f, strokePaint)
            canvas.drawLine(r * 0.06f, r * 0.56f, r * 0.24f, r * 0.56f, strokePaint)
        }

        // The tail pivots at its root (-0.42r, 0.05r), so tailFlickAngle swings it about the rump
        // from a base tilt of -18 degrees.
        canvas.save()
        canvas.translate(-r * 0.42f, r * 0.05f)
        canvas.rotate(-18f + prey.tailFlickAngle)
        workPath.reset()
        workPath.moveTo(0f, -r * 0.06f)
        workPath.lineTo(-r * 0.72f, -r * 0.22f)
        workPath.lineTo(-r * 0.78f, r * 0.08f)
        workPath.lineTo(0f, r * 0.14f)
        workPath.close()
        fillPaint.color = body
        canvas.drawPath(workPath, fillPaint)
        strokePaint.color = wing
        strokePaint.strokeWidth = r * 0.05f
        canvas.drawPath(workPath, strokePaint)
        canvas.restore()

        workPath.reset()
        workPath.moveTo(-r * 0.52f, r * 0.05f)
        workPath.cubicTo(-r * 0.35f, -r * 0.40f - breath, r * 0.25f, -r * 0.42f - breath, r * 0.45f, -r * 0.12f)
        workPath.cubicTo(r * 0.50f, r * 0.24f, r * 0.05f, r * 0.42f, -r * 0.52f, r * 0.05f)
        workPath.close()
        fillPaint.color = body
        canvas.drawPath(workPath, fillPaint)

        fillPaint.color = belly
        ovalRect.set(-r * 0.12f, -r * 0.08f, r * 0.44f, r * 0.34f + breath * 0.5f)
        canvas.drawOval(ovalRect, fillPaint)

        strokePaint.color = 0xFF131820.toInt()
        strokePaint.strokeWidth = r * 0.055f
        // workPath still holds the body outline, because the belly used ovalRect. Stroking it now
        // draws the contour over the belly edge, so any path building placed between the body fill
        // and here would change what gets outlined.
        canvas.drawPath(workPath, strokePaint)

        // Flying: two wings whose control points move with sin(animPhase*6.5). The wing drawn
        // first, in tertiary colour, uses downLift, from -0.70r up to +0.42r. The one drawn over
        // it, in body colour, uses upLift, from -1.0r up to +0.44r.
        if (prey.isFlying) {
            val wingWave = sin(prey.animPhase * 6.5f)
            val upLift = -r * (0.28f + wingWave * 0.72f)
            val downLift = -r * (0.14f + wingWave * 0.56f)
            workPath.reset()
            workPath.moveTo(-r * 0.05f, -r * 0.15f)
            workPath.cubicTo(-r * 0.15f, downLift, -r * 0.72f, downLift * 0.85f, -r * 0.52f, -r * 0.04f)
            workPath.close()
            fillPaint.color = wing
            canvas.drawPath(workPath, fillPaint)
            workPath.reset()
            workPath.moveTo(r * 0.12f, -r * 0.12f)
            workPath.cubicTo(-r * 0.05f, upLift, -r * 0.82f, upLift * 0.9f, -r * 0.48f, r * 0.04f)
            workPath.close()
            fillPaint.color = body
            canvas.drawPath(workPath, fillPaint)
            strokePaint.color = belly
            strokePaint.strokeWidth = r * 0.07f
            canvas.drawLine(-r * 0.04f, upLift * 0.35f, -r * 0.48f, upLift * 0.35f, strokePaint)
        } else {
            workPath.reset()
            workPath.moveTo(r * 0.12f, -r * 0.14f)
            workPath.cubicTo(-r * 0.25f, -r * 0.30f, -r * 0.62f, r * 0.06f, -r * 0.48f, r * 0.18f)
            workPath.cubicTo(-r * 0.18f, r * 0.22f, r * 0.10f, r * 0.08f, r * 0.12f, -r * 0.14f)
            workPath.close()
            fillPaint.color = body
            canvas.drawPath(workPath, fillPaint)
            strokePaint.color = belly
            strokePaint.strokeWidth = r * 0.075f
            canvas.drawLine(-r * 0.04f, -r * 0.03f, -r * 0.38f, r * 0.08f, strokePaint)
            strokePaint.color = 0xFF131820.toInt()
            strokePaint.strokeWidth = r * 0.045f
            canvas.drawPath(workPath, strokePaint)
        }

        canvas.save()
        // At full peck, peckProgress moves the head 0.12r forward and 0.18r down and tips it 36
        // degrees, added to headAngleDeg.
        val headX = r * 0.34f + prey.peckProgress * r * 0.12f
        val headY = -r * 0.24f + prey.peckProgress * r * 0.18f
        val headAngle = prey.headAngleDeg + prey.peckProgress * 36f
        canvas.translate(headX, headY)
        canvas.rotate(headAngle)
        fillPaint.color = body
        canvas.drawCircle(0f, 0f, r * 0.28f, fillPaint)
        workPath.reset()
        workPath.moveTo(-r * 0.24f, -r * 0.06f)
        workPath.cubicTo(-r * 0.28f, -r * 0.34f, r * 0.08f, -r * 0.36f, r * 0.25f, -r * 0.06f)
        workPath.close()
        fillPaint.color = wing
        canvas.drawPath(workPath, fillPaint)
        fillPaint.color = belly
        ovalRect.set(-r * 0.12f, -r * 0.02f, r * 0.16f, r * 0.20f)
        canvas.drawOval(ovalRect, fillPaint)

        // beakOpen is scaled to degrees: at 1 the upper half turns 20 degrees up and the lower 18
        // degrees down, each rotating about its own base at the head edge.
        val beakOpen = prey.beakOpen * 20f
        fillPaint.color = CatPalette.BEAK_AMBER
        canvas.save()
        canvas.translate(r * 0.24f, -r * 0.02f)
        canvas.rotate(-beakOpen)
        workPath.reset()
        workPath.moveTo(0f, -r * 0.065f)
        workPath.lineTo(r * 0.28f, r * 0.01f)
        workPath.lineTo(0f, r * 0.02f)
        workPath.close()
        canvas.drawPath(workPath, fillPaint)
        canvas.restore()
        canvas.save()
        canvas.translate(r * 0.24f, r * 0.02f)
        canvas.rotate(beakOpen * 0.9f)
        workPath.reset()
        workPath.moveTo(0f, -r * 0.01f)
        workPath.lineTo(r * 0.24f, r * 0.01f)
        workPath.lineTo(0f, r * 0.075f)
        workPath.close()
        canvas.drawPath(workPath, fillPaint)
        canvas.restore()
        fillPaint.color = 0xFF131820.toInt()
        canvas.drawCircle(r * 0.08f, -r * 0.06f, r * 0.068f, fillPaint)
        fillPaint.color = 0xFFF5FAFF.toInt()
        canvas.drawCircle(r * 0.10f, -r * 0.08f, r * 0.024f, fillPaint)
        canvas.restore()
    }

    /**
     * Chipmunk drawn inside a posture rotation: tail, hind and front legs, body, belly, back
     * stripes and body outline, then the head in its own rotated frame. scurry moves the legs only
     * while the animal is neither paused nor hidden.
     */
    private fun drawChipmunk(canvas: Canvas, prey: PreyEntity, r: Float, paused: Boolean) {
        val fur = prey.accentColor
        val belly = prey.secondaryColor
        val stripe = prey.tertiaryColor
        val breath = if (paused) sin(prey.pauseBreathPhase) * r * 0.02f else 0f
        val scurry = if (!paused && prey.state != PreyState.HIDE) sin(prey.animPhase * 4.5f) else 0f

        canvas.save()
        // Translating, rotating and translating back turns the whole animal about (-0.14r, 0.14r).
        // sentinelPosture 1 tilts it 28 degrees with the head end raised; 0.5 gives 14.
        canvas.translate(-r * 0.14f, r * 0.14f)
        canvas.rotate(prey.sentinelPosture * -28f)
        canvas.translate(r * 0.14f, -r * 0.14f)

        canvas.save()
        // The tail root sits at (-0.45r, 0.06r), and its angle is -34 degrees plus tailFlickAngle.
        canvas.translate(-r * 0.45f, r * 0.06f)
        canvas.rotate(-34f + prey.tailFlickAngle)
        workPath.reset()
        workPath.moveTo(0f, 0f)
        workPath.cubicTo(-r * 0.35f, -r * 0.45f, -r * 0.85f, -r * 0.55f, -r * 0.95f, -r * 0.12f)
        workPath.cubicTo(-r * 0.80f, r * 0.24f, -r * 0.30f, r * 0.25f, 0f, r * 0.12f)
        workPath.close()
        fillPaint.color = fur
        canvas.drawPath(workPath, fillPaint)
        strokePaint.color = stripe
        strokePaint.strokeWidth = r * 0.10f
        canvas.drawLine(-r * 0.12f, -r * 0.04f, -r * 0.78f, -r * 0.20f, strokePaint)
        strokePaint.color = 0xFF131820.toInt()
        strokePaint.strokeWidth = r * 0.045f
        canvas.drawPath(workPath, strokePaint)
        canvas.restore()

        fillPaint.color = fur
        // The hind leg moves forward with scurry and the front leg backward, so they alternate. At
        // full sentinelPosture the front leg also rises 0.18r and moves back 0.06r.
        ovalRect.set(-r * 0.40f + scurry * r * 0.14f, r * 0.20f, -r * 0.02f + scurry * r * 0.14f, r * 0.42f)
        canvas.drawOval(ovalRect, fillPaint)
        val frontX = r * 0.24f - scurry * r * 0.16f - prey.sentinelPosture * r * 0.06f
        val frontY = r * 0.24f - prey.sentinelPosture * r * 0.18f
        ovalRect.set(frontX - r * 0.12f, frontY - r * 0.08f, frontX + r * 0.14f, frontY + r * 0.10f)
        canvas.drawOval(ovalRect, fillPaint)

        workPath.reset()
        workPath.moveTo(-r * 0.54f, r * 0.10f)
        workPath.cubicTo(-r * 0.45f, -r * 0.36f - breath, r * 0.15f, -r * 0.38f - breath, r * 0.42f, -r * 0.08f)
        workPath.cubicTo(r * 0.46f, r * 0.26f, -r * 0.05f, r * 0.36f, -r * 0.54f, r * 0.10f)
        workPath.close()
        fillPaint.color = fur
        canvas.drawPath(workPath, fillPaint)

        fillPaint.color = belly
        ovalRect.set(-r * 0.24f, r * 0.04f, r * 0.34f, r * 0.30f)
        canvas.drawOval(ovalRect, fillPaint)

        strokePaint.color = stripe
        strokePaint.strokeWidth = r * 0.08f
        canvas.drawLine(-r * 0.42f, -r * 0.12f, r * 0.22f, -r * 0.20f, strokePaint)
        strokePaint.color = 0xFFF5FAFF.toInt()
        strokePaint.strokeWidth = r * 0.06f
        canvas.drawLine(-r * 0.40f, -r * 0.05f, r * 0.24f, -r * 0.13f, strokePaint)
        strokePaint.color = stripe
        strokePaint.strokeWidth = r * 0.07f
        canvas.drawLine(-r * 0.36f, r * 0.02f, r * 0.24f, -r * 0.06f, strokePaint)
        strokePaint.color = 0xFF131820.toInt()
        strokePaint.strokeWidth = r * 0.05f
        // This stroke outlines the body path built above; the stripes used drawLine, so workPath
        // still holds the body.
        canvas.drawPath(workPath, strokePaint)

        canvas.save()
        // The head frame pivots at (0.36r, -0.18r) by headAngleDeg inside the posture rotation, so
        // the two angles add up.
        canvas.translate(r * 0.36f, -r * 0.18f)
        canvas.rotate(prey.headAngleDeg)
        fillPaint.color = fur
        canvas.drawCircle(-r * 0.08f, -r * 0.24f, r * 0.13f, fillPaint)
        fillPaint.color = belly
        canvas.drawCircle(-r * 0.08f, -r * 0.24f, r * 0.065f, fillPaint)
        fillPaint.color = fur
        ovalRect.set(-r * 0.24f, -r * 0.22f, r * 0.32f, r * 0.18f)
        canvas.drawOval(ovalRect, fillPaint)
        strokePaint.color = 0xFFF5FAFF.toInt()
        strokePaint.strokeWidth = r * 0.055f
        canvas.drawLine(-r * 0.12f, -r * 0.02f, r * 0.20f, 0f, strokePaint)
        strokePaint.color = stripe
        strokePaint.strokeWidth = r * 0.05f
        canvas.drawLine(-r * 0.12f, -r * 0.08f, r * 0.20f, -r * 0.07f, strokePaint)
        fillPaint.color = 0xFF131820.toInt()
        canvas.drawCircle(r * 0.08f, -r * 0.06f, r * 0.068f, fillPaint)
        fillPaint.color = 0xFFF5FAFF.toInt()
        canvas.drawCircle(r * 0.10f, -r * 0.08f, r * 0.024f, fillPaint)
        fillPaint.color = 0xFF131820.toInt()
        canvas.drawCircle(r * 0.30f, -r * 0.01f, r * 0.055f, fillPaint)
        strokePaint.color = 0xFF131820.toInt()
        strokePaint.strokeWidth = r * 0.032f
        canvas.drawLine(r * 0.24f, r * 0.02f, r * 0.44f, -r * 0.08f, strokePaint)
        canvas.drawLine(r * 0.24f, r * 0.05f, r * 0.46f, r * 0.07f, strokePaint)
        canvas.restore()

        // Closes the posture rotation opened at the top; each save here is paired with one
        // restore.
        canvas.restore()
    }

    /**
     * Firefly with a glowing abdomen centred at -0.55r. glow spans 0.32..1.0 while paused and
     * 0.4..1.0 while moving. It sets the alpha of two halos (54*glow and 118*glow) and slightly
     * enlarges the bright light spot.
     */
    private fun drawFirefly(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        val glow = if (paused) 0.66f + sin(breath) * 0.34f else 0.7f + sin(phase * 1.9f) * 0.30f
        fillPaint.color = accent
        fillPaint.alpha = (54 * glow).toInt().coerceIn(0, 255)
        canvas.drawCircle(-r * 0.55f, 0f, r * (1.22f + if (paused) sin(breath) * 0.08f else 0f), fillPaint)
        fillPaint.color = body
        fillPaint.alpha = (118 * glow).toInt().coerceIn(0, 255)
        canvas.drawCircle(-r * 0.55f, 0f, r * 0.78f, fillPaint)
        fillPaint.alpha = 255

        // Wing angle while moving is 28 - 9.8*sin, which gives 18.2..37.8 degrees; paused, it is
        // 13.5..18.5. The upper wing turns by -flutter and the lower by +flutter.
        val flutter = if (paused) 16f + sin(breath) * 2.5f else 28f - sin(phase * 6f) * 9.8f
        fillPaint.color = 0xFFD6F4FF.toInt()
        // The fill alpha stays set across both wings while the stroke at alpha 115 outlines them;
        // both alphas are reset afterwards.
        fillPaint.alpha = if (paused) 170 else 190
        strokePaint.color = accent
        strokePaint.alpha = 115
        strokePaint.strokeWidth = r * 0.05f
        canvas.save()
        canvas.rotate(-flutter)
        ovalRect.set(-r * 0.85f, -r * 0.62f, r * 0.14f, -r * 0.08f)
        canvas.drawOval(ovalRect, fillPaint)
        canvas.drawOval(ovalRect, strokePaint)
        canvas.restore()
        canvas.save()
        canvas.rotate(flutter)
        ovalRect.set(-r * 0.85f, r * 0.08f, r * 0.14f, r * 0.62f)
        canvas.drawOval(ovalRect, fillPaint)
        canvas.drawOval(ovalRect, strokePaint)
        canvas.restore()
        fillPaint.alpha = 255
        strokePaint.alpha = 255

        fillPaint.color = body
        ovalRect.set(-r * 0.96f, -r * 0.34f, -r * 0.04f, r * 0.34f)
        canvas.drawOval(ovalRect, fillPaint)
        fillPaint.color = pop
        fillPaint.alpha = 175
        ovalRect.set(-r * 0.82f, -r * 0.22f, -r * 0.24f, r * 0.22f)
        canvas.drawOval(ovalRect, fillPaint)
        fillPaint.alpha = 255
        fillPaint.color = 0xFFF5FAFF.toInt()
        canvas.drawCircle(-r * 0.56f, 0f, r * (0.17f + glow * 0.04f), fillPaint)

        fillPaint.color = 0xFF0A111F.toInt()
        canvas.drawCircle(r * 0.22f, 0f, r * 0.32f, fillPaint)
        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.09f
        canvas.drawCircle(r * 0.22f, 0f, r * 0.32f, strokePaint)
        fillPaint.color = accent
        canvas.drawCircle(r * 0.18f, 0f, r * 0.09f, fillPaint)

        // The antenna tips move in opposite directions by twitch, ±0.14r while moving and ±0.05r
        // while paused, and each ends in an accent dot.
        val twitch = if (paused) sin(breath * 1.4f) * r * 0.05f else sin(phase * 4.5f) * r * 0.14f
        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.08f
        canvas.drawLine(r * 0.45f, -r * 0.14f, r * 0.92f, -r * 0.42f + twitch, strokePaint)
        canvas.drawLine(r * 0.45f, r * 0.14f, r * 0.92f, r * 0.42f - twitch, strokePaint)
        fillPaint.color = accent
        canvas.drawCircle(r * 0.92f, -r * 0.42f + twitch, r * 0.06f, fillPaint)
        canvas.drawCircle(r * 0.92f, r * 0.42f - twitch, r * 0.06f, fillPaint)
    }

    /**
     * Moth whose wings are squashed along y by wingBeat; the body and antennae are drawn
     * unsquashed after the restore. While moving, wingBeat is 0.45 + 0.55|cos(phase*3.4)|, that is
     * 0.45..1, so the 0.35 floor never applies. While paused it is 0.72..0.96.
     */
    private fun drawMoth(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        val wingBeat = if (paused) 0.84f + sin(breath) * 0.12f else (0.45f + 0.55f * abs(cos(phase * 3.4f))).coerceIn(0.35f, 1f)
        canvas.save()
        canvas.scale(1f, wingBeat)
        // One pass per side, with side = ±1 mirroring every y coordinate.
        for (side in listOf(-1f, 1f)) {
            workPath.reset()
            workPath.moveTo(r * 0.20f, 0f)
            workPath.cubicTo(r * 0.55f, side * r * 1.15f, -r * 0.65f, side * r * 1.32f, -r * 0.85f, side * r * 0.45f)
            workPath.cubicTo(-r * 0.95f, side * r * 0.15f, -r * 0.45f, side * r * 0.08f, -r * 0.25f, 0f)
            workPath.close()
            fillPaint.color = body
            canvas.drawPath(workPath, fillPaint)

            // The inner panel goes into secondaryPath because workPath must still hold the outer
            // wing for the stroke below. Building the panel in workPath would outline the panel
            // instead.
            secondaryPath.reset()
            secondaryPath.moveTo(r * 0.06f, side * r * 0.12f)
            secondaryPath.cubicTo(r * 0.24f, side * r * 0.72f, -r * 0.42f, side * r * 0.86f, -r * 0.62f, side * r * 0.34f)
            secondaryPath.cubicTo(-r * 0.48f, side * r * 0.22f, -r * 0.14f, side * r * 0.14f, r * 0.06f, side * r * 0.12f)
            secondaryPath.close()
            fillPaint.color = accent
            fillPaint.alpha = 115
            canvas.drawPath(secondaryPath, fillPaint)
            fillPaint.alpha = 255

            strokePaint.color = pop
            strokePaint.strokeWidth = r * 0.08f
            canvas.drawPath(workPath, strokePaint)

            // An eyespot (accent with a light centre) plus a smaller pop dot near the wing base.
            fillPaint.color = accent
            canvas.drawCircle(-r * 0.30f, side * r * 0.66f, r * 0.18f, fillPaint)
            fillPaint.color = 0xFFF5FAFF.toInt()
            canvas.drawCircle(-r * 0.30f, side * r * 0.66f, r * 0.075f, fillPaint)

            fillPaint.color = pop
            canvas.drawCircle(r * 0.08f, side * r * 0.72f, r * 0.09f, fillPaint)
        }
        canvas.restore()

        fillPaint.color = pop
        ovalRect.set(-r * 0.58f, -r * 0.20f, r * 0.55f, r * 0.20f)
        canvas.drawOval(ovalRect, fillPaint)
        fillPaint.color = accent
        ovalRect.set(-r * 0.36f, -r * 0.07f, r * 0.32f, r * 0.07f)
        canvas.drawOval(ovalRect, fillPaint)

        // Antennae sweep ±0.05r while moving and ±0.04r while paused. The short branches start
        // partway up each feeler and follow 0.6 of the sweep at their base.
        val antennaSweep = if (paused) sin(breath * 2.2f) * r * 0.04f else sin(phase * 3.8f) * r * 0.05f
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.08f
        canvas.drawLine(r * 0.48f, -r * 0.09f, r * 0.94f, -r * 0.36f + antennaSweep, strokePaint)
        canvas.drawLine(r * 0.48f, r * 0.09f, r * 0.94f, r * 0.36f - antennaSweep, strokePaint)
        strokePaint.strokeWidth = r * 0.05f
        canvas.drawLine(r * 0.76f, -r * 0.25f + antennaSweep * 0.6f, r * 0.88f, -r * 0.44f + antennaSweep, strokePaint)
        canvas.drawLine(r * 0.76f, r * 0.25f - antennaSweep * 0.6f, r * 0.88f, r * 0.44f - antennaSweep, strokePaint)
    }

    private fun drawBeetle(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        // Tiny legs
        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.10f
        for (leg in -1..1) {
            val lx = r * leg * 0.28f
            // Each leg pair has a 1.5 rad phase offset by index, and the upper and lower legs
            // wiggle in opposite directions.
            val wiggle = if (paused) 0f else sin(phase * 5f + leg * 1.5f) * r * 0.15f
            canvas.drawLine(lx, -r * 0.42f, lx + wiggle, -r * 0.85f, strokePaint)
            canvas.drawLine(lx, r * 0.42f, lx - wiggle, r * 0.85f, strokePaint)
        }
        // Iridescent oval body (layered color shifts)
        val sheen = if (paused) 0.55f + sin(breath) * 0.45f else 0.75f
        // breathe scales only the shell heights, by up to 2.5 percent.
        val breathe = if (paused) 1f + sin(breath) * 0.025f else 1f
        fillPaint.color = body
        fillPaint.alpha = (46 + 26 * sheen).toInt().coerceIn(0, 255)
        canvas.drawCircle(0f, 0f, r * 0.95f, fillPaint)
        fillPaint.alpha = 255
        fillPaint.color = body
        ovalRect.set(-r * 0.72f, -r * 0.50f * breathe, r * 0.65f, r * 0.50f * breathe)
        canvas.drawOval(ovalRect, fillPaint)
        fillPaint.color = accent
        fillPaint.alpha = (115 + 85 * sheen).toInt().coerceIn(0, 255)
        ovalRect.set(-r * 0.56f, -r * 0.38f * breathe, r * 0.28f, r * 0.38f * breathe)
        canvas.drawOval(ovalRect, fillPaint)
        fillPaint.alpha = 255
        fillPaint.color = body
        ovalRect.set(-r * 0.48f, -r * 0.27f * breathe, r * 0.22f, r * 0.27f * breathe)
        canvas.drawOval(ovalRect, fillPaint)

        // Wing split seam (darker line down the middle).
        ovalRect.set(-r * 0.72f, -r * 0.50f * breathe, r * 0.65f, r * 0.50f * breathe)
        // ovalRect was set back to the outer shell just above, because the inner ovals overwrote
        // it. The arc from -55 to +55 degrees traces the front edge of the shell.
        strokePaint.color = 0xFF0A111F.toInt()
        strokePaint.strokeWidth = r * 0.09f
        canvas.drawLine(-r * 0.70f, 0f, r * 0.25f, 0f, strokePaint)
        canvas.drawArc(ovalRect, -55f, 110f, false, strokePaint)

        // Shell highlight
        fillPaint.color = 0xFFF5FAFF.toInt()
        // Highlight alpha is 155 + 75*sheen, which comes to 211 while moving.
        fillPaint.alpha = (155f + 75f * sheen).toInt().coerceIn(0, 255)
        ovalRect.set(-r * 0.36f, -r * 0.34f, r * 0.18f, -r * 0.12f)
        canvas.drawOval(ovalRect, fillPaint)
        fillPaint.alpha = 255
        // Head
        fillPaint.color = pop
        canvas.drawCircle(r * 0.62f, 0f, r * 0.24f, fillPaint)
        fillPaint.color = 0xFFF5FAFF.toInt()
        // Tiny compound eyes
        canvas.drawCircle(r * 0.68f, -r * 0.11f, r * 0.05f, fillPaint)
        canvas.drawCircle(r * 0.68f, r * 0.11f, r * 0.05f, fillPaint)
        // Antenna
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.09f
        val antennaWave = if (paused) sin(breath * 1.5f) * r * 0.04f else sin(phase * 4f) * r * 0.08f
        canvas.drawLine(r * 0.78f, -r * 0.12f, r * 1.05f, -r * 0.22f + antennaWave, strokePaint)
        canvas.drawLine(r * 0.78f, r * 0.12f, r * 1.05f, r * 0.22f - antennaWave, strokePaint)
    }

    /**
     * Koi: a halo while leaping, side fins, a two-layer tail fan, body, spots, stripe, outline,
     * barbels and eyes. tailWag drives the tail. diveWag has the same frequency but lags 0.8 rad
     * while moving (0.6 paused) and bends the rear body and spots, so a wave runs from body to
     * tail.
     */
    private fun drawKoi(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int,
        leaping: Boolean
    ) {
        val tailWag = if (paused) sin(breath * 1.3f) * r * 0.08f else sin(phase * 2.8f) * r * 0.26f
        val diveWag = if (paused) sin(breath * 1.3f - 0.6f) * r * 0.045f else sin(phase * 2.8f - 0.8f) * r * 0.14f
        // fin moves the side fins ±0.04r while moving but ±0.06r while paused.
        val fin = if (paused) sin(breath * 1.6f) * r * 0.06f else sin(phase * 2.8f) * r * 0.04f

        // Leap splash glow
        if (leaping) {
            fillPaint.color = accent
            fillPaint.alpha = 85
            canvas.drawCircle(0f, 0f, r * 1.35f, fillPaint)
            fillPaint.alpha = 255
        }

        // Side fins
        fillPaint.color = pop
        // The fin alpha of 180 is set once for both fins; the accent dots that follow replace it
        // with 165.
        fillPaint.alpha = 180
        workPath.reset()
        workPath.moveTo(r * 0.22f, -r * 0.28f)
        workPath.quadTo(r * 0.05f, -r * 0.85f - fin, -r * 0.36f, -r * 0.68f - fin)
        workPath.quadTo(-r * 0.10f, -r * 0.35f, r * 0.05f, -r * 0.24f)
        workPath.close()
        canvas.drawPath(workPath, fillPaint)
        workPath.reset()
        workPath.moveTo(r * 0.22f, r * 0.28f)
        workPath.quadTo(r * 0.05f, r * 0.85f + fin, -r * 0.36f, r * 0.68f + fin)
        workPath.quadTo(-r * 0.10f, r * 0.35f, r * 0.05f, r * 0.24f)
        workPath.close()
        canvas.drawPath(workPath, fillPaint)
        fillPaint.color = accent
        fillPaint.alpha = 165
        canvas.drawCircle(-r * 0.26f, -r * 0.62f - fin * 0.8f, r * 0.11f, fillPaint)
        canvas.drawCircle(-r * 0.26f, r * 0.62f + fin * 0.8f, r * 0.11f, fillPaint)

        // Tail fan
        fillPaint.color = pop
        fillPaint.alpha = 185
        // The tail fan has two layers, the inner one smaller and drawn over the outer. Both are
        // anchored at the rear body point, raised or lowered by 0.6 diveWag.
        workPath.reset()
        workPath.moveTo(-r * 0.72f, diveWag * 0.6f)
        workPath.quadTo(-r * 1.15f, -r * 0.45f + tailWag, -r * 1.36f, -r * 0.56f + tailWag)
        workPath.quadTo(-r * 1.08f, tailWag * 0.8f, -r * 1.36f, r * 0.56f + tailWag)
        workPath.quadTo(-r * 1.15f, r * 0.45f + tailWag, -r * 0.72f, diveWag * 0.6f)
        workPath.close()
        canvas.drawPath(workPath, fillPaint)
        fillPaint.color = accent
        fillPaint.alpha = 145
        workPath.reset()
        workPath.moveTo(-r * 0.76f, diveWag * 0.6f)
        workPath.quadTo(-r * 1.06f, -r * 0.24f + tailWag * 0.85f, -r * 1.24f, -r * 0.30f + tailWag * 0.9f)
        workPath.quadTo(-r * 1.02f, tailWag * 0.8f, -r * 1.24f, r * 0.30f + tailWag * 0.9f)
        workPath.quadTo(-r * 1.06f, r * 0.24f + tailWag * 0.85f, -r * 0.76f, diveWag * 0.6f)
        workPath.close()
        canvas.drawPath(workPath, fillPaint)
        fillPaint.alpha = 255

        // Body
        workPath.reset()
        workPath.moveTo(r * 0.92f, 0f)
        workPath.cubicTo(r * 0.62f, -r * 0.44f, -r * 0.18f, -r * 0.36f + diveWag, -r * 0.78f, diveWag * 0.65f)
        workPath.cubicTo(-r * 0.18f, r * 0.36f + diveWag, r * 0.62f, r * 0.44f, r * 0.92f, 0f)
        workPath.close()
        fillPaint.color = body
        canvas.drawPath(workPath, fillPaint)
        // Body spots
        fillPaint.color = pop
        canvas.drawCircle(r * 0.2f, -r * 0.08f, r * 0.2f, fillPaint)
        canvas.drawCircle(-r * 0.30f, diveWag * 0.45f, r * 0.14f, fillPaint)
        fillPaint.color = accent
        canvas.drawCircle(r * 0.42f, r * 0.06f, r * 0.15f, fillPaint)
        canvas.drawCircle(-r * 0.06f, r * 0.10f + diveWag * 0.25f, r * 0.13f, fillPaint)

        // Dorsal scale stripes
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.07f
        canvas.drawLine(r * 0.18f, 0f, -r * 0.44f, diveWag * 0.4f, strokePaint)
        strokePaint.color = 0xFFF5FAFF.toInt()
        strokePaint.strokeWidth = r * 0.06f
        // The outline stroke uses workPath, which still holds the body; the spots and stripe used
        // only circles and a line.
        canvas.drawPath(workPath, strokePaint)

        // Barbels and eyes
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.05f
        canvas.drawLine(r * 0.84f, -r * 0.08f, r * 1.02f, -r * 0.22f, strokePaint)
        canvas.drawLine(r * 0.84f, r * 0.08f, r * 1.02f, r * 0.22f, strokePaint)
        fillPaint.color = 0xFF0A111F.toInt()
        canvas.drawCircle(r * 0.62f, -r * 0.15f, r * 0.07f, fillPaint)
        canvas.drawCircle(r * 0.62f, r * 0.15f, r * 0.07f, fillPaint)
    }

    /**
     * Minnow: pectoral dots, a forked tail, a lens-shaped body made of two quadratic curves, a
     * lateral line in pop with an accent line above it, and eyes. wag is ±0.28r while moving and
     * ±0.08r while paused. The tail tips move by the full wag, the notch by half and the body's
     * rear point by a quarter.
     */
    private fun drawMinnow(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        val wag = if (paused) sin(breath * 1.8f) * r * 0.08f else sin(phase * 5.2f) * r * 0.28f

        fillPaint.color = accent
        fillPaint.alpha = 160
        canvas.drawCircle(r * 0.08f, -r * 0.34f, r * 0.14f, fillPaint)
        canvas.drawCircle(r * 0.08f, r * 0.34f, r * 0.14f, fillPaint)
        fillPaint.alpha = 255

        fillPaint.color = pop
        workPath.reset()
        workPath.moveTo(-r * 0.68f, 0f)
        workPath.lineTo(-r * 1.24f, -r * 0.42f + wag)
        workPath.lineTo(-r * 1.02f, wag * 0.5f)
        workPath.lineTo(-r * 1.24f, r * 0.42f + wag)
        workPath.close()
        canvas.drawPath(workPath, fillPaint)
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.06f
        canvas.drawLine(-r * 0.92f, -r * 0.18f + wag * 0.45f, -r * 1.24f, -r * 0.42f + wag, strokePaint)
        canvas.drawLine(-r * 0.92f, r * 0.18f + wag * 0.45f, -r * 1.24f, r * 0.42f + wag, strokePaint)

        workPath.reset()
        workPath.moveTo(r * 0.95f, 0f)
        workPath.quadTo(r * 0.25f, -r * 0.36f, -r * 0.72f, wag * 0.25f)
        workPath.quadTo(r * 0.25f, r * 0.36f, r * 0.95f, 0f)
        workPath.close()
        fillPaint.color = body
        canvas.drawPath(workPath, fillPaint)

        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.08f
        canvas.drawLine(-r * 0.45f, 0f, r * 0.65f, 0f, strokePaint)
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.055f
        canvas.drawLine(-r * 0.32f, -r * 0.11f, r * 0.46f, -r * 0.09f, strokePaint)

        fillPaint.color = 0xFF0A111F.toInt()
        canvas.drawCircle(r * 0.62f, -r * 0.10f, r * 0.07f, fillPaint)
        canvas.drawCircle(r * 0.62f, r * 0.10f, r * 0.07f, fillPaint)
    }

    /**
     * Mouse drawn tail first, so the body covers the tail's root, then an outlined body, outlined
     * ears, eyes, a nose and two whiskers per side. Unlike drawHoleMouse it has no shadow or feet.
     */
    private fun drawMouse(
        canvas: Canvas,
        r: Float,
        phase: Float,
        twitchPhase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.11f
        workPath.reset()
        workPath.moveTo(-r * 0.65f, 0f)
        // The paused tail lies mostly still, with only its tip curling ±0.16r. While moving, the
        // two control points swing opposite ways, giving an S-shaped wave.
        if (paused) {
            val curl = sin(breath * 1.2f) * r * 0.16f
            workPath.cubicTo(-r * 1.05f, r * 0.05f, -r * 1.35f, -r * 0.06f, -r * 1.70f, curl)
        } else {
            val tail = sin(phase * 3.5f + twitchPhase * 0.4f) * r * 0.45f
            workPath.cubicTo(-r * 1.05f, tail, -r * 1.35f, -tail * 0.9f, -r * 1.72f, tail * 0.65f)
        }
        canvas.drawPath(workPath, strokePaint)

        // Body swells slightly across its width while paused.
        val breathe = if (paused) 1f + sin(breath) * 0.03f else 1f
        workPath.reset()
        workPath.moveTo(r * 0.88f, 0f)
        workPath.cubicTo(r * 0.55f, -r * 0.48f * breathe, -r * 0.35f, -r * 0.56f * breathe, -r * 0.68f, 0f)
        workPath.cubicTo(-r * 0.35f, r * 0.56f * breathe, r * 0.55f, r * 0.48f * breathe, r * 0.88f, 0f)
        workPath.close()
        fillPaint.color = body
        canvas.drawPath(workPath, fillPaint)
        strokePaint.color = 0xFFF5FAFF.toInt()
        strokePaint.strokeWidth = r * 0.06f
        canvas.drawPath(workPath, strokePaint)

        fillPaint.color = body
        canvas.drawCircle(r * 0.25f, -r * 0.40f, r * 0.25f, fillPaint)
        canvas.drawCircle(r * 0.25f, r * 0.40f, r * 0.25f, fillPaint)
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.055f
        canvas.drawCircle(r * 0.25f, -r * 0.40f, r * 0.25f, strokePaint)
        canvas.drawCircle(r * 0.25f, r * 0.40f, r * 0.25f, strokePaint)
        fillPaint.color = pop
        canvas.drawCircle(r * 0.25f, -r * 0.40f, r * 0.13f, fillPaint)
        canvas.drawCircle(r * 0.25f, r * 0.40f, r * 0.13f, fillPaint)

        fillPaint.color = 0xFF0A111F.toInt()
        canvas.drawCircle(r * 0.52f, -r * 0.14f, r * 0.075f, fillPaint)
        canvas.drawCircle(r * 0.52f, r * 0.14f, r * 0.075f, fillPaint)
        fillPaint.color = 0xFFF5FAFF.toInt()
        canvas.drawCircle(r * 0.54f, -r * 0.16f, r * 0.028f, fillPaint)
        canvas.drawCircle(r * 0.54f, r * 0.12f, r * 0.028f, fillPaint)

        // Nose and whiskers.
        val nose = if (paused) sin(breath * 2.6f) else 0f
        fillPaint.color = accent
        canvas.drawCircle(r * 0.86f, 0f, r * (0.095f + nose * 0.018f), fillPaint)
        val wob = nose * r * 0.05f
        strokePaint.color = 0xFFF5FAFF.toInt()
        strokePaint.strokeWidth = r * 0.05f
        canvas.drawLine(r * 0.72f, -r * 0.12f, r * 1.02f, -r * 0.45f + wob, strokePaint)
        canvas.drawLine(r * 0.72f, -r * 0.06f, r * 1.08f, -r * 0.26f + wob * 0.6f, strokePaint)
        canvas.drawLine(r * 0.72f, r * 0.12f, r * 1.02f, r * 0.45f - wob, strokePaint)
        canvas.drawLine(r * 0.72f, r * 0.06f, r * 1.08f, r * 0.26f - wob * 0.6f, strokePaint)
    }

    /**
     * Yarn strand through up to 18 trail points: one thick accent polyline, then thin segments on
     * top, alternating secondary and tertiary colours per segment.
     */
    private fun drawYarnTrail(canvas: Canvas, prey: PreyEntity, scaleUnit: Float) {
        val segs = minOf(prey.trailCount, 18)
        if (segs < 2) return
        workPath.reset()
        workPath.moveTo(prey.trailX[0], prey.trailY[0])
        for (i in 1 until segs) workPath.lineTo(prey.trailX[i], prey.trailY[i])

        trailPaint.color = prey.accentColor
        trailPaint.alpha = 215
        trailPaint.strokeWidth = scaleUnit * 0.30f
        canvas.drawPath(workPath, trailPaint)

        trailPaint.strokeWidth = scaleUnit * 0.11f
        for (i in 0 until segs - 1) {
            trailPaint.color = if (i % 2 == 0) prey.secondaryColor else prey.tertiaryColor
            trailPaint.alpha = 190
            canvas.drawLine(
                prey.trailX[i], prey.trailY[i],
                prey.trailX[i + 1], prey.trailY[i + 1],
                trailPaint
            )
        }
        trailPaint.alpha = 255
    }

    /**
     * Ball of yarn with a loose end trailing to -1.85r. The end is drawn first, stroked thick in
     * body colour and then thin in accent, so the ball covers its root. It waves ±0.5r while
     * moving and ±0.14r while paused.
     */
    private fun drawYarnHead(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        val unwindMain = if (paused) sin(breath * 1.1f) * r * 0.14f else sin(phase * 4.2f) * r * 0.50f
        workPath.reset()
        workPath.moveTo(-r * 0.35f, 0f)
        workPath.cubicTo(-r * 0.90f, unwindMain, -r * 1.35f, -unwindMain, -r * 1.85f, unwindMain * 0.7f)

        strokePaint.color = body
        strokePaint.strokeWidth = r * 0.21f
        canvas.drawPath(workPath, strokePaint)
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.08f
        canvas.drawPath(workPath, strokePaint)

        val ballR = r * (0.62f + if (paused) sin(breath) * 0.018f else 0f)
        fillPaint.color = body
        canvas.drawCircle(0f, 0f, ballR, fillPaint)

        // Wrap marks are partial arcs at radii 0.48r, 0.38r and 0.44r plus one diagonal strand,
        // followed by a highlight dot.
        strokePaint.color = pop
        strokePaint.strokeWidth = r * 0.10f
        ovalRect.set(-r * 0.48f, -r * 0.48f, r * 0.48f, r * 0.48f)
        canvas.drawArc(ovalRect, 20f, 130f, false, strokePaint)
        ovalRect.set(-r * 0.38f, -r * 0.38f, r * 0.38f, r * 0.38f)
        canvas.drawArc(ovalRect, 175f, 120f, false, strokePaint)

        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.095f
        ovalRect.set(-r * 0.44f, -r * 0.44f, r * 0.44f, r * 0.44f)
        canvas.drawArc(ovalRect, -50f, 115f, false, strokePaint)
        canvas.drawLine(-r * 0.42f, -r * 0.22f, r * 0.44f, r * 0.20f, strokePaint)

        fillPaint.color = 0xFFF5FAFF.toInt()
        fillPaint.alpha = 190
        canvas.drawCircle(r * 0.16f, -r * 0.18f, r * 0.10f, fillPaint)
        fillPaint.alpha = 255
    }

    /**
     * Feather wand: a stick from -1.65r to -0.35r with an accent band, three feathers fanned about
     * the tip, and a bead at the joint. flutter is added to the first feather's -26 degrees and
     * taken from the third's +26, so the outer pair opens and closes together while the middle one
     * stays straight.
     */
    private fun drawFeatherWand(
        canvas: Canvas,
        r: Float,
        phase: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int
    ) {
        val flutter = if (paused) sin(breath * 1.6f) * 2.5f else sin(phase * 5.2f) * 9f

        strokePaint.color = 0xFFD6F4FF.toInt()
        strokePaint.strokeWidth = r * 0.11f
        canvas.drawLine(-r * 1.65f, 0f, -r * 0.35f, 0f, strokePaint)
        strokePaint.color = accent
        strokePaint.strokeWidth = r * 0.06f
        canvas.drawLine(-r * 1.15f, 0f, -r * 0.65f, 0f, strokePaint)

        for (i in 0..2) {
            val spread = when (i) {
                0 -> -26f + flutter
                1 -> 0f
                else -> 26f - flutter
            }
            val color = when (i) {
                0 -> pop
                1 -> body
                else -> accent
            }
            val tint = when (i) {
                0 -> accent
                1 -> 0xFFF5FAFF.toInt()
                else -> pop
            }
            canvas.save()
            canvas.rotate(spread)
            workPath.reset()
            workPath.moveTo(-r * 0.35f, 0f)
            workPath.cubicTo(r * 0.05f, -r * 0.34f, r * 0.72f, -r * 0.26f, r * 1.05f, 0f)
            workPath.cubicTo(r * 0.72f, r * 0.26f, r * 0.05f, r * 0.34f, -r * 0.35f, 0f)
            workPath.close()
            fillPaint.color = color
            canvas.drawPath(workPath, fillPaint)
            fillPaint.color = tint
            fillPaint.alpha = 205
            ovalRect.set(r * 0.44f, -r * 0.14f, r * 0.94f, r * 0.14f)
            canvas.drawOval(ovalRect, fillPaint)
            fillPaint.alpha = 255

            strokePaint.color = 0xFF0A111F.toInt()
            strokePaint.strokeWidth = r * 0.06f
            canvas.drawLine(-r * 0.30f, 0f, r * 0.92f, 0f, strokePaint)
            canvas.restore()
        }

        fillPaint.color = 0xFFFFEA00.toInt()
        canvas.drawCircle(-r * 0.32f, 0f, r * 0.18f, fillPaint)
        fillPaint.color = 0xFFF5FAFF.toInt()
        canvas.drawCircle(-r * 0.35f, -r * 0.05f, r * 0.06f, fillPaint)
    }

    /**
     * Comet tail through the trail points, capped at 14 segments for a mini spark and 24
     * otherwise. Colours cycle accent, secondary and tertiary by i % 3. Alpha is 215*frac², and
     * width is 0.42 or 0.74 of scaleUnit times frac; with 24 points, segment 12 has frac 0.5,
     * alpha 53 and half width.
     */
    private fun drawCometRibbon(canvas: Canvas, prey: PreyEntity, scaleUnit: Float, isMini: Boolean) {
        val points = prey.trailCount
        // The point count is checked before the cap is applied; with fewer than two points nothing
        // is drawn.
        if (points < 2) return
        val segs = minOf(points, if (isMini) 14 else 24)
        for (i in 0 until segs - 1) {
            val frac = 1f - i.toFloat() / segs
            trailPaint.color = when (i % 3) {
                0 -> prey.accentColor
                1 -> prey.secondaryColor
                else -> prey.tertiaryColor
            }
            trailPaint.alpha = (215 * frac * frac).toInt().coerceIn(0, 225)
            trailPaint.strokeWidth = scaleUnit * (if (isMini) 0.42f else 0.74f) * frac
            canvas.drawLine(
                prey.trailX[i],
                prey.trailY[i],
                prey.trailX[i + 1],
                prey.trailY[i + 1],
                trailPaint
            )
        }
        trailPaint.alpha = 255
    }

    /**
     * Glowing orb with three halos (1.56r, 1.24r and 0.82r, each times pulse) and a light core.
     * While moving, pulse is 0.67..1.03 at 14 rad/s of t; while paused it is 0.64..1.04. Full
     * spark moths add two pairs of triangular wings, and mini sparks add a cross instead.
     */
    private fun drawSparkOrb(
        canvas: Canvas,
        r: Float,
        t: Float,
        breath: Float,
        paused: Boolean,
        body: Int,
        pop: Int,
        accent: Int,
        isMini: Boolean
    ) {
        val pulse = if (paused) 0.84f + sin(breath) * 0.20f else 0.85f + sin(t * 14f) * 0.18f
        fillPaint.color = accent
        // The paused halo alpha follows breath between 52 and 88; while moving it is fixed at 60.
        fillPaint.alpha = if (paused) ((sin(breath) * 0.5f + 0.5f) * 36f + 52f).toInt() else 60
        canvas.drawCircle(0f, 0f, r * 1.56f * pulse, fillPaint)
        fillPaint.color = body
        fillPaint.alpha = 88
        canvas.drawCircle(0f, 0f, r * 1.24f * pulse, fillPaint)
        fillPaint.color = pop
        fillPaint.alpha = 158
        canvas.drawCircle(0f, 0f, r * 0.82f * pulse, fillPaint)
        fillPaint.alpha = 255

        if (!isMini) {
            // wingFlap is 1.15r × (0.30..1.0), that is 0.345r..1.15r at 24 rad/s, while moving,
            // and 0.78r..1.10r while paused. The inner accent triangles use fractions of the same
            // value.
            val wingFlap = if (paused) r * (0.94f + sin(breath) * 0.16f) else r * (1.15f * (0.65f + sin(t * 24f) * 0.35f))
            fillPaint.color = body
            fillPaint.alpha = 215
            workPath.reset()
            workPath.moveTo(0f, 0f)
            workPath.lineTo(-r * 0.45f, -wingFlap)
            workPath.lineTo(r * 0.35f, -wingFlap * 0.45f)
            workPath.close()
            canvas.drawPath(workPath, fillPaint)

            workPath.reset()
            workPath.moveTo(0f, 0f)
            workPath.lineTo(-r * 0.45f, wingFlap)
            workPath.lineTo(r * 0.35f, wingFlap * 0.45f)
            workPath.close()
            canvas.drawPath(workPath, fillPaint)

            fillPaint.color = accent
            fillPaint.alpha = 215
            workPath.reset()
            workPath.moveTo(0f, 0f)
            workPath.lineTo(-r * 0.26f, -wingFlap * 0.68f)
            workPath.lineTo(r * 0.22f, -wingFlap * 0.30f)
            workPath.close()
            canvas.drawPath(workPath, fillPaint)

            workPath.reset()
            workPath.moveTo(0f, 0f)
            workPath.lineTo(-r * 0.26f, wingFlap * 0.68f)
            workPath.lineTo(r * 0.22f, wingFlap * 0.30f)
            workPath.close()
            canvas.drawPath(workPath, fillPaint)
            fillPaint.alpha = 255
        } else {
            // The cross arm half-length is 0.92r + 0.15r*pulse, about 1.02r..1.07r while moving.
            val miniR = r * (0.92f + pulse * 0.15f)
            strokePaint.color = accent
            strokePaint.alpha = 210
            strokePaint.strokeWidth = r * 0.14f
            canvas.drawLine(-miniR, 0f, miniR, 0f, strokePaint)
            canvas.drawLine(0f, -miniR, 0f, miniR, strokePaint)
            strokePaint.alpha = 255
        }

        fillPaint.color = 0xFFF5FAFF.toInt()
        canvas.drawCircle(0f, 0f, r * 0.42f, fillPaint)
    }

    /**
     * Draws every cover spot for the current mode in a frame translated to the spot and rotated by
     * its angle plus a shake. Modes without a branch draw nothing, though each frame is still
     * saved and restored.
     */
    private fun drawCoverSpots(
        canvas: Canvas,
        spots: List<CoverSpot>,
        mode: PlayMode,
        daylight: Boolean,
        d: Float,
        t: Float
    ) {
        for (i in spots.indices) {
            val spot = spots[i]
            // Rustling spots (energy above 0.01) shake fast, at 38 rad/s, by up to 11 degrees ×
            // energy, so energy 0.5 gives ±5.5 degrees. Idle spots sway ±1.6 degrees slowly.
            // Adding spot.id to the phase keeps neighbouring spots out of step.
            val shake = if (spot.rustleEnergy > 0.01f) sin(t * 38f + spot.id) * 11f * spot.rustleEnergy else sin(t * 1.4f + spot.id) * 1.6f
            canvas.save()
            canvas.translate(spot.x, spot.y)
            canvas.rotate(spot.angleDeg + shake)
            val r = spot.radius

            when (mode) {
                PlayMode.BACKYARD_FEEDER -> drawSunlitFoliageCover(canvas, r, d, spot.variant, daylight)
                PlayMode.WHISPERING_MEADOW -> drawLeafCover(canvas, r, d, spot.variant)
                PlayMode.KOI_POND -> drawLilyPadCover(canvas, r, d, spot.variant)
                PlayMode.PEEK_A_BOO_BOX -> {
                    // Peek-a-boo spots with variant 0 are box flaps; every other variant is a rug
                    // corner.
                    if (spot.variant == 0) drawCardboardFlapCover(canvas, r, d)
                    else drawRugCornerCover(canvas, r, d)
                }
                PlayMode.SPARK_MOTH -> drawCosmosMistCover(canvas, r, d, spot.rustleEnergy)
                else -> Unit
            }
            canvas.restore()
        }
    }

    /**
     * Two overlapping leaves: a back leaf at 0.92 scale and a front leaf at 0.76, turned 24
     * degrees one way for variant 0 and the other way otherwise. Daylight picks the sunlit palette
     * and night the meadow leaf palette, with the first pass taking the SUNLIT_FOLIAGE_DARK or
     * MEADOW_LEAF_FILL entry.
     */
    private fun drawSunlitFoliageCover(canvas: Canvas, r: Float, d: Float, variant: Int, daylight: Boolean) {
        for (pass in 0..1) {
            canvas.save()
            if (pass == 1) canvas.rotate(if (variant == 0) 24f else -24f)
            val sc = if (pass == 0) 0.92f else 0.76f
            canvas.scale(sc, sc)
            workPath.reset()
            workPath.moveTo(-r * 0.42f, 0f)
            workPath.cubicTo(-r * 0.10f, -r * 0.80f, r * 0.78f, -r * 0.65f, r * 1.08f, 0f)
            workPath.cubicTo(r * 0.78f, r * 0.65f, -r * 0.10f, r * 0.80f, -r * 0.42f, 0f)
            workPath.close()
            fillPaint.color = when {
                daylight && pass == 0 -> CatPalette.SUNLIT_FOLIAGE_DARK
                daylight -> CatPalette.SUNLIT_FOLIAGE_LIGHT
                pass == 0 -> CatPalette.MEADOW_LEAF_FILL
                else -> CatPalette.MEADOW_LEAF_HIGHLIGHT
            }
            canvas.drawPath(workPath, fillPaint)
            strokePaint.color = if (daylight) CatPalette.SUNLIT_FOLIAGE_VEIN else CatPalette.MEADOW_LEAF_VEIN
            strokePaint.strokeWidth = 1.8f * d
            canvas.drawPath(workPath, strokePaint)
            // Midrib from -0.30r to 0.92r, in each leaf's own scaled frame.
            canvas.drawLine(-r * 0.30f, 0f, r * 0.92f, 0f, strokePaint)
            canvas.restore()
        }
    }

    /**
     * Same two-leaf layout as the foliage cover, plus side veins and a small blossom.
     */
    private fun drawLeafCover(canvas: Canvas, r: Float, d: Float, variant: Int) {
        for (pass in 0..1) {
            canvas.save()
            if (pass == 1) canvas.rotate(if (variant == 0) 26f else -26f)
            val sc = if (pass == 0) 1f else 0.82f
            canvas.scale(sc, sc)
            workPath.reset()
            workPath.moveTo(-r * 0.45f, 0f)
            workPath.cubicTo(-r * 0.10f, -r * 0.88f, r * 0.85f, -r * 0.72f, r * 1.18f, 0f)
            workPath.cubicTo(r * 0.85f, r * 0.72f, -r * 0.10f, r * 0.88f, -r * 0.45f, 0f)
            workPath.close()
            fillPaint.color = if (pass == 0) CatPalette.MEADOW_LEAF_FILL else CatPalette.MEADOW_LEAF_HIGHLIGHT
            canvas.drawPath(workPath, fillPaint)
            strokePaint.color = CatPalette.MEADOW_LEAF_VEIN
            strokePaint.strokeWidth = 2f * d
            canvas.drawPath(workPath, strokePaint)
            canvas.drawLine(-r * 0.35f, 0f, r * 1.0f, 0f, strokePaint)
            canvas.drawLine(r * 0.10f, 0f, r * 0.45f, -r * 0.35f, strokePaint)
            canvas.drawLine(r * 0.10f, 0f, r * 0.45f, r * 0.35f, strokePaint)
            canvas.restore()
        }
        // Variant 0 places the blossom above the midrib at -0.30r in one petal colour; other
        // variants place it below, in another. Four petals sit 0.09r from the centre, followed by
        // a centre dot.
        val flower = variant == 0
        val fx = r * 0.16f
        val fy = if (variant == 0) -r * 0.30f else r * 0.30f
        fillPaint.color = if (flower) 0xFFFF80AB.toInt() else 0xFFE1BEE7.toInt()
        fillPaint.alpha = 145
        canvas.drawCircle(fx - r * 0.09f, fy, r * 0.085f, fillPaint)
        canvas.drawCircle(fx + r * 0.09f, fy, r * 0.085f, fillPaint)
        canvas.drawCircle(fx, fy - r * 0.09f, r * 0.085f, fillPaint)
        canvas.drawCircle(fx, fy + r * 0.09f, r * 0.085f, fillPaint)
        fillPaint.color = 0xFFFFF176.toInt()
        fillPaint.alpha = 175
        canvas.drawCircle(fx, fy, r * 0.06f, fillPaint)
        fillPaint.alpha = 255
    }

    /**
     * Lily pad drawn as a 326-degree arc of an oval spanning -0.65r..1.15r by ±0.95r, closed back
     * to (0.25r, 0), which is the oval's centre, so the missing 34 degrees form a wedge notch.
     * Variant 0 leaves the notch between -16 and 18 degrees; other variants leave it between -76
     * and -42.
     */
    private fun drawLilyPadCover(canvas: Canvas, r: Float, d: Float, variant: Int) {
        workPath.reset()
        ovalRect.set(-r * 0.65f, -r * 0.95f, r * 1.15f, r * 0.95f)
        val notchStart = if (variant == 0) 18f else -42f
        val padSweep = 326f
        // moveTo followed by arcTo with forceMoveTo false joins the centre to the arc start with a
        // straight edge, and close adds the other edge.
        workPath.moveTo(r * 0.25f, 0f)
        workPath.arcTo(ovalRect, notchStart, padSweep, false)
        workPath.close()
        fillPaint.color = CatPalette.LILY_PAD_FILL
        canvas.drawPath(workPath, fillPaint)
        strokePaint.color = CatPalette.LILY_PAD_EDGE
        strokePaint.strokeWidth = 2.4f * d
        canvas.drawPath(workPath, strokePaint)
        // Only variant 0 has a flower: four petals around (0.34r, -0.22r) and a centre dot.
        if (variant == 0) {
            fillPaint.color = 0xFFFF80AB.toInt()
            fillPaint.alpha = 175
            canvas.drawCircle(r * 0.34f - r * 0.12f, -r * 0.22f, r * 0.12f, fillPaint)
            canvas.drawCircle(r * 0.34f + r * 0.12f, -r * 0.22f, r * 0.12f, fillPaint)
            canvas.drawCircle(r * 0.34f, -r * 0.22f - r * 0.12f, r * 0.12f, fillPaint)
            canvas.drawCircle(r * 0.34f, -r * 0.22f + r * 0.12f, r * 0.12f, fillPaint)
            fillPaint.color = 0xFFFFF176.toInt()
            fillPaint.alpha = 200
            canvas.drawCircle(r * 0.34f, -r * 0.22f, r * 0.085f, fillPaint)
            fillPaint.alpha = 255
        }
    }

    /**
     * Box flap as a quadrilateral whose left edge (1.96r) is taller than its right (1.42r),
     * outlined, with a crease line at x = 0.12r.
     */
    private fun drawCardboardFlapCover(canvas: Canvas, r: Float, d: Float) {
        workPath.reset()
        workPath.moveTo(-r * 0.45f, -r * 0.98f)
        workPath.lineTo(r * 0.98f, -r * 0.72f)
        workPath.lineTo(r * 1.05f, r * 0.70f)
        workPath.lineTo(-r * 0.45f, r * 0.98f)
        workPath.close()
        fillPaint.color = CatPalette.BOX_FLAP_FILL
        canvas.drawPath(workPath, fillPaint)
        strokePaint.color = CatPalette.BOX_FLAP_EDGE
        strokePaint.strokeWidth = 2.6f * d
        canvas.drawPath(workPath, strokePaint)
        canvas.drawLine(r * 0.12f, -r * 0.85f, r * 0.12f, r * 0.85f, strokePaint)
    }

    /**
     * Triangular rug corner pointing toward +x, outlined, with seven short fringe stripes.
     */
    private fun drawRugCornerCover(canvas: Canvas, r: Float, d: Float) {
        workPath.reset()
        workPath.moveTo(-r * 0.50f, -r * 1.05f)
        workPath.lineTo(r * 1.05f, 0f)
        workPath.lineTo(-r * 0.50f, r * 1.05f)
        workPath.close()
        fillPaint.color = CatPalette.RUG_CORNER_FILL
        canvas.drawPath(workPath, fillPaint)
        strokePaint.color = CatPalette.RUG_CORNER_EDGE
        strokePaint.strokeWidth = 2.5f * d
        canvas.drawPath(workPath, strokePaint)
        strokePaint.strokeWidth = 2f * d
        // Stripes sit at y = stripe*0.24r and are each 0.22r long, starting further left the
        // further they are from the centre: stripe 0 starts at 0.80r, stripe ±3 at about 0.19r.
        // Kotlin % keeps the sign, so -1 and -3 give -1 and take the second colour, as 1 and 3 do.
        for (stripe in -3..3) {
            strokePaint.color = if (stripe % 2 == 0) 0xFFFFEA00.toInt() else 0xFF00E5FF.toInt()
            strokePaint.alpha = 88
            val y = stripe * r * 0.24f
            val x = (1f - abs(stripe) * 0.24f) * r * 0.85f - r * 0.05f
            canvas.drawLine(x, y, x + r * 0.22f, y, strokePaint)
        }
        strokePaint.alpha = 255
    }

    /**
     * Mist cloud made of three overlapping translucent circles and a faint outer ring. When
     * rustleEnergy exceeds 0.05, two more rings appear with alpha 130*energy and 170*energy, which
     * is 65 and 85 at energy 0.5.
     */
    private fun drawCosmosMistCover(canvas: Canvas, r: Float, d: Float, rustleEnergy: Float) {
        fillPaint.color = CatPalette.SPARK_CLOUD
        fillPaint.alpha = 215
        canvas.drawCircle(r * 0.15f, -r * 0.35f, r * 0.65f, fillPaint)
        canvas.drawCircle(r * 0.15f, r * 0.35f, r * 0.65f, fillPaint)
        canvas.drawCircle(r * 0.45f, 0f, r * 0.60f, fillPaint)
        fillPaint.alpha = 255

        strokePaint.color = 0xFFB388FF.toInt()
        strokePaint.alpha = 28
        strokePaint.strokeWidth = 1.6f * d
        canvas.drawCircle(r * 0.35f, 0f, r * 0.66f, strokePaint)
        if (rustleEnergy > 0.05f) {
            strokePaint.color = 0xFFB388FF.toInt()
            strokePaint.alpha = (130 * rustleEnergy).toInt().coerceIn(0, 255)
            strokePaint.strokeWidth = 2.4f * d
            canvas.drawCircle(r * 0.35f, 0f, r * 0.84f, strokePaint)
            strokePaint.color = 0xFF00E5FF.toInt()
            strokePaint.alpha = (170 * rustleEnergy).toInt().coerceIn(0, 255)
            strokePaint.strokeWidth = 2f * d
            canvas.drawCircle(r * 0.35f, 0f, r * 0.72f, strokePaint)
        }
        strokePaint.alpha = 255
    }

    /**
     * Walks every slot of the pool. Particles fade linearly to alpha 0 and shrink to 0.45 of their
     * size as life runs out.
     */
    private fun drawParticles(canvas: Canvas, pool: ParticlePool, d: Float) {
        val cap = pool.capacity
        for (i in 0 until cap) {
            if (!pool.active[i]) continue
            val frac = (pool.life[i] / pool.maxLife[i]).coerceIn(0f, 1f)
            val alpha = (255 * frac).toInt().coerceIn(0, 255)
            val px = pool.x[i]
            val py = pool.y[i]
            val sz = pool.size[i] * (0.45f + 0.55f * frac)
            // How a particle is drawn depends on its kind. Spores and drops are filled discs, and
            // bubbles are a ring with a highlight dot. Seeds, feathers, shards and yarn tufts are
            // drawn in a frame rotated by the particle's angle.
            when (pool.kind[i]) {
                ParticleKind.SPORE, ParticleKind.WATER_DROP -> {
                    fillPaint.color = pool.color[i]
                    fillPaint.alpha = alpha
                    canvas.drawCircle(px, py, sz, fillPaint)
                }
                ParticleKind.BUBBLE -> {
                    strokePaint.color = pool.color[i]
                    strokePaint.alpha = alpha
                    strokePaint.strokeWidth = 1.8f * d
                    canvas.drawCircle(px, py, sz, strokePaint)
                    fillPaint.color = 0xFFF5FAFF.toInt()
                    fillPaint.alpha = alpha
                    canvas.drawCircle(px - sz * 0.32f, py - sz * 0.32f, sz * 0.24f, fillPaint)
                }
                ParticleKind.DANDELION_SEED -> {
                    strokePaint.color = pool.color[i]
                    strokePaint.alpha = alpha
                    strokePaint.strokeWidth = 1.6f * d
                    canvas.save()
                    canvas.translate(px, py)
                    canvas.rotate(pool.angle[i])
                    canvas.drawLine(0f, 0f, 0f, sz * 1.4f, strokePaint)
                    canvas.drawLine(-sz * 0.8f, -sz * 0.6f, sz * 0.8f, -sz * 0.6f, strokePaint)
                    canvas.drawLine(-sz * 0.55f, -sz * 0.95f, sz * 0.55f, -sz * 0.25f, strokePaint)
                    canvas.restore()
                }
                ParticleKind.FEATHER -> {
                    fillPaint.color = pool.color[i]
                    fillPaint.alpha = alpha
                    strokePaint.color = 0xFFF5FAFF.toInt()
                    // The feather's vane line is drawn at 60 percent of the particle's alpha.
                    strokePaint.alpha = (alpha * 0.6f).toInt()
                    strokePaint.strokeWidth = d * 1.2f
                    canvas.save()
                    canvas.translate(px, py)
                    canvas.rotate(pool.angle[i])
                    ovalRect.set(-sz * 1.2f, -sz * 0.42f, sz * 1.2f, sz * 0.42f)
                    canvas.drawOval(ovalRect, fillPaint)
                    canvas.drawLine(-sz * 1f, 0f, sz * 1f, 0f, strokePaint)
                    canvas.restore()
                }
                ParticleKind.SPARK_SHARD -> {
                    fillPaint.color = pool.color[i]
                    fillPaint.alpha = alpha
                    canvas.save()
                    canvas.translate(px, py)
                    canvas.rotate(pool.angle[i])
                    workPath.reset()
                    workPath.moveTo(0f, -sz * 1.35f)
                    workPath.lineTo(sz * 0.42f, 0f)
                    workPath.lineTo(0f, sz * 1.35f)
                    workPath.lineTo(-sz * 0.42f, 0f)
                    workPath.close()
                    canvas.drawPath(workPath, fillPaint)
                    fillPaint.color = 0xFFF5FAFF.toInt()
                    // The shard's light centre dot uses 85 percent alpha; the fill color is
                    // reassigned first so that alpha applies to it.
                    fillPaint.alpha = (alpha * 0.85f).toInt()
                    canvas.drawCircle(0f, 0f, sz * 0.24f, fillPaint)
                    canvas.restore()
                }
                ParticleKind.YARN_TUFT -> {
                    strokePaint.color = pool.color[i]
                    strokePaint.alpha = alpha
                    strokePaint.strokeWidth = 2.4f * d
                    canvas.save()
                    canvas.translate(px, py)
                    canvas.rotate(pool.angle[i])
                    ovalRect.set(-sz, -sz, sz, sz)
                    // A 220-degree open arc reads as a curled fibre.
                    canvas.drawArc(ovalRect, 0f, 220f, false, strokePaint)
                    canvas.restore()
                }
            }
        }
        // Puts both shared paints back to opaque once all particles are done.
        fillPaint.alpha = 255
        strokePaint.alpha = 255
    }

    /**
     * Overlays the snapshot's activity grid as translucent blobs, one for each cell above 0.01.
     * Values are normalised by maxHeatValue, and returning early when it is zero or less also
     * avoids dividing by it. The grid is row-major: cell (row, col) is at row*cols + col.
     */
    private fun drawLiveHeatmap(canvas: Canvas, w: Float, h: Float, snapshot: CatStatsSnapshot) {
        if (snapshot.maxHeatValue <= 0f) return
        val cols = snapshot.heatmapCols
        val rows = snapshot.heatmapRows
        val cellW = w / cols
        val cellH = h / rows
        // The base blob radius is 0.85 of the larger cell side, and blobs span 0.55..1.0 of it, so
        // neighbours overlap. With 800 px and 8 columns, cells are 100 px wide; a cell at half the
        // maximum gets norm 0.5, alpha 82 and 0.775 of the base radius.
        val r = max(cellW, cellH) * 0.85f
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                val v = snapshot.heatmapGrid[row * cols + col]
                if (v <= 0.01f) continue
                val norm = (v / snapshot.maxHeatValue).coerceIn(0f, 1f)
                val cx = (col + 0.5f) * cellW
                val cy = (row + 0.5f) * cellH
                // heatColor returns an opaque colour, so the alpha is applied after it.
                fillPaint.color = heatColor(norm)
                fillPaint.alpha = (25 + 115 * norm).toInt().coerceIn(0, 140)
                canvas.drawCircle(cx, cy, r * (0.55f + 0.45f * norm), fillPaint)
            }
        }
        fillPaint.alpha = 255
    }

    /**
     * Draws a dot and ring for each corner zone of the lock, plus a centred hint pill near the
     * bottom. Each zone takes the first state that matches: in the active opposite pair or held,
     * then cue target, then idle. The hint picks its message the same way from the lock's overall
     * state.
     */
    private fun drawCornerIndicators(
        canvas: Canvas,
        lock: OppositeCornerLock,
        w: Float,
        h: Float,
        d: Float,
        t: Float,
        isLightBackdrop: Boolean
    ) {
        val pair = lock.activePair
        val progress = lock.progress
        for (zone in lock.zones) {
            val inActivePair = pair != null && (zone.corner == pair.first || zone.corner == pair.second)
            val cornerHeld = lock.isCornerHeld(zone.corner)
            val isTarget = lock.isOppositeCueTarget(zone.corner)
            val cx = zone.dotX
            val cy = zone.dotY
            fillPaint.color = when {
                inActivePair || cornerHeld -> 0xD900E5FF.toInt()
                isTarget -> 0xD9FFEA00.toInt()
                isLightBackdrop -> 0x661C2944
                else -> 0x5C9EB8DC
            }
            // Dots are 7 dp when active, held or targeted and 5.5 dp when idle.
            val dotRadiusDp = if (inActivePair || cornerHeld || isTarget) 7f else 5.5f
            canvas.drawCircle(cx, cy, dotRadiusDp * d, fillPaint)

            // Active pair: a full track ring plus a progress arc that starts at the top (-90
            // degrees) and sweeps 360*progress clockwise, so progress 0.25 fills a quarter.
            if (inActivePair) {
                val ringR = 28f * d
                ovalRect.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
                strokePaint.color = CatPalette.CORNER_RING_TRACK
                strokePaint.strokeWidth = 3.6f * d
                canvas.drawCircle(cx, cy, ringR, strokePaint)
                strokePaint.color = CatPalette.CORNER_RING_PROGRESS
                strokePaint.strokeWidth = 4.6f * d
                canvas.drawArc(ovalRect, -90f, 360f * progress, false, strokePaint)
            } else if (cornerHeld) {
                strokePaint.color = 0x8800E5FF.toInt()
                strokePaint.strokeWidth = 2.6f * d
                canvas.drawCircle(cx, cy, 22f * d, strokePaint)
            } else if (isTarget) {
                // The target ring pulses between 19 and 24 dp at 6.5 rad/s of t.
                val pulse = 0.5f + 0.5f * sin(t * 6.5f)
                val targetR = (19f + pulse * 5f) * d
                strokePaint.color = 0x99FFEA00.toInt()
                strokePaint.strokeWidth = 2.4f * d
                canvas.drawCircle(cx, cy, targetR, strokePaint)
            } else {
                strokePaint.color =
                    if (isLightBackdrop) 0x361C2944 else 0x329EB8DC
                strokePaint.strokeWidth = 1.4f * d
                canvas.drawCircle(cx, cy, 16f * d, strokePaint)
            }
        }

        val hint: String
        val hintColor: Int
        if (pair != null) {
            // Remaining time is shown to one decimal through integer tenths, truncating: 1.37 s
            // gives 13 and reads 1.3s, and negative values read 0.0s.
            val tenths = (lock.remainingHoldSec * 10f).toInt().coerceAtLeast(0)
            hint = "Opening Menu... ${tenths / 10}.${tenths % 10}s"
            hintColor = 0xE600E5FF.toInt()
        } else if (lock.hasAdjacentCornersHeld) {
            hint = "Use 2 DIAGONALLY OPPOSITE corners (TL+BR or TR+BL)"
            hintColor = 0xE6FFEA00.toInt()
        } else if (lock.hasSingleCornerHeld) {
            hint = "Now hold the glowing opposite corner (2s)..."
            hintColor = 0xCC00E5FF.toInt()
        } else {
            hint = "Hold 2 opposite corners (TL+BR or TR+BL) 2s for Menu / Exit"
            hintColor = if (isLightBackdrop) 0x9E182438.toInt() else 0x669EB8DC
        }
        val hintBg = when {
            pair != null || lock.hasAdjacentCornersHeld -> 0x99050914.toInt()
            lock.hasSingleCornerHeld -> 0x7A050914
            isLightBackdrop -> 0x55FFFFFF
            else -> 0x46050914
        }
        // Text size starts at 10.5 dp on each frame and shrinks in proportion if the hint is wider
        // than 88 percent of the view. A 400 px view gives a 352 px limit, so a 500 px hint scales
        // the text by 0.704 and is then measured again. Resetting first stops an earlier shrink
        // from building up.
        hintTextPaint.textSize = 10.5f * d
        var hintW = hintTextPaint.measureText(hint)
        val maxHintW = w * 0.88f
        if (hintW > maxHintW && hintW > 1f) {
            hintTextPaint.textSize *= (maxHintW / hintW)
            hintW = hintTextPaint.measureText(hint)
        }
        val pillPadX = 9f * d
        val pillPadY = 4f * d
        val cx = w * 0.5f
        // Text baseline sits at a fixed distance from the bottom edge; the pill wraps the font metrics.
        val baseY = h - 14f * d
        // The pill covers the font's ascent and descent around the baseline plus padding, so it
        // fits the real text height, including after a shrink.
        val fm = hintTextPaint.fontMetrics
        hintBgRect.set(cx - hintW * 0.5f - pillPadX, baseY + fm.ascent - pillPadY, cx + hintW * 0.5f + pillPadX, baseY + fm.descent + pillPadY)
        fillPaint.color = hintBg
        canvas.drawRoundRect(hintBgRect, 9f * d, 9f * d, fillPaint)
        hintTextPaint.color = hintColor
        canvas.drawText(hint, cx, baseY, hintTextPaint)
    }

    /**
     * Colour helpers live in the companion so heatColor can be called without a renderer instance.
     */
    companion object {
        /** Diverging heatmap colors: cool (low traffic) -> hot (high traffic). */
        fun heatColor(norm: Float): Int {
            val t = norm.coerceIn(0f, 1f)
            // 0.0 -> cyan, 0.55 -> yellow, 1.0 -> white
            return if (t < 0.55f) {
                // Each segment is remapped to its own 0..1. norm 0.275 gives u 0.5, halfway
                // through the first segment, and norm 0.775 gives u 0.5, halfway through the
                // second.
                val u = t / 0.55f
                lerpColor(0xFF00E5FF.toInt(), 0xFFFFEA00.toInt(), u)
            } else {
                val u = (t - 0.55f) / 0.45f
                lerpColor(0xFFFFEA00.toInt(), 0xFFFFFFFF.toInt(), u)
            }
        }

        /**
         * Blends the red, green and blue channels linearly; alpha is dropped, and Color.rgb
         * returns an opaque colour. toInt truncates, so a channel going from 0 to 255 at t 0.5
         * gives 127. The clamp keeps each channel in byte range if t falls outside 0..1.
         */
        private fun lerpColor(c0: Int, c1: Int, t: Float): Int {
            val r = (Color.red(c0) + (Color.red(c1) - Color.red(c0)) * t).toInt()
            val g = (Color.green(c0) + (Color.green(c1) - Color.green(c0)) * t).toInt()
            val b = (Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * t).toInt()
            return Color.rgb(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
        }
    }
}
