/*
 * Particle system held as parallel arrays, where index i in every array is one particle and
 * active[i] marks it live. spawnBurst claims slots through allocateSlot and seeds them with
 * randomised motion, size, life and color. update ages, retires, damps, accelerates and moves each
 * live slot. clear drops all particles at once.
 */
package com.privovik.whiskerworld.engine

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class ParticlePool(val capacity: Int = 260) {
    val active = BooleanArray(capacity)
    val kind = Array(capacity) { ParticleKind.SPORE }
    val x = FloatArray(capacity)
    val y = FloatArray(capacity)
    val vx = FloatArray(capacity)
    val vy = FloatArray(capacity)
    val size = FloatArray(capacity)
    val life = FloatArray(capacity)
    val maxLife = FloatArray(capacity)
    val color = IntArray(capacity)
    val angle = FloatArray(capacity)
    val spin = FloatArray(capacity)
    val drag = FloatArray(capacity)
    private var cursor = 0

    fun spawnBurst(
        rng: Random,
        cx: Float,
        cy: Float,
        count: Int,
        particleKind: ParticleKind,
        primaryColor: Int,
        secondaryColor: Int,
        speedMin: Float,
        speedMax: Float,
        sizeMin: Float,
        sizeMax: Float,
        lifeMin: Float,
        lifeMax: Float,
        dragFactor: Float = 2.6f,
        tertiaryColor: Int = secondaryColor
    ) {
        repeat(count) {
            val i = allocateSlot()
            // One random direction drives both the spawn offset and the velocity, so each particle
            // flies outward from the burst centre.
            val direction = rng.nextFloat() * 6.2831855f
            val speed = speedMin + rng.nextFloat() * (speedMax - speedMin)
            active[i] = true
            kind[i] = particleKind
            x[i] = cx + cos(direction) * (rng.nextFloat() * 8f)
            y[i] = cy + sin(direction) * (rng.nextFloat() * 8f)
            vx[i] = cos(direction) * speed
            vy[i] = sin(direction) * speed
            size[i] = sizeMin + rng.nextFloat() * (sizeMax - sizeMin)
            life[i] = lifeMin + rng.nextFloat() * (lifeMax - lifeMin)
            maxLife[i] = life[i]
            // Each of the three colors has equal odds; tertiaryColor defaults to secondaryColor,
            // which then gives secondary two thirds of the particles.
            color[i] = when (rng.nextInt(3)) {
                0 -> primaryColor
                1 -> secondaryColor
                else -> tertiaryColor
            }
            angle[i] = rng.nextFloat() * 360f
            spin[i] = (rng.nextFloat() - 0.5f) * 420f
            drag[i] = dragFactor
        }
    }

    fun update(dt: Float) {
        for (i in 0 until capacity) {
            if (!active[i]) continue
            life[i] -= dt
            if (life[i] <= 0f) {
                active[i] = false
                continue
            }
            // Example: drag 2.6 at dt 0.016 gives 0.958, while a long frame at dt 0.2 would give
            // 0.48 and is clamped to 0.65, so velocity never flips or stops in one step.
            val damp = (1f - drag[i] * dt).coerceIn(0.65f, 1f)
            vx[i] *= damp
            vy[i] *= damp
            // Bubbles and seeds gain 42 per second squared toward negative y, and water drops gain
            // 260 toward positive y; other kinds only slow down.
            if (kind[i] == ParticleKind.BUBBLE || kind[i] == ParticleKind.DANDELION_SEED) {
                vy[i] -= 42f * dt
            } else if (kind[i] == ParticleKind.WATER_DROP) {
                vy[i] += 260f * dt
            }
            x[i] += vx[i] * dt
            y[i] += vy[i] * dt
            angle[i] += spin[i] * dt
        }
    }

    fun clear() {
        active.fill(false)
    }

    // When every slot is active, the slot at the cursor is overwritten.
    private fun allocateSlot(): Int {
        for (offset in 0 until capacity) {
            // Example: with capacity 4, cursor 3, slot 3 active and slot 0 free, this returns 0
            // and moves the cursor to 1.
            val idx = (cursor + offset) % capacity
            if (!active[idx]) {
                cursor = (idx + 1) % capacity
                return idx
            }
        }
        val fallback = cursor
        cursor = (cursor + 1) % capacity
        return fallback
    }
}
