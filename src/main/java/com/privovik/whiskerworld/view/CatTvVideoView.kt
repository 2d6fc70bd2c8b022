/*
 * Plays a list of video clips through a MediaPlayer that draws onto this TextureView's surface,
 * and falls back to a bundled raw video when a clip has no usable file. When the surface becomes
 * available, loadCurrentClip builds a new player and prepares it asynchronously. The prepared
 * listener starts playback unless paused, and the completion listener either moves to the next
 * clip or replays the current one. The isPrepared and isPaused flags are shared by all controls
 * and survive across clip loads. Destroying the surface or detaching the view releases both the
 * player and the surface, and resumePlayback rebuilds the player if it is missing.
 */
package com.privovik.whiskerworld.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import com.privovik.whiskerworld.R
import com.privovik.whiskerworld.cattv.CatTvPlaylistManager
import com.privovik.whiskerworld.cattv.ResolvedCatTvClip

class CatTvVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {

    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null

    /**
     * Starts as the starter fallback list, so a clip can be loaded before setClips is ever called.
     */
    private var clips: List<ResolvedCatTvClip> = CatTvPlaylistManager.starterFallbackList()

    private var currentIndex: Int = 0

    private var volume: Float = 0.85f
    private var audioEnabled: Boolean = true
    private var isPaused: Boolean = false
    /**
     * Gates every volume, pause and start call, because these MediaPlayer calls fail before
     * preparation completes; releasePlayer clears it.
     */
    private var isPrepared: Boolean = false
    private var activeClipId: String = ""

    var onCurrentClipChanged: ((String) -> Unit)? = null

    /** Reports intrinsic width/height ratio once MediaPlayer knows the video size. */
    var onVideoAspectRatioChanged: ((Float) -> Unit)? = null

    init {
        surfaceTextureListener = this
    }

    fun setClips(newClips: List<ResolvedCatTvClip>) {
        // An empty list is ignored, so clips never becomes empty and the modulo in
        // advanceToNextClip never divides by zero.
        if (newClips.isEmpty()) return

        val oldIds = clips.map { it.id }
        val newIds = newClips.map { it.id }
        // Detects the switch from the lone starter clip to a list with at least one real file,
        // which restarts playback at index 0 even though a player is already running.
        val wasStarterOnly = clips.size == 1 && clips[0].isStarterFallback
        val nowHasRealFiles = newClips.any { !it.isStarterFallback && it.file != null }

        clips = newClips
        // Keeps the index valid after the list shrinks; for example, index 4 with a new list of 3
        // resets to 0.
        if (currentIndex >= clips.size) currentIndex = 0

        if (wasStarterOnly && nowHasRealFiles) {
            currentIndex = 0
            // Start the first real clip immediately
            if (surface != null) {
                loadCurrentClip()
            }
        } else if (oldIds != newIds && mediaPlayer == null && surface != null) {
            loadCurrentClip()
        } else {
            clips.getOrNull(currentIndex)?.let { onCurrentClipChanged?.invoke(it.title) }
        }
    }

    fun advanceToNextClip() {
        if (clips.isEmpty()) return
        // Wraps around, so with 3 clips index 2 goes to 0.
        currentIndex = (currentIndex + 1) % clips.size
        if (surface != null) loadCurrentClip()
    }

    fun setVolume(newVolume: Float, soundEnabled: Boolean) {
        volume = newVolume.coerceIn(0f, 1f)
        audioEnabled = soundEnabled
        // When sound is disabled the player is set to volume 0 rather than paused, and the stored
        // volume is kept for when sound returns.
        val effectiveVolume = if (audioEnabled) volume else 0f
        try {
            if (isPrepared) mediaPlayer?.setVolume(effectiveVolume, effectiveVolume)
        } catch (e: Throwable) {
        }
    }

    fun pausePlayback() {
        // The flag is set before touching the player, so a prepare that finishes later will not
        // start playback.
        isPaused = true
        try {
            if (isPrepared && mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
        } catch (e: Throwable) {
        }
    }

    fun resumePlayback() {
        isPaused = false
        if (surface == null) return
        val mp = mediaPlayer
        // There is no player after a release, so resuming rebuilds one for the current clip.
        if (mp == null) {
            loadCurrentClip()
            return
        }
        if (isPrepared) {
            try {
                val effectiveVolume = if (audioEnabled) volume else 0f
                mp.setVolume(effectiveVolume, effectiveVolume)
                if (!mp.isPlaying) mp.start()
            } catch (e: Throwable) {
            }
        }
    }

    fun releasePlayer() {
        isPrepared = false
        activeClipId = ""
        // Each step has its own try, so a failure in setSurface or stop still lets release run and
        // the field be cleared.
        try { mediaPlayer?.setSurface(null) } catch (e: Throwable) {}
        try { mediaPlayer?.stop() } catch (e: Throwable) {}
        try { mediaPlayer?.release() } catch (e: Throwable) {}
        mediaPlayer = null
    }

    // --- Surface lifecycle ---

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Any earlier Surface is released before a new one wraps the new SurfaceTexture.
        surface?.release()
        surface = Surface(st)
        setTransform(null)
        loadCurrentClip()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        setTransform(null)
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        releasePlayer()
        surface?.release()
        surface = null
        // Returning true lets the TextureView release the SurfaceTexture now that neither the
        // player nor this view holds it.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        releasePlayer()
        surface?.release()
        surface = null
        super.onDetachedFromWindow()
    }

    // --- Internals ---

    private fun loadCurrentClip() {
        val outSurface = surface ?: return
        // If the index is out of range, the first starter clip is played.
        val clip = clips.getOrNull(currentIndex)
            ?: CatTvPlaylistManager.starterFallbackList().first()

        releasePlayer()
        isPrepared = false
        activeClipId = clip.id
        onCurrentClipChanged?.invoke(clip.title)

        val mp = MediaPlayer()
        mediaPlayer = mp

        mp.setSurface(outSurface)
        // Loops only a single-clip list; with more clips, the completion listener advances
        // instead.
        mp.isLooping = clips.size <= 1

        mp.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
            if (videoWidth > 0 && videoHeight > 0) {
                val ratio = videoWidth.toFloat() / videoHeight
                // The size callback is posted to the view's thread before the aspect-ratio
                // listener runs; for example, 1920x1080 gives about 1.78.
                post { onVideoAspectRatioChanged?.invoke(ratio) }
            }
        }

        mp.setOnPreparedListener { preparedPlayer ->
            if (mediaPlayer !== preparedPlayer) return@setOnPreparedListener
            isPrepared = true
            val effectiveVolume = if (audioEnabled) volume else 0f
            preparedPlayer.setVolume(effectiveVolume, effectiveVolume)
            preparedPlayer.isLooping = clips.size <= 1
            if (!isPaused) {
                try {
                    preparedPlayer.start()
                } catch (e: Throwable) {
                }
            }
        }

        mp.setOnCompletionListener { finishedPlayer ->
            if (mediaPlayer !== finishedPlayer) return@setOnCompletionListener
            if (clips.size > 1 && !isPaused) {
                advanceToNextClip()
            } else if (!isPaused) {
                try {
                    finishedPlayer.seekTo(0)
                    finishedPlayer.start()
                } catch (e: Throwable) {
                }
            }
        }

        mp.setOnErrorListener { _, _, _ ->
            if (clip.file != null) loadStarterFallback()
            true
        }

        try {
            val file = clip.file
            // A missing or zero-length file falls back to the bundled raw resource.
            if (file != null && file.exists() && file.length() > 0) {
                mp.setDataSource(file.absolutePath)
            } else {
                val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.cattv_starter}")
                mp.setDataSource(context, uri)
            }
            mp.prepareAsync()
        } catch (e: Throwable) {
            if (clip.file != null) loadStarterFallback()
        }
    }

    /**
     * Loops the bundled video under a fixed id and title. Because it has no completion or error
     * listener, it keeps playing until another load or release.
     */
    private fun loadStarterFallback() {
        val outSurface = surface ?: return

        releasePlayer()
        isPrepared = false
        activeClipId = "starter_feeder"
        onCurrentClipChanged?.invoke("Backyard Bird Feeder")

        val mp = MediaPlayer()
        mediaPlayer = mp

        mp.setSurface(outSurface)
        mp.isLooping = true

        mp.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
            if (videoWidth > 0 && videoHeight > 0) {
                val ratio = videoWidth.toFloat() / videoHeight
                post { onVideoAspectRatioChanged?.invoke(ratio) }
            }
        }

        mp.setOnPreparedListener { preparedPlayer ->
            if (mediaPlayer !== preparedPlayer) return@setOnPreparedListener
            isPrepared = true
            val effectiveVolume = if (audioEnabled) volume else 0f
            preparedPlayer.setVolume(effectiveVolume, effectiveVolume)
            if (!isPaused) {
                try {
                    preparedPlayer.start()
                } catch (e: Throwable) {
                }
            }
        }

        try {
            val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.cattv_starter}")
            mp.setDataSource(context, uri)
            mp.prepareAsync()
        } catch (e: Throwable) {
        }
    }
}
