package com.privovik.whiskerworld.voice

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * Speaks through Android's TextToSpeech. Anything asked before the engine is ready is dropped.
 */
class CatVoice(context: Context) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(context.applicationContext, this)

    @Volatile
    private var ready = false

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
    }

    /** The variant scales the emotion's pitch, so the same phrase never sounds quite the same. */
    fun speak(phrase: String, variant: Float, emotion: VoiceEmotion) {
        if (!ready) return
        tts.setPitch(emotion.pitch * variant)
        tts.setSpeechRate(emotion.rate)
        tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, "cat-voice")
    }

    fun shutdown() {
        tts.shutdown()
    }
}
