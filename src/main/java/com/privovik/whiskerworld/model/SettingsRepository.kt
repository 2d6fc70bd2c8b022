/*
 * Persists GameSettings in a private SharedPreferences file, with one key per field plus a schema
 * version. load() reads the stored values and returns them sanitized. When the stored version is
 * older than the current one, load() builds migrated settings, writes them back through save() and
 * returns them, so the migration runs once. save() sanitizes before writing and stamps the current
 * version.
 */
package com.privovik.whiskerworld.model

import android.content.Context
import android.content.SharedPreferences

class SettingsRepository(context: Context) {

    private companion object {
        const val PREFS_NAME = "whisker_world_settings"
        const val KEY_SCHEMA_VERSION = "schema_version"
        /**
         * Raising this makes load() treat every existing store as old and migrate it.
         */
        const val CURRENT_SCHEMA_VERSION = 3

        const val KEY_MODE = "mode"
        const val KEY_AUTO_ROTATE = "auto_rotate_modes"
        const val KEY_SPEED = "prey_speed_mult"
        const val KEY_SIZE = "prey_size_mult"
        const val KEY_MAX_PREY = "max_prey_count"
        const val KEY_VOLUME = "audio_volume"
        const val KEY_HAPTICS = "haptics_enabled"
        const val KEY_SHOW_HEATMAP = "show_live_heatmap"
        const val KEY_DAYLIGHT_BACKDROP = "daylight_backdrop"
        const val KEY_PROGRESSIVE_DIFFICULTY = "progressive_difficulty"
        const val KEY_REAL_AUDIO = "real_audio_enabled"
        const val KEY_CAT_SELFIE = "cat_selfie_enabled"
    }

    /**
     * Only the application context is used, so the context passed in is not itself kept.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): GameSettings {
        // A store with no version key counts as version 1, so a fresh install also takes the
        // migration branch below and gets written once.
        val storedVersion = prefs.getInt(KEY_SCHEMA_VERSION, 1)
        val savedModeName = prefs.getString(KEY_MODE, "CAT_TV")
        // An unknown or missing mode name falls back to CAT_TV.
        val mode = PlayMode.entries.find { it.name == savedModeName } ?: PlayMode.CAT_TV
        
        if (storedVersion < CURRENT_SCHEMA_VERSION) {
            // Older schemas: carry over the earlier values, reset mode and the newer options
            val migrated = GameSettings(
                mode = PlayMode.CAT_TV,
                autoRotateModes = prefs.getBoolean(KEY_AUTO_ROTATE, false),
                preySpeedMultiplier = prefs.getFloat(KEY_SPEED, 1f),
                preySizeMultiplier = prefs.getFloat(KEY_SIZE, 1f),
                maxPreyCount = 1,
                audioVolume = prefs.getFloat(KEY_VOLUME, 0.85f),
                hapticsEnabled = prefs.getBoolean(KEY_HAPTICS, true),
                showLiveHeatmap = prefs.getBoolean(KEY_SHOW_HEATMAP, false),
                daylightBackdrop = true,
                progressiveDifficulty = true,
                realAudioEnabled = true,
                catSelfieEnabled = prefs.getBoolean(KEY_CAT_SELFIE, false)
            ).sanitized()
            // Writing back stamps the current version, so the next load skips this branch.
            save(migrated)
            return migrated
        }

        // Sanitizing here means out-of-range stored values never reach callers.
        return GameSettings(
            mode = mode,
            autoRotateModes = prefs.getBoolean(KEY_AUTO_ROTATE, false),
            preySpeedMultiplier = prefs.getFloat(KEY_SPEED, 1f),
            preySizeMultiplier = prefs.getFloat(KEY_SIZE, 1f),
            maxPreyCount = prefs.getInt(KEY_MAX_PREY, 1),
            audioVolume = prefs.getFloat(KEY_VOLUME, 0.85f),
            hapticsEnabled = prefs.getBoolean(KEY_HAPTICS, true),
            showLiveHeatmap = prefs.getBoolean(KEY_SHOW_HEATMAP, false),
            daylightBackdrop = prefs.getBoolean(KEY_DAYLIGHT_BACKDROP, true),
            progressiveDifficulty = prefs.getBoolean(KEY_PROGRESSIVE_DIFFICULTY, true),
            realAudioEnabled = prefs.getBoolean(KEY_REAL_AUDIO, true),
            catSelfieEnabled = prefs.getBoolean(KEY_CAT_SELFIE, false)
        ).sanitized()
    }

    fun save(settings: GameSettings) {
        // Values written here already lie within the sanitized() ranges.
        val safe = settings.sanitized()
        // apply() writes to disk asynchronously, so an immediate load() sees the new in-memory
        // values while the disk write may still be pending.
        prefs.edit()
            .putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
            .putString(KEY_MODE, safe.mode.name)
            .putBoolean(KEY_AUTO_ROTATE, safe.autoRotateModes)
            .putFloat(KEY_SPEED, safe.preySpeedMultiplier)
            .putFloat(KEY_SIZE, safe.preySizeMultiplier)
            .putInt(KEY_MAX_PREY, safe.maxPreyCount)
            .putFloat(KEY_VOLUME, safe.audioVolume)
            .putBoolean(KEY_HAPTICS, safe.hapticsEnabled)
            .putBoolean(KEY_SHOW_HEATMAP, safe.showLiveHeatmap)
            .putBoolean(KEY_DAYLIGHT_BACKDROP, safe.daylightBackdrop)
            .putBoolean(KEY_PROGRESSIVE_DIFFICULTY, safe.progressiveDifficulty)
            .putBoolean(KEY_REAL_AUDIO, safe.realAudioEnabled)
            .putBoolean(KEY_CAT_SELFIE, safe.catSelfieEnabled)
            .apply()
    }
}
