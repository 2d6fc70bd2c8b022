/*
 * Immutable bundle of play options with defaults; sanitized() returns a copy whose numeric fields
 * are clamped into fixed ranges, and speedLabel() names the speed band.
 */
package com.privovik.whiskerworld.model

data class GameSettings(
    val mode: PlayMode = PlayMode.CAT_TV,
    val autoRotateModes: Boolean = false,
    val preySpeedMultiplier: Float = 1f,
    val preySizeMultiplier: Float = 1f,
    val maxPreyCount: Int = 1,
    val audioVolume: Float = 0.85f,
    val hapticsEnabled: Boolean = true,
    val showLiveHeatmap: Boolean = false,
    val daylightBackdrop: Boolean = true,
    val progressiveDifficulty: Boolean = false,
    val realAudioEnabled: Boolean = true,
    val catSelfieEnabled: Boolean = false
) {
    /**
     * Thresholds split the multiplier into three bands: 0.7 gives Lazy, 1.25 is still Normal, 1.3
     * gives Zoomies.
     */
    fun speedLabel(): String = when {
        preySpeedMultiplier < 0.82f -> "Lazy"
        preySpeedMultiplier <= 1.25f -> "Normal"
        else -> "Zoomies"
    }
    /**
     * Only the four numeric fields are clamped, so a prey count of 0 becomes 1 and a volume of 1.2
     * becomes 1.
     */
    fun sanitized(): GameSettings = copy(
        preySpeedMultiplier = preySpeedMultiplier.coerceIn(0.60f, 1.60f),
        preySizeMultiplier = preySizeMultiplier.coerceIn(0.70f, 1.50f),
        maxPreyCount = maxPreyCount.coerceIn(1, 5),
        audioVolume = audioVolume.coerceIn(0f, 1f)
    )
}
