/*
 * Enumerates the eighteen prey kinds as plain constants, with no data or behaviour attached.
 */
package com.privovik.whiskerworld.engine

enum class PreyKind {
    SPIDER,
    COCKROACH,
    BUZZ_FLY,
    LASER_DOT,
    HOLE_MOUSE,
    TUG_STRING,
    SONGBIRD,
    CHIPMUNK,
    FIREFLY,
    MOTH,
    BEETLE,
    KOI,
    MINNOW,
    MOUSE,
    YARN_STRING,
    FEATHER_WAND,
    SPARK_MOTH,
    MINI_SPARK
}
