package com.privovik.whiskerworld.voice

/**
 * How the voice sounds: each emotion sets a base pitch and speech rate and has a few phrases.
 */
enum class VoiceEmotion(
    val label: String,
    val pitch: Float,
    val rate: Float,
    val phrases: List<String>,
) {
    HAPPY("Happy", 1.35f, 1.05f, listOf("Good kitty!", "You caught it!", "What a pounce!")),
    CURIOUS("Curious", 1.15f, 0.9f, listOf("What's that?", "Did you hear something?", "Look over there!")),
    SLEEPY("Sleepy", 0.85f, 0.7f, listOf("Nap time, kitty.", "So cozy...", "Time to rest.")),
    GRUMPY("Grumpy", 0.7f, 0.95f, listOf("Hey, off the table!", "No scratching!", "Not the curtains!")),
}
