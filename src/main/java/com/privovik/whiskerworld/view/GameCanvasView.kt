/*
 * Runs the game loop on Choreographer frame callbacks and draws the engine state through
 * GameRenderer. Each frame computes a clamped time step, updates the engine, refreshes the heatmap
 * snapshot every 12 frames when that setting is on, invalidates the view and posts the next
 * callback. Touch events are passed to the engine by pointer id. Size changes send the viewport
 * and density to the engine and exclude edge strips from system gestures. resumeLoop and pauseLoop
 * turn the loop on and off, and detaching from the window pauses it.
 */
package com.privovik.whiskerworld.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import com.privovik.whiskerworld.engine.GameEngine
import com.privovik.whiskerworld.engine.GameRenderer
import com.privovik.whiskerworld.model.CatStatsSnapshot

class GameCanvasView(
    context: Context,
    private val engine: GameEngine
) : View(context), Choreographer.FrameCallback {

    private val choreographer = Choreographer.getInstance()
    private val renderer = GameRenderer()

    private var lastFrameNanos = 0L
    /**
     * Checked both at the start of doFrame and before reposting, so pauseLoop stops the loop even
     * during a frame.
     */
    private var isRunning = false

    /** Cached heatmap snapshot — refreshed every 12 frames to save CPU */
    private var cachedHeatmapSnapshot: CatStatsSnapshot? = null
    private var heatmapFrameCounter = 0

    private val exclusionRects = ArrayList<Rect>(2)

    init {
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun resumeLoop() {
        // Prevents posting a second callback while the loop is already running.
        if (isRunning) return
        isRunning = true
        // A zero value makes the first frame use a fixed step instead of a gap that includes the
        // paused time.
        lastFrameNanos = 0L
        choreographer.removeFrameCallback(this)
        choreographer.postFrameCallback(this)
    }

    fun pauseLoop() {
        isRunning = false
        lastFrameNanos = 0L
        choreographer.removeFrameCallback(this)
        // Drops any pointers held when the loop paused, so they do not stay pressed in the engine.
        engine.clearActiveTouches()
    }

    fun refreshHeatmapOverlay() {
        cachedHeatmapSnapshot = if (engine.settings.showLiveHeatmap) engine.snapshotStats() else null
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!isRunning) return

        // First frame uses 0.016 s; a 33 ms gap gives 0.033, and a 200 ms stall is clamped to
        // 0.05.
        val deltaSeconds = if (lastFrameNanos == 0L) {
            0.016f
        } else {
            ((frameTimeNanos - lastFrameNanos) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
        }
        lastFrameNanos = frameTimeNanos

        engine.update(deltaSeconds)

        if (engine.settings.showLiveHeatmap) {
            heatmapFrameCounter++
            if (cachedHeatmapSnapshot == null || heatmapFrameCounter >= 12) {
                heatmapFrameCounter = 0
                cachedHeatmapSnapshot = engine.snapshotStats()
            }
        } else if (cachedHeatmapSnapshot != null) {
            cachedHeatmapSnapshot = null
        }

        invalidate()
        if (isRunning) choreographer.postFrameCallback(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        renderer.render(canvas, engine, cachedHeatmapSnapshot)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val density = resources.displayMetrics.density
        engine.setViewport(w.toFloat(), h.toFloat(), density)
        updateSystemGestureExclusion(w, h, density)
    }

    private fun updateSystemGestureExclusion(w: Int, h: Int, density: Float) {
        // setSystemGestureExclusionRects exists only from Android 10 (Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (w <= 0 || h <= 0) return

        // Example: density 2 and h=1000 give a strip height of min(360, 450) = 360 and a width of
        // 56 (capped at w/6). The strip is centred with top 320 and bottom 680.
        val stripHeight = minOf((180f * density).toInt(), (h * 0.45f).toInt())
        val stripWidth  = (28f * density).toInt().coerceAtMost(w / 6)
        val top    = ((h - stripHeight) / 2).coerceAtLeast(0)
        val bottom = (top + stripHeight).coerceAtMost(h)

        exclusionRects.clear()
        exclusionRects.add(Rect(0, top, stripWidth, bottom))
        exclusionRects.add(Rect((w - stripWidth).coerceAtLeast(0), top, w, bottom))
        setSystemGestureExclusionRects(exclusionRects)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                // A new gesture starts with no touches left over from an earlier event stream.
                engine.clearActiveTouches()
                val id = event.getPointerId(0)
                engine.onPointerDown(id, event.getX(0), event.getY(0))
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val idx = event.actionIndex
                val id  = event.getPointerId(idx)
                engine.onPointerDown(id, event.getX(idx), event.getY(idx))
            }

            MotionEvent.ACTION_MOVE -> {
                // A MOVE event carries every active pointer, so each one is forwarded.
                for (i in 0 until event.pointerCount) {
                    val id = event.getPointerId(i)
                    engine.onPointerMove(id, event.getX(i), event.getY(i))
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val idx = event.actionIndex
                engine.onPointerUp(event.getPointerId(idx))
            }

            MotionEvent.ACTION_UP -> {
                val idx = event.actionIndex
                engine.onPointerUp(event.getPointerId(idx))
                engine.clearActiveTouches()
                // Reports the tap as a click so accessibility services see it.
                performClick()
            }

            MotionEvent.ACTION_CANCEL -> {
                engine.clearActiveTouches()
            }
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDetachedFromWindow() {
        pauseLoop()
        super.onDetachedFromWindow()
    }
}
