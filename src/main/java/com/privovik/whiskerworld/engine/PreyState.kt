/*
 * Five plain state constants for prey; no transition rules are defined here.
 */
package com.privovik.whiskerworld.engine

enum class PreyState {
    PEEK,
    PAUSE,
    TWITCH,
    DART,
    HIDE
}
