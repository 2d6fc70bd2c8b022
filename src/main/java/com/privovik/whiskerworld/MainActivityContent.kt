package com.privovik.whiskerworld

import android.view.View
import android.widget.FrameLayout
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
                // Refcount attach/detach and defer the actual detach so a
                // transient detach->reattach doesn't tear down the player.
                DisposableEffect(Unit) {
                    // Each hosting composition adds one reference. Only the 0 -> 1 transition
                    // binds the surface, and only 1 -> 0 schedules the detach.
                    activity.catTvAttachCount += 1
                    if (activity.catTvAttachCount == 1) {
                        // A detach left pending by an earlier dispose must be cancelled, or it
                        // would unbind the surface that is about to be attached again.
                        activity.catTvDetachJob?.cancel()
                        activity.catTvDetachJob = null
                        // Binding happens once per attach cycle, not on every recomposition,
                        // because the DisposableEffect key is Unit.
                        activity.catTvMpv.attachSurface(activity.catTvMpvView.holder.surface)
                        // Restart the advance timer from "now".
                        activity.catTvLastAdvanceMs = System.currentTimeMillis()
                        // Preload the first real cat clip now that the surface
                        // is bound.
                        val firstReal = activity.catTvClips.firstOrNull { !it.isStarterFallback }
                        // Starter fallback clips are skipped. A real clip whose file is null has
                        // nothing on disk to load, so nothing is preloaded.
                        val firstFile = firstReal?.file
                        // If the first real clip is already the current one, reloading it is
                        // skipped so playback is not restarted.
                        if (firstReal != null && firstFile != null &&
                            firstReal.filename != activity.catTvCurrentClipName
                        ) {
                            // The pending name is recorded before the load is issued.
                            activity.catTvPendingClipName = firstReal.filename
                            activity.catTvMpv.loadFile(firstFile.absolutePath)
                        }
                    }
                    onDispose {
                        activity.catTvAttachCount -= 1
                        // The detach is deferred and not done here, so a quick dispose followed by
                        // a re-enter keeps the player bound.
                        if (activity.catTvAttachCount == 0) {
                            activity.catTvDetachJob?.cancel()
                            // Schedule the actual detach; a reattach cancels it.
                            activity.scheduleCatTvDetach()
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // The aspect ratio sizes the video inside the black, centered box, so the
                    // unused area shows as black bars.
                    AndroidView(
                        factory = { _ ->
                            FrameLayout(activity).apply {
                                // The player view is a single instance owned by the activity. Each
                                // factory call wraps it in a new FrameLayout.
                                addView(
                                    activity.catTvMpvView,
                                    FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.aspectRatio(activity.catTvAspectRatio),
                        // update runs every recomposition — cheap, just toggles View.visibility.
                        update = { container ->
                            container.visibility =
                                if (activity.catTvShowVideo) View.VISIBLE else View.GONE
                        },
                    )
                }
            }

            // Backdrop / gameplay overlay — always composited on top of cat TV
            // when present.
            AndroidView(
                factory = { activity.backdropView },
                modifier = Modifier.fillMaxSize(),
            )

            // Owner pull-down menu — overlay on top of everything else when open.
            if (activity.ownerMenuOpen) {
                // A cached stats snapshot is preferred. Fresh stats are taken from the engine only
                // when none is cached.
                val stats = activity.statsSnapshot ?: activity.gameEngine.snapshotStats()
                OwnerMenuOverlay(
                    settings = activity.uiSettings,
                    stats = stats,
                    secondsToRotate = activity.autoRotateCountdownSec,
                    currentClipName = activity.currentCatTvClipTitle,
                    // Report only REAL clip count, not starter fillers.
                    downloadedClipCount = activity.catTvClips.count {
                        // For example, three real clips where one has no file report a count of 2.
                        !it.isStarterFallback && it.file != null
                    },
                    manifestClipCount = activity.catTvTotalExpected,
                    selfieCount = activity.selfieCount,
                    hasFrontCamera = activity.selfieCapturer.hasFrontCamera(),
                    versionName = activity.installedVersionName,
                    versionCode = activity.installedVersionCode,
                    updateState = activity.updateState,
                    onChange = { activity.persistSettings(it) },
                    onClose = { activity.ownerMenuOpen = false },
                    onSkipClip = { activity.catTvAdvanceFromUser() },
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
                    onCheckForUpdate = { activity.doCheckForUpdate() },
                    onDownloadApk = { activity.doDownloadApk() },
                    onInstallDownloadedApk = { activity.doInstallDownloadedApk() },
                )
            }
        }
    }
}
