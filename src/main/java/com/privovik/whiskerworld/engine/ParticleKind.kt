/*
 * Particle kinds; ParticlePool.update accelerates bubbles and seeds toward negative y and water
 * drops toward positive y.
 */
package com.privovik.whiskerworld.engine

enum class ParticleKind {
    SPORE,
    DANDELION_SEED,
    BUBBLE,
    WATER_DROP,
    FEATHER,
    SPARK_SHARD,
    YARN_TUFT
}
