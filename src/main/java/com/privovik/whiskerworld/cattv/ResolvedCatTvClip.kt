/*
 * Pairs a clip's id and title with an optional local file and a starter-fallback flag.
 */
package com.privovik.whiskerworld.cattv

import java.io.File

data class ResolvedCatTvClip(
    val id: String,
    val title: String,
    val file: File?,
    val isStarterFallback: Boolean = false,
)
