/*
 * Builds the activity's full-screen Compose layout as up to three stacked layers: an optional cat
 * TV video view, a full-size game canvas view and the owner menu overlay. Every value shown is
 * read from the activity each time Content composes, and each menu callback is a handler object or
 * lambda that forwards back to the activity, so this class keeps no state of its own. Inside a
 * Box, later children draw above earlier ones, so declaration order sets the layering.
 */
package com.privovik.whiskerworld

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.ui.OwnerMenuOverlay

internal class MainActivityContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        Box(modifier = Modifier.fillMaxSize()) {
            // Cat TV surface — only shown in CAT_TV mode. The player view is
            // owned by MainActivity; the composable just hosts it.
            if (activity.uiSettings.mode == PlayMode.CAT_TV) {
                // Keyed on Unit, the effect starts once when this branch enters composition and is
                // disposed when it leaves, such as when the mode changes away from CAT_TV.
                DisposableEffect(Unit, effect = CatTvDisposableEffect(activity))
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // The factory builds the view once, while update also runs again on
                    // recomposition; catTvAspectRatio must be positive, because aspectRatio
                    // rejects zero or negative values.
                    AndroidView(
                        factory = CreateCatTvVideoView(activity),
                        modifier = Modifier.aspectRatio(activity.catTvAspectRatio),
                        update = ConfigureCatTvVideoView(activity),
                    )
                }
            }

            // Backdrop / gameplay overlay — always composited on top of cat TV
            // when present.
            AndroidView(
                factory = CreateGameCanvasView(activity),
                modifier = Modifier.fillMaxSize(),
            )

            // Owner pull-down menu — overlay on top of everything else when open.
            if (activity.ownerMenuOpen) {
                // A stored snapshot takes priority; the engine is asked for fresh stats only when
                // it is null, and that query repeats on every recomposition while the menu stays
                // open.
                val stats = activity.statsSnapshot ?: activity.gameEngine.snapshotStats()
                // The inline lambdas resolve the phrase and voice variant at the moment they are
                // invoked, not at composition, so each test press can pick different speech.
                OwnerMenuOverlay(
                    settings = activity.uiSettings,
                    stats = stats,
                    secondsToRotate = activity.autoRotateCountdownSec,
                    currentClipName = activity.currentCatTvClipTitle,
                    // Report only REAL clip count, not starter fillers.
                    downloadedClipCount = activity.catTvClips.count {
                        // Example: five clips, two of them starter fallbacks and one real clip
                        // with no file, report a count of 2.
                        !it.isStarterFallback && it.file != null
                    },
                    manifestClipCount = activity.catTvTotalExpected,
                    selfieCount = activity.selfieCount,
                    hasFrontCamera = activity.selfieCapturer.hasFrontCamera(),
                    versionName = activity.installedVersionName,
                    versionCode = activity.installedVersionCode,
                    updateState = activity.updateState,
                    onChange = OwnerSettingsChangedHandler(activity),
                    onClose = CloseOwnerMenuAction(activity),
                    onSkipClip = AdvanceCatTvClipAction(activity),
                    onRefreshAll = { activity.doRefreshClips() },
                    onRedownload = { activity.doRedownloadMissingClips() },
                    onTestSpeech = { emotion ->
                        activity.voice.speak(
                            activity.pickEmotionPhrase(emotion),
                            activity.pickEmotionVariant(),
                            emotion,
                        )
                    },
                    onTestDog = { activity.playCpDogEasterEgg() },
                    onSpeakPhrase = { phrase, emotion ->
                        activity.voice.speak(phrase, activity.pickEmotionVariant(), emotion)
                    },
                    onCheckForUpdate = CheckForUpdatesAction(activity),
                    onDownloadApk = StartUpdateDownloadHandler(activity),
                    onInstallDownloadedApk = InstallDownloadedApkHandler(activity),
                    onResetStats = ResetSessionStatsAction(activity),
                    onTestSound = PlayModeSoundAction(activity),
                    onOpenDownloadPage = OpenDownloadPageAction(activity),
                    onOpenInstallPermissionSettings = OpenInstallPermissionSettingsAction(activity),
                    onExit = FinishActivityAction(activity),
                )
            }
        }
    }
}
