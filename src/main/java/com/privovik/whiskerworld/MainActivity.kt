/*
 * Runs the whole app as one Compose screen. onCreate builds the settings store, audio, haptics,
 * voice and selfie helpers, then a GameEngine whose callbacks route back here to play sounds and
 * haptics, open the owner menu, save auto-rotated modes, take selfies and advance Cat TV.
 * Compose-observable fields hold settings, menu, stats, Cat TV and update state for
 * MainActivityContent to read. Owner edits come back through handleOwnerSettingsChange, which
 * sanitizes them, applies them to the engine and outputs, and saves them. Update checks and Cat TV
 * syncs run in lifecycleScope, with their blocking work moved to the IO dispatcher.
 */
package com.privovik.whiskerworld

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.privovik.whiskerworld.audio.CatAudioEngine
import com.privovik.whiskerworld.cattv.CatTvPlaylistManager
import com.privovik.whiskerworld.engine.GameEngine
import com.privovik.whiskerworld.engine.GameEngine.AudioCue
import com.privovik.whiskerworld.engine.GameEngine.HapticCue
import com.privovik.whiskerworld.haptics.HapticFeedbackHelper
import com.privovik.whiskerworld.model.CatStatsSnapshot
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.model.SettingsRepository
import com.privovik.whiskerworld.selfie.CatSelfieCapturer
import com.privovik.whiskerworld.update.PounceUpdateChecker
import com.privovik.whiskerworld.update.UpdateCheckState
import com.privovik.whiskerworld.update.UpdateInfo
import com.privovik.whiskerworld.view.CatTvVideoView
import com.privovik.whiskerworld.view.GameCanvasView
import com.privovik.whiskerworld.voice.CatVoice
import com.privovik.whiskerworld.voice.VoiceEmotion
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's only screen: the play field, Cat TV and the owner menu. It owns the engine, the
 * audio, haptics, voice and selfie helpers, and the state that MainActivityContent shows.
 */
class MainActivity : ComponentActivity() {

    /**
     * Loaded once in onCreate. It is saved again after every owner change and every auto-rotation,
     * so stored settings follow the engine.
     */
    private lateinit var settingsRepository: SettingsRepository
    /**
     * This field and the helpers below are assigned only in onCreate. Reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var gameEngine: GameEngine
        private set
    lateinit var audioEngine: CatAudioEngine
        private set
    lateinit var hapticHelper: HapticFeedbackHelper
        private set
    lateinit var voice: CatVoice
        private set
    lateinit var selfieCapturer: CatSelfieCapturer
        private set

    /**
     * Holds defaults until onCreate loads the stored settings. It is always replaced with a whole
     * new object, never mutated, so Compose sees each change.
     */
    var uiSettings by mutableStateOf(GameSettings())
        private set
    /**
     * While true, onResume leaves the game loop and Cat TV paused. openOwnerMenu sets it and
     * closeOwnerMenu clears it.
     */
    var ownerMenuOpen by mutableStateOf(false)
        private set
    /**
     * Taken from the engine when the menu opens. The setter is public, so other code can replace
     * it.
     */
    var statsSnapshot by mutableStateOf<CatStatsSnapshot?>(null)
    /**
     * Copied from the engine only when the menu opens or settings change. Nothing in this class
     * ticks it down.
     */
    var autoRotateCountdownSec by mutableIntStateOf(0)
        private set

    /**
     * Both views are assigned from outside this class and start null. Every use goes through ?.,
     * so calls made before assignment do nothing.
     */
    var gameCanvasView: GameCanvasView? = null
    var catTvVideoView: CatTvVideoView? = null
    /**
     * Starts from the starter fallback list until something assigns a new list.
     */
    var catTvClips by mutableStateOf(CatTvPlaylistManager.starterFallbackList())
    var catTvTotalExpected by mutableIntStateOf(0)
    /**
     * Defaults to 16:9 (about 1.78).
     */
    var catTvAspectRatio by mutableFloatStateOf(16f / 9f)
    var currentCatTvClipTitle by mutableStateOf("")
    /**
     * Holds the running sync so that starting a new one cancels the old one first.
     */
    private var catTvSyncJob: Job? = null

    var selfieCount by mutableIntStateOf(0)
    var updateState by mutableStateOf<UpdateCheckState>(UpdateCheckState.Idle)
    /**
     * Read from the package manager once, on first access. A null versionName becomes an empty
     * string.
     */
    val installedVersionName: String by lazy { packageInfo().versionName.orEmpty() }
    /**
     * Compared against the manifest's versionCode by the update check.
     */
    val installedVersionCode: Long by lazy { packageInfo().longVersionCode }

    /**
     * The order matters: settings load before the engine is built from them, and every helper
     * exists before the engine, whose callbacks use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsRepository = SettingsRepository(this)
        uiSettings = settingsRepository.load()
        audioEngine = CatAudioEngine(this)
        hapticHelper = HapticFeedbackHelper(this)
        voice = CatVoice(this)
        // The count is read once here. Later counts reach this activity through the callback
        // passed to the capturer.
        selfieCapturer = CatSelfieCapturer(this, MainActivitySelfieCountCallback(this))
        selfieCount = selfieCapturer.savedSelfieCount()
        // Method references tie each engine event to this activity. Audio and haptic cues are enum
        // values translated in playAudioCue and playHapticCue.
        gameEngine = GameEngine(
            initialSettings = uiSettings,
            onAudioCue = ::playAudioCue,
            onHapticCue = ::playHapticCue,
            onOwnerMenuUnlocked = ::openOwnerMenu,
            onModeAutoRotated = ::handleModeAutoRotated,
            onCatSelfieRequested = ::requestCatSelfie,
            onCatTvNextClipRequested = AdvanceCatTvClipAction(this),
        )
        // catTvVideoView is still null at this point, so only the audio engine and haptics receive
        // the settings here.
        applyToOutputs(uiSettings)
        setContent { MainActivityContent(this).Content() }
        // The first sync keeps the existing clip cache.
        syncCatTvClips(clearCache = false)
        // Automatic check: the UI changes only if an update is found.
        checkForUpdates(false)
    }

    /**
     * Audio always resumes, but the loop and playback resume only when the menu is closed.
     * Returning to the app with the menu open keeps the game paused.
     */
    override fun onResume() {
        super.onResume()
        audioEngine.resume()
        if (!ownerMenuOpen) {
            gameCanvasView?.resumeLoop()
            catTvVideoView?.resumePlayback()
        }
    }

    /**
     * Everything is paused before super.onPause, mirroring the resume order.
     */
    override fun onPause() {
        gameCanvasView?.pauseLoop()
        catTvVideoView?.pausePlayback()
        audioEngine.pause()
        super.onPause()
    }

    /**
     * Releases the video player, audio and speech engine. None of them is used again after this.
     */
    override fun onDestroy() {
        catTvVideoView?.releasePlayer()
        audioEngine.release()
        voice.shutdown()
        super.onDestroy()
    }

    /**
     * Called for every owner edit. The settings are sanitized once, and that same object goes to
     * UI state, engine, outputs and storage.
     */
    fun handleOwnerSettingsChange(updated: GameSettings) {
        val safe = updated.sanitized()
        // Asks for the camera only when selfies go from off to on without a grant. The setting is
        // stored even if the user denies it, and requestSelfie checks the permission again anyway.
        if (safe.catSelfieEnabled && !uiSettings.catSelfieEnabled &&
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
        uiSettings = safe
        gameEngine.applySettings(safe)
        applyToOutputs(safe)
        settingsRepository.save(safe)
        // Read after applySettings so the countdown reflects the new settings.
        autoRotateCountdownSec = gameEngine.secondsUntilAutoRotate
        // Redraws the heatmap overlay, whose switch may have just changed.
        gameCanvasView?.refreshHeatmapOverlay()
    }

    fun closeOwnerMenu() {
        ownerMenuOpen = false
        gameCanvasView?.resumeLoop()
        catTvVideoView?.resumePlayback()
    }

    /**
     * Refresh deletes the cache directory first. Re-download syncs with cached files kept.
     */
    fun doRefreshClips() = syncCatTvClips(clearCache = true)

    fun doRedownloadMissingClips() = syncCatTvClips(clearCache = false)

    /** The automatic check (false) shows nothing unless an update is available. */
    fun checkForUpdates(userInitiated: Boolean) {
        // Only a user-started check shows the Checking state.
        if (userInitiated) updateState = UpdateCheckState.Checking
        // The lazy version code is read on the main thread before the coroutine starts.
        val installed = installedVersionCode
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { PounceUpdateChecker.checkForUpdate(installed) }
            // For automatic checks, UpToDate and Failed results are dropped, so the previous state
            // stays.
            if (userInitiated || result is UpdateCheckState.Available) updateState = result
        }
    }

    /**
     * Sets 0% first. The result then replaces the state with Downloaded on success or Failed when
     * downloadApk returns null.
     */
    fun startUpdateDownload(info: UpdateInfo) {
        updateState = UpdateCheckState.Downloading(info, 0)
        val progress = MainActivityApkDownloadCallback(this, info)
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) { PounceUpdateChecker.downloadApk(this@MainActivity, info, progress) }
            updateState = if (file != null) {
                UpdateCheckState.Downloaded(file, info)
            } else {
                UpdateCheckState.Failed("Download of ${info.versionName} failed")
            }
        }
    }

    /**
     * Without install permission, this opens the system settings page and returns. The user must
     * tap Install again afterwards.
     */
    fun installDownloadedApk(file: File, info: UpdateInfo) {
        if (!packageManager.canRequestPackageInstalls()) {
            PounceUpdateChecker.openInstallPermissionSettings(this)
            return
        }
        PounceUpdateChecker.installApk(this, file)
    }

    /**
     * phrases must not be empty, because random() throws on an empty list.
     */
    fun pickEmotionPhrase(emotion: VoiceEmotion): String = emotion.phrases.random()

    /**
     * Returns a value in [0.9, 1.1). For example, nextFloat 0.5 gives 0.9 + 0.1 = 1.0.
     */
    fun pickEmotionVariant(): Float = 0.9f + Random.nextFloat() * 0.2f

    fun playCpDogEasterEgg() {
        voice.speak("Woof! Woof woof!", 0.6f, VoiceEmotion.GRUMPY)
    }

    /**
     * Pauses play before taking the stats snapshot, and sets the flag last so the menu shows the
     * fresh values.
     */
    private fun openOwnerMenu() {
        gameCanvasView?.pauseLoop()
        catTvVideoView?.pausePlayback()
        statsSnapshot = gameEngine.snapshotStats()
        autoRotateCountdownSec = gameEngine.secondsUntilAutoRotate
        ownerMenuOpen = true
    }

    /**
     * The engine has already changed mode. Its settings are copied back so the UI and storage
     * match, and the ambient sound follows the new mode.
     */
    private fun handleModeAutoRotated(mode: PlayMode) {
        uiSettings = gameEngine.settings
        settingsRepository.save(uiSettings)
        audioEngine.setAmbientMode(mode)
    }

    /**
     * When selfies are off, the request is ignored silently.
     */
    private fun requestCatSelfie() {
        if (uiSettings.catSelfieEnabled) selfieCapturer.requestSelfie()
    }

    /**
     * Pushes volume, real-audio flag, ambient mode and haptics to their outputs. The video view is
     * skipped while it is null.
     */
    private fun applyToOutputs(settings: GameSettings) {
        audioEngine.setVolume(settings.audioVolume)
        audioEngine.realAudioEnabled = settings.realAudioEnabled
        audioEngine.setAmbientMode(settings.mode)
        hapticHelper.enabled = settings.hapticsEnabled
        catTvVideoView?.setVolume(settings.audioVolume, settings.realAudioEnabled)
    }

    /**
     * Cancels any earlier sync before starting a new one. The cache deletion runs on the IO
     * dispatcher inside the same job.
     */
    private fun syncCatTvClips(clearCache: Boolean) {
        catTvSyncJob?.cancel()
        catTvSyncJob = lifecycleScope.launch {
            if (clearCache) withContext(Dispatchers.IO) { File(filesDir, "cattv_cache").deleteRecursively() }
            CatTvPlaylistManager.syncClipsInBackground(this@MainActivity, CatTvClipsLoadedHandler(this@MainActivity))
        }
    }

    /**
     * The when is exhaustive over AudioCue, so a new cue will not compile until it gets a branch
     * here. BUG_BUZZ_ON and BUG_BUZZ_OFF switch an ongoing sound instead of playing a one-shot.
     */
    private fun playAudioCue(cue: AudioCue) {
        when (cue) {
            AudioCue.BIRD_CHIRP -> audioEngine.playBirdChirp()
            AudioCue.BIRD_CHIRP_SOFT -> audioEngine.playBirdChirp(soft = true)
            AudioCue.MOUSE_SQUEAK -> audioEngine.playMouseSqueak()
            AudioCue.RUSTLE -> audioEngine.playRustle()
            AudioCue.RUSTLE_SOFT -> audioEngine.playRustle(soft = true)
            AudioCue.WATER_PLOP -> audioEngine.playWaterPlop()
            AudioCue.WATER_SPLASH -> audioEngine.playWaterPlop(bigSplash = true)
            AudioCue.SPARK_BURST -> audioEngine.playSparkShimmer()
            AudioCue.MINI_SPARK_CATCH -> audioEngine.playSparkShimmer(mini = true)
            AudioCue.CHICKADEE_CALL -> audioEngine.playChickadeeCall()
            AudioCue.CHICKADEE_CALL_SOFT -> audioEngine.playChickadeeCall(soft = true)
            AudioCue.WING_FLUTTER -> audioEngine.playWingFlutter()
            AudioCue.WING_FLUTTER_STARTLED -> audioEngine.playWingFlutter(startled = true)
            AudioCue.CHIPMUNK_CHATTER -> audioEngine.playChipmunkChatter()
            AudioCue.CHIPMUNK_CHATTER_EXCITED -> audioEngine.playChipmunkChatter(excited = true)
            AudioCue.SEED_PECK -> audioEngine.playSeedPeck()
            AudioCue.SCAMPER_RUSTLE -> audioEngine.playScamperRustle()
            AudioCue.BUG_SPLAT -> audioEngine.playBugSplat()
            AudioCue.BUG_BUZZ_ON -> audioEngine.setBugBuzzActive(true)
            AudioCue.BUG_BUZZ_OFF -> audioEngine.setBugBuzzActive(false)
            AudioCue.LASER_CLICK -> audioEngine.playLaserClick()
            AudioCue.STRING_WHIP -> audioEngine.playStringWhip()
            AudioCue.CAT_TV_REACT -> audioEngine.playCatTvReact()
        }
    }

    /**
     * Exhaustive over HapticCue, like playAudioCue.
     */
    private fun playHapticCue(cue: HapticCue) {
        when (cue) {
            HapticCue.CATCH -> hapticHelper.triggerCatchHaptic()
            HapticCue.WATER_TAP -> hapticHelper.triggerWaterTapHaptic()
            HapticCue.MENU_UNLOCK -> hapticHelper.triggerMenuUnlockHaptic()
        }
    }

    /**
     * Flags 0 returns basic package info only.
     */
    private fun packageInfo() = packageManager.getPackageInfo(packageName, 0)

    private companion object {
        // Request code passed with the camera permission prompt.
        const val REQUEST_CAMERA = 41
    }
}
