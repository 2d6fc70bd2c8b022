/*
 * Keeps a fixed number of expanding ring effects in parallel arrays indexed by slot, so adding a
 * ring allocates no objects. spawn takes a slot from allocateSlot and fills every array at that
 * index. update ages each active slot by dt and eases its radius outward, and clear switches every
 * slot off at once. Callers read the public arrays directly and should draw only slots whose
 * active flag is set.
 */
package com.privovik.whiskerworld.engine

class RipplePool(
    val capacity: Int = 40
) {
    val active = BooleanArray(capacity)
    val x = FloatArray(capacity)
    val y = FloatArray(capacity)
    val startRadius = FloatArray(capacity)
    val radius = FloatArray(capacity)
    val maxRadius = FloatArray(capacity)
    val life = FloatArray(capacity)
    val maxLife = FloatArray(capacity)
    val color = IntArray(capacity)
    val strokeWidth = FloatArray(capacity)
    private var cursor = 0

    fun spawn(
        cx: Float,
        cy: Float,
        startRadiusPx: Float,
        endRadiusPx: Float,
        durationSec: Float,
        ringColor: Int,
        strokePx: Float
    ) {
        val slot = allocateSlot()
        active[slot] = true
        x[slot] = cx
        y[slot] = cy
        startRadius[slot] = startRadiusPx
        radius[slot] = startRadiusPx
        maxRadius[slot] = endRadiusPx
        life[slot] = durationSec
        maxLife[slot] = durationSec
        color[slot] = ringColor
        strokeWidth[slot] = strokePx
    }

    fun update(dt: Float) {
        for (i in 0 until capacity) {
            if (!active[i]) continue
            life[i] -= dt
            if (life[i] <= 0f) {
                active[i] = false
                continue
            }

            // Ease-out curve: at half the lifetime, progress is 0.5 and eased is 0.75, so a ring
            // from 10 to 50 px sits at 40 px.
            val progress = 1f - (life[i] / maxLife[i]).coerceIn(0f, 1f)
            val eased = 1f - (1f - progress) * (1f - progress)
            val s = startRadius[i]
            radius[i] = s + (maxRadius[i] - s) * eased
        }
    }

    fun clear() {
        active.fill(false)
    }

    /**
     * Scans forward from cursor so slots are handed out round-robin, then leaves cursor one past
     * the slot it returned.
     */
    private fun allocateSlot(): Int {
        for (i in 0 until capacity) {
            val idx = (cursor + i) % capacity
            if (!active[idx]) {
                cursor = (idx + 1) % capacity
                return idx
            }
        }
        // All slots busy: reuse the one at the cursor.
        val idx = cursor
        cursor = (cursor + 1) % capacity
        return idx
    }
}
