/*
 * Plays the game's sound effects in two ways: preloaded raw clips through SoundPool, with a
 * looping ambience track through MediaPlayer, or sounds synthesized in code as PCM. Real clips are
 * used while real audio is enabled, a context was given and the clip has finished loading;
 * otherwise the sound is synthesized. Synthesis runs on one background executor, which hands each
 * finished sample array to a bounded voice list. A dedicated mixer thread sums those voices in
 * fixed-size chunks and streams them to a mono 16-bit AudioTrack. Nothing is heard until resume()
 * creates the track and the mixer thread and sets isPlaying; pause() drops voices and stops the
 * loops, and release() shuts everything down for good.
 */
package com.privovik.whiskerworld.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Process
import com.privovik.whiskerworld.R
import com.privovik.whiskerworld.model.PlayMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * With a null context no SoundPool or ambience player is ever created, so every sound is
 * synthesized.
 */
class CatAudioEngine(context: Context? = null) {

    /**
     * Null when no context was passed, which disables both the clip path and the ambience path.
     */
    private val appContext: Context? = context?.applicationContext

    /**
     * One synthesized sound being mixed; the mixer advances position by up to CHUNK_SAMPLES each
     * pass and multiplies gain by the master volume at mix time.
     */
    private class Voice(
        val samples: ShortArray,
        var position: Int = 0,
        val gain: Float = 1f
    )

    private companion object {
        /**
         * When the list is full, addVoice evicts the oldest voice (index 0) to make room for the
         * new one.
         */
        const val MAX_VOICES = 8
        /**
         * Number of samples mixed and written per mixer pass; the duration of a chunk depends on
         * SoundSynthesizer.SAMPLE_RATE.
         */
        const val CHUNK_SAMPLES = 1024
        /**
         * Scaled by master volume, e.g. 0.24 * 0.85 gives an ambience volume of 0.204.
         */
        const val AMBIENT_GAIN = 0.24f
        const val BUG_BUZZ_GAIN = 0.55f
    }

    /**
     * Advanced once per synth request so that each seed passed to a producer differs.
     */
    private val seedCounter = AtomicLong(101L)
    /**
     * Shared by playBirdChirp and playCatTvReact, so calls to one shift the clip sequence of the
     * other.
     */
    private val chirpCycle = AtomicInteger(0)

    /**
     * A single thread runs synth jobs one at a time in submission order; daemon so it does not
     * keep the process alive.
     */
    private val synthExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "WhiskerSynth").apply { isDaemon = true }
    }

    /**
     * Both are created lazily by resume() and guarded by stateLock.
     */
    private var audioTrack: AudioTrack? = null
    private var mixerThread: Thread? = null

    private val voiceLock = Any()
    /**
     * Touched by the executor thread in addVoice, by the mixer thread, and by pause/release
     * callers, so every access holds voiceLock.
     */
    private val activeVoices = ArrayList<Voice>(MAX_VOICES)

    /**
     * A java.lang.Object rather than Any, so that wait() and notifyAll() can be called on it.
     */
    private val stateLock = Object()

    /**
     * Volatile because the mixer and executor threads read these flags without taking a lock.
     */
    @Volatile private var isReleased = false
    @Volatile private var isPlaying = false
    @Volatile private var masterVolume = 0.85f
    @Volatile var realAudioEnabled: Boolean = true
        set(value) {
            // Enabling may start the ambience, given the mode and state; disabling pauses it and
            // stops the buzz loop.
            field = value
            syncAmbientPlayerState()
            if (!value) stopBugBuzzStream()
        }
    @Volatile private var currentMode: PlayMode = PlayMode.CAT_TV
    /**
     * Remembered so the buzz loop can start later, once its clip finishes loading or on resume().
     */
    @Volatile private var bugBuzzRequested = false

    private var soundPool: SoundPool? = null
    /**
     * Concurrent because the load-complete callback writes it while callers of the play methods
     * read it.
     */
    private val loadedSoundIds = ConcurrentHashMap<Int, Boolean>()
    private val soundResToPoolId = HashMap<Int, Int>()
    private val poolIdToRes = HashMap<Int, Int>()

    /**
     * 0 means no buzz loop is running; SoundPool returns nonzero stream ids on success.
     */
    private var bugBuzzStreamId: Int = 0
    private val buzzLock = Any()

    private var ambientPlayer: MediaPlayer? = null
    private val ambientLock = Any()

    init {
        if (appContext != null) {
            initSoundPool(appContext)
        }
    }

    /**
     * Builds a pool with at most 6 simultaneous streams; if building fails, soundPool stays null
     * and every clip request falls back to synthesis.
     */
    private fun initSoundPool(ctx: Context) {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val pool = try {
            SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(attrs)
                .build()
        } catch (_: Throwable) {
            return
        }

        // Status 0 means the load succeeded and marks the sample playable; if the buzz was
        // requested before its clip arrived, the loop starts here.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                loadedSoundIds[sampleId] = true
                if (bugBuzzRequested) {
                    val buzzPoolId = soundResToPoolId[R.raw.real_bug_buzz]
                    if (buzzPoolId != null && sampleId == buzzPoolId) {
                        startBugBuzzStreamIfReady()
                    }
                }
            }
        }

        // Preload all raw clips.
        val rawClips = intArrayOf(
            R.raw.real_chickadee,
            R.raw.real_bird_chirp,
            R.raw.real_sparrow,
            R.raw.real_chipmunk,
            R.raw.real_mouse_squeak,
            R.raw.real_bug_buzz
        )

        for (resId in rawClips) {
            try {
                // Loading is asynchronous: a nonzero id is recorded now, but the sample is played
                // only after the listener marks it loaded.
                val sid = pool.load(ctx, resId, 1)
                if (sid != 0) {
                    soundResToPoolId[resId] = sid
                    poolIdToRes[sid] = resId
                }
            } catch (_: Throwable) {
                // ignore
            }
        }

        soundPool = pool
    }

    // ----------------------------
    // Public API
    // ----------------------------

    fun setVolume(volume: Float) {
        // For example, 1.4 becomes 1 and -0.2 becomes 0.
        val clamped = volume.coerceIn(0f, 1f)
        masterVolume = clamped

        // Apply immediately to running loops.
        synchronized(ambientLock) {
            val vol = (AMBIENT_GAIN * clamped).coerceIn(0f, 1f)
            try { ambientPlayer?.setVolume(vol, vol) } catch (_: Throwable) {}
        }
        synchronized(buzzLock) {
            // Only adjusts a running stream; a later start reads masterVolume itself.
            if (bugBuzzStreamId != 0) {
                val vol = (BUG_BUZZ_GAIN * clamped).coerceIn(0f, 1f)
                try { soundPool?.setVolume(bugBuzzStreamId, vol, vol) } catch (_: Throwable) {}
            }
        }
    }

    fun setAmbientMode(mode: PlayMode) {
        currentMode = mode
        // Leaving BUG_HUNT clears the buzz request; the ambience is then re-evaluated for the new
        // mode.
        if (mode != PlayMode.BUG_HUNT) {
            setBugBuzzActive(false)
        }
        syncAmbientPlayerState()
    }

    fun setBugBuzzActive(active: Boolean) {
        // The request is stored before the checks so that a start refused now can still happen
        // later, from the load listener or resume().
        bugBuzzRequested = active
        if (!active) {
            stopBugBuzzStream()
            return
        }
        if (isReleased || !isPlaying || masterVolume <= 0.005f) return
        if (realAudioEnabled) {
            startBugBuzzStreamIfReady()
        } else {
            // Synth fallback when real audio is disabled.
            enqueueSynth(BUG_BUZZ_GAIN) { seed -> SoundSynthesizer.synthesizeBugBuzz(seed) }
        }
    }

    fun playBirdChirp(soft: Boolean = false) {
        val cycle = chirpCycle.getAndIncrement()
        // Even cycles pick bird_chirp and odd cycles pick sparrow, e.g. cycle 0 gives bird_chirp
        // and cycle 1 gives sparrow.
        val resId = if (cycle % 2 == 0) R.raw.real_bird_chirp else R.raw.real_sparrow
        val gain = if (soft) 0.58f else 0.92f
        playRealOrSynth(resId, gain, 0.93f, 1.07f) { seed ->
            SoundSynthesizer.synthesizeBirdChirp(seed, soft)
        }
    }

    fun playMouseSqueak() {
        playRealOrSynth(R.raw.real_mouse_squeak, 0.95f, 0.95f, 1.08f) { seed ->
            SoundSynthesizer.synthesizeMouseSqueak(seed)
        }
    }

    fun playRustle(soft: Boolean = false) {
        enqueueSynth(gain = if (soft) 0.72f else 0.95f) { seed ->
            SoundSynthesizer.synthesizeRustle(seed, soft)
        }
    }

    fun playWaterPlop(bigSplash: Boolean = false) {
        enqueueSynth(gain = 1f) { seed ->
            SoundSynthesizer.synthesizeWaterPlop(seed, bigSplash)
        }
    }

    fun playSparkShimmer(mini: Boolean = false) {
        enqueueSynth(gain = if (mini) 0.85f else 1f) { seed ->
            SoundSynthesizer.synthesizeSparkShimmer(seed, mini)
        }
    }

    fun playChickadeeCall(soft: Boolean = false) {
        val gain = if (soft) 0.60f else 0.94f
        playRealOrSynth(R.raw.real_chickadee, gain, 0.94f, 1.06f) { seed ->
            SoundSynthesizer.synthesizeChickadeeCall(seed, soft)
        }
    }

    fun playWingFlutter(startled: Boolean = false) {
        enqueueSynth(gain = if (startled) 0.95f else 0.72f) { seed ->
            SoundSynthesizer.synthesizeWingFlutter(seed, startled)
        }
    }

    fun playChipmunkChatter(excited: Boolean = false) {
        val gain = if (excited) 0.98f else 0.82f
        // Excited raises the random pitch range from 0.94–1.03 to 1.02–1.12.
        val pitchMin = if (excited) 1.02f else 0.94f
        val pitchMax = if (excited) 1.12f else 1.03f
        playRealOrSynth(R.raw.real_chipmunk, gain, pitchMin, pitchMax) { seed ->
            SoundSynthesizer.synthesizeChipmunkChatter(seed, excited)
        }
    }

    fun playSeedPeck() {
        enqueueSynth(gain = 0.82f) { seed ->
            SoundSynthesizer.synthesizeSeedPeck(seed)
        }
    }

    fun playScamperRustle() {
        enqueueSynth(gain = 0.88f) { seed ->
            SoundSynthesizer.synthesizeScamperRustle(seed)
        }
    }

    fun playBugSplat() {
        stopBugBuzzStream()
        enqueueSynth(gain = 0.95f) { seed ->
            SoundSynthesizer.synthesizeBugSplat(seed)
        }
    }

    fun playLaserClick() {
        enqueueSynth(gain = 0.85f) { seed ->
            SoundSynthesizer.synthesizeLaserZip(seed)
        }
    }

    /**
     * Queues two synthesized voices that the mixer layers together.
     */
    fun playStringWhip() {
        enqueueSynth(gain = 0.88f) { seed ->
            SoundSynthesizer.synthesizeRustle(seed, false)
        }
        enqueueSynth(gain = 0.62f) { seed ->
            SoundSynthesizer.synthesizeWingFlutter(seed, false)
        }
    }

    fun playCatTvReact() {
        // The profile cycles through 0, 1 and 2; for example, cycle 5 gives 2, which selects
        // bird_chirp.
        val profile = chirpCycle.getAndIncrement() % 3
        val resId = when (profile) {
            0 -> R.raw.real_chickadee
            1 -> R.raw.real_sparrow
            else -> R.raw.real_bird_chirp
        }
        playRealOrSynth(resId, 0.95f, 0.96f, 1.08f) { seed ->
            SoundSynthesizer.synthesizeBirdChirp(seed, false)
        }
        // The startled wing flutter is always synthesized and layered over the call.
        enqueueSynth(gain = 0.85f) { seed ->
            SoundSynthesizer.synthesizeWingFlutter(seed, true)
        }
    }

    fun resume() {
        // Creates the track and thread if missing, sets isPlaying and wakes the mixer waiting on
        // stateLock.
        synchronized(stateLock) {
            if (isReleased) return
            ensureAudioTrackAndThread()
            // A failure of play() is swallowed, and isPlaying is still set.
            try { audioTrack?.play() } catch (_: Throwable) {}
            isPlaying = true
            stateLock.notifyAll()
        }
        // Runs after the lock is released, since these paths check isPlaying, which is now true.
        syncAmbientPlayerState()
        if (bugBuzzRequested && realAudioEnabled) {
            startBugBuzzStreamIfReady()
        }
    }

    fun pause() {
        // Voices are cleared first so that a later resume does not continue old sounds.
        synchronized(voiceLock) { activeVoices.clear() }
        stopBugBuzzStream()
        pauseAmbientPlayer()
        synchronized(stateLock) {
            isPlaying = false
            try {
                audioTrack?.apply {
                    if (playState == AudioTrack.PLAYSTATE_PLAYING) pause()
                    // Flushing discards audio already queued in the track, so it is not heard on
                    // resume.
                    flush()
                }
            } catch (_: Throwable) {}
            stateLock.notifyAll()
        }
    }

    /**
     * Irreversible: afterwards resume() returns at once, and every play path sees isReleased.
     */
    fun release() {
        synchronized(voiceLock) { activeVoices.clear() }
        stopBugBuzzStream()
        releaseAmbientPlayer()

        val threadToJoin: Thread?
        synchronized(stateLock) {
            // Setting the flags and notifying under the lock lets the mixer's wait loop see
            // isReleased and return.
            isReleased = true
            isPlaying = false
            threadToJoin = mixerThread
            mixerThread = null
            stateLock.notifyAll()
        }

        if (threadToJoin != null) {
            // Waits at most 250 ms for the mixer to exit before the track is stopped and released.
            try { threadToJoin.join(250) } catch (_: InterruptedException) {}
        }

        synchronized(stateLock) {
            try { audioTrack?.stop() } catch (_: Throwable) {}
            try { audioTrack?.release() } catch (_: Throwable) {}
            audioTrack = null
        }

        try { soundPool?.release() } catch (_: Throwable) {}
        soundPool = null
        loadedSoundIds.clear()

        // shutdownNow drops queued synth jobs; a later execute throws, and enqueueSynth catches
        // that.
        synthExecutor.shutdownNow()
    }

    // ----------------------------
    // SoundPool + fallbacks
    // ----------------------------

    private fun playRealOrSynth(
        resId: Int,
        gain: Float,
        pitchMin: Float,
        pitchMax: Float,
        synthFallback: (seedIn: Long) -> ShortArray
    ) {
        // Silent while paused, released, or when the volume is effectively zero.
        if (isReleased || !isPlaying || masterVolume <= 0.005f) return

        val pool = soundPool
        val poolId = soundResToPoolId[resId]

        if (realAudioEnabled && pool != null && poolId != null && loadedSoundIds[poolId] == true) {
            val vol = (masterVolume * gain).coerceIn(0f, 1f)
            // For example, pitchMin 0.93, pitchMax 1.07 and a random value of 0.5 give a rate of
            // 1.0; the result is then clamped to 0.8–1.3.
            val rate = pitchMin + Random.nextFloat() * (pitchMax - pitchMin)
            try {
                // Priority 1 with loop 0 plays the clip once; stream id 0 means the play failed,
                // so control falls through to synthesis.
                val streamId = pool.play(poolId, vol, vol, 1, 0, rate.coerceIn(0.8f, 1.3f))
                if (streamId != 0) return
            } catch (_: Throwable) {
                // fall through
            }
        }

        // Reached when the clip path is unavailable or failed; the sound is synthesized at the
        // same gain.
        enqueueSynth(gain, synthFallback)
    }

    private fun startBugBuzzStreamIfReady() {
        val pool = soundPool ?: return
        val poolId = soundResToPoolId[R.raw.real_bug_buzz] ?: return
        if (loadedSoundIds[poolId] != true) return
        if (isReleased || !isPlaying || !realAudioEnabled || masterVolume <= 0.005f) return

        synchronized(buzzLock) {
            // Together with the lock, this check keeps at most one buzz loop stream alive.
            if (bugBuzzStreamId != 0) return

            val vol = (masterVolume * BUG_BUZZ_GAIN).coerceIn(0f, 1f)
            try {
                val rate = 0.96f + Random.nextFloat() * 0.09f
                // Loop -1 repeats until stopped; priority 2 ranks the loop above one-shot clips
                // (priority 1) when the pool's 6 streams are busy.
                val sid = pool.play(poolId, vol, vol, 2, -1, rate)
                if (sid != 0) {
                    bugBuzzStreamId = sid
                }
            } catch (_: Throwable) {}
        }
    }

    private fun stopBugBuzzStream() {
        synchronized(buzzLock) {
            val sid = bugBuzzStreamId
            if (sid != 0) {
                // The id is cleared before stop, so other callers immediately see no stream.
                bugBuzzStreamId = 0
                try { soundPool?.stop(sid) } catch (_: Throwable) {}
            }
        }
    }

    // ----------------------------
    // Ambient MediaPlayer per mode
    // ----------------------------

    private fun syncAmbientPlayerState() {
        // Ambience plays only in BACKYARD_FEEDER and WHISPERING_MEADOW, and only while playing
        // with real audio enabled.
        val shouldPlayAmbient = !isReleased && isPlaying && realAudioEnabled &&
            (currentMode == PlayMode.BACKYARD_FEEDER || currentMode == PlayMode.WHISPERING_MEADOW)

        if (!shouldPlayAmbient) {
            pauseAmbientPlayer()
            return
        }

        val ctx = appContext ?: return
        synchronized(ambientLock) {
            try {
                var player = ambientPlayer
                if (player == null) {
                    // Use single ambience loop for both backyard + meadow.
                    player = MediaPlayer.create(ctx, R.raw.real_garden_ambience)
                    // create returns null on failure; null is then stored, so the next call tries
                    // again.
                    player?.isLooping = true
                    ambientPlayer = player
                    if (player == null) return
                }
                val vol = (AMBIENT_GAIN * masterVolume).coerceIn(0f, 1f)
                player.setVolume(vol, vol)
                // Starting only when not already playing avoids restarting the loop on every sync.
                if (!player.isPlaying) {
                    player.start()
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Pauses rather than releases, so the same player resumes in place.
     */
    private fun pauseAmbientPlayer() {
        synchronized(ambientLock) {
            try {
                ambientPlayer?.let {
                    if (it.isPlaying) it.pause()
                }
            } catch (_: Throwable) {}
        }
    }

    private fun releaseAmbientPlayer() {
        synchronized(ambientLock) {
            try { ambientPlayer?.stop() } catch (_: Throwable) {}
            try { ambientPlayer?.release() } catch (_: Throwable) {}
            ambientPlayer = null
        }
    }

    // ----------------------------
    // Synth fallback + mixer
    // ----------------------------

    private fun enqueueSynth(gain: Float, producer: (seedIn: Long) -> ShortArray) {
        // isPlaying is not checked here; the job checks it when it runs, so a request made while
        // paused is dropped.
        if (isReleased || masterVolume <= 0.005f) return

        // Long multiplication wraps on overflow; adding nanoTime keeps seeds differing between
        // runs.
        val seed = seedCounter.getAndIncrement() * 6364136223846793005L + System.nanoTime()
        try {
            synthExecutor.execute {
                // Checked again because state may have changed while the job waited in the queue.
                if (isReleased || !isPlaying) return@execute
                val pcm = producer(seed)
                addVoice(Voice(samples = pcm, gain = gain))
            }
        } catch (_: Throwable) {
            // If background synth is unavailable do nothing.
        }
    }

    private fun addVoice(voice: Voice) {
        synchronized(voiceLock) {
            if (!isPlaying || isReleased) return
            // For example, adding a ninth voice removes the first one added.
            if (activeVoices.size >= MAX_VOICES) {
                activeVoices.removeAt(0)
            }
            activeVoices.add(voice)
        }
    }

    private fun ensureAudioTrackAndThread() {
        if (audioTrack == null) {
            // getMinBufferSize can return a negative error code; coerceAtLeast turns that, or any
            // small value, into 4096 bytes.
            val minBufBytes = AudioTrack.getMinBufferSize(
                SoundSynthesizer.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ).coerceAtLeast(4096)

            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val format = AudioFormat.Builder()
                .setSampleRate(SoundSynthesizer.SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()

            audioTrack = try {
                AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(minBufBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
            } catch (_: Throwable) {
                // With no track, the mixer loop sleeps 20 ms per pass and never writes.
                null
            }
        }

        // Created once; after release, isReleased stops resume before it could reach here again.
        if (mixerThread == null) {
            mixerThread = Thread(::runMixerLoop, "WhiskerAudioMixer").apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Each pass waits until playing, mixes one chunk from all voices, and writes it to the track,
     * whose blocking writes pace the loop.
     */
    private fun runMixerLoop() {
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) } catch (_: Throwable) {}

        val mixFloat = FloatArray(CHUNK_SAMPLES)
        val outShort = ShortArray(CHUNK_SAMPLES)

        while (true) {
            val track: AudioTrack?
            synchronized(stateLock) {
                // The loop guards against spurious wakeups; an interrupt returns only after
                // release.
                while (!isPlaying && !isReleased) {
                    try { stateLock.wait() } catch (_: InterruptedException) {
                        if (isReleased) return
                    }
                }
                if (isReleased) return
                track = audioTrack
            }

            if (track == null) {
                try { Thread.sleep(20) } catch (_: InterruptedException) {
                    if (isReleased) return
                }
                continue
            }

            mixFloat.fill(0f)

            val vol = masterVolume
            var hasActive = false

            synchronized(voiceLock) {
                if (activeVoices.isNotEmpty() && vol > 0.001f) {
                    hasActive = true
                    // Iterating in reverse lets removeAt(i) drop finished voices without shifting
                    // indices not yet visited.
                    for (i in activeVoices.indices.reversed()) {
                        val v = activeVoices[i]
                        val src = v.samples
                        val pos = v.position
                        val gain = v.gain * vol
                        val available = src.size - pos
                        // For example, a 2500-sample voice contributes 1024, 1024 and then 452
                        // samples over three passes and is removed after the third.
                        val copyCount = min(CHUNK_SAMPLES, available)

                        for (s in 0 until copyCount) {
                            mixFloat[s] += src[pos + s] * gain
                        }

                        v.position = pos + copyCount
                        if (v.position >= src.size) {
                            activeVoices.removeAt(i)
                        }
                    }
                } else {
                    // When the volume is near zero, voices are discarded rather than kept for
                    // later.
                    activeVoices.clear()
                }
            }

            if (hasActive) {
                for (s in 0 until CHUNK_SAMPLES) {
                    val v = mixFloat[s].roundToInt()
                    // The float sum can exceed 16 bits and is hard-clipped, e.g. two voices at
                    // 30000 with full gain sum to 60000, which becomes 32767.
                    outShort[s] = v.coerceIn(-32767, 32767).toShort()
                }
            } else {
                // Silence is still written, so the stream keeps being fed when no voice is active.
                outShort.fill(0)
            }

            try {
                // Skips the write if playback stopped between mixing and writing; the next pass
                // then waits on stateLock.
                if (!isPlaying || isReleased) continue
                val written = track.write(outShort, 0, outShort.size)
                // A negative result is an error code; the short sleep keeps the loop from
                // spinning.
                if (written < 0) {
                    Thread.sleep(15)
                }
            } catch (_: Throwable) {
                try { Thread.sleep(20) } catch (_: InterruptedException) {
                    if (isReleased) return
                }
            }
        }
    }
}
