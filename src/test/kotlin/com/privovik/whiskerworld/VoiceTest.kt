/*
 * Drives the owner menu's voice buttons against Robolectric's TextToSpeech shadow. CatVoice drops
 * every request until its engine reports ready, so the first click speaks nothing. The test then
 * delivers SUCCESS to the init listener itself, and each Say button must speak one of its
 * emotion's phrases. A blank phrase leaves Speak disabled, a typed phrase is spoken as typed, and
 * the Dog button speaks a fixed line.
 */
package com.privovik.whiskerworld

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.voice.VoiceEmotion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The owner menu's voice buttons, heard through Robolectric's TextToSpeech. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    // The compose rule outlives the host, which closes the app while Compose can still settle.
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val host = LocalMediaHost()

    @Test
    fun menuButtonsSpeakOnceTheEngineIsReadyAndABlankPhraseSpeaksNothing() {
        val activity = startApp(GameSettings(mode = PlayMode.LASER_POINTER))
        // Taken right after start: the most recently created engine, the one CatVoice holds.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        activity.openOwnerMenu(compose)

        compose.onNodeWithText("Say Happy").performScrollTo().performClick()
        assertNull(tts.lastSpokenText)

        // Until this call, CatVoice's ready flag stays false and every request is dropped.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        VoiceEmotion.entries.forEach { emotion ->
            compose.onNodeWithText("Say ${emotion.label}").performScrollTo().performClick()
            // The pitch varies from click to click, but the text must be one of the emotion's
            // phrases.
            assertTrue(tts.lastSpokenText in emotion.phrases)
        }

        // Cleared, so the null check below concerns only the next click.
        tts.clearLastSpokenText()
        // Three spaces make a blank phrase.
        compose.onNodeWithText("Phrase").performScrollTo().performTextInput("   ")
        // The label names Grumpy, the last emotion the loop clicked; the click on the disabled
        // button must speak nothing.
        compose.onNodeWithText("Speak (Grumpy)").performScrollTo().assertIsNotEnabled().performClick()
        assertNull(tts.lastSpokenText)
        // A replacement, not an input, so the spaces do not stay in front of the phrase.
        compose.onNodeWithText("Phrase").performTextReplacement("Dinner time")
        compose.onNodeWithText("Speak (Grumpy)").performClick()
        assertEquals("Dinner time", tts.lastSpokenText)

        compose.onNodeWithText("Dog").performScrollTo().performClick()
        assertEquals("Woof! Woof woof!", tts.lastSpokenText)
    }
}
