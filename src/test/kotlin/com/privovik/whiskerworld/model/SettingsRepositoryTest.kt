/*
 * Writes raw values into the "whisker_world_settings" SharedPreferences file that
 * SettingsRepository uses, then checks schema migration and clamping on both save and load.
 */
package com.privovik.whiskerworld.model

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("whisker_world_settings", Context.MODE_PRIVATE)
    private val repository = SettingsRepository(context)

    @Test
    fun anOlderSchemaMigratesOnceKeepingEarlierValuesAndResettingNewerOnes() {
        // A schema-2 file with every key set.
        prefs.edit()
            .putInt("schema_version", 2)
            .putString("mode", "KOI_POND")
            .putBoolean("auto_rotate_modes", true)
            .putFloat("prey_speed_mult", 1.3f)
            .putInt("max_prey_count", 4)
            .putBoolean("daylight_backdrop", false)
            .putBoolean("progressive_difficulty", false)
            .putBoolean("real_audio_enabled", false)
            .putBoolean("cat_selfie_enabled", true)
            .commit()

        val migrated = repository.load()
        // Auto-rotate, speed and cat selfie keep their stored values, progressive difficulty ends
        // true though false was stored, and the rest equal GameSettings defaults.
        assertEquals(
            GameSettings(autoRotateModes = true, preySpeedMultiplier = 1.3f, progressiveDifficulty = true, catSelfieEnabled = true),
            migrated,
        )
        // Values differing from the defaults survive save and load, so the second load does not
        // migrate again.
        val changed = migrated.copy(mode = PlayMode.KOI_POND, maxPreyCount = 3, daylightBackdrop = false)
        repository.save(changed)
        assertEquals(changed, repository.load())
    }

    @Test
    fun valuesAreClampedOnSaveAndOnLoadAndAnUnknownModeFallsBackToCatTv() {
        // On save, 2 clamps to 1.6, 9 to 5 and -1 to 0.
        repository.save(GameSettings(mode = PlayMode.LASER_POINTER, preySpeedMultiplier = 2f, maxPreyCount = 9, audioVolume = -1f))
        assertEquals(1.6f, prefs.getFloat("prey_speed_mult", 0f))
        assertEquals(5, prefs.getInt("max_prey_count", 0))
        assertEquals(0f, prefs.getFloat("audio_volume", 1f))

        // A stored size of 3 clamps to 1.5 on load, and an unknown mode name becomes CAT_TV.
        prefs.edit().putFloat("prey_size_mult", 3f).putString("mode", "NO_SUCH_MODE").commit()
        val loaded = repository.load()
        assertEquals(1.5f, loaded.preySizeMultiplier)
        assertEquals(PlayMode.CAT_TV, loaded.mode)
    }
}
