/*
 * Holds one clip's id, title, file name, two URLs and duration in seconds.
 */
package com.privovik.whiskerworld.cattv

data class CatTvClip(
    val id: String,
    val title: String,
    val filename: String,
    val webUrl: String,
    val lanUrl: String,
    val durationSec: Int,
)
