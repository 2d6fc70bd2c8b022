package com.privovik.whiskerworld.update

/**
 * One entry of the update manifest: the offered build and where its APK lives.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
)
