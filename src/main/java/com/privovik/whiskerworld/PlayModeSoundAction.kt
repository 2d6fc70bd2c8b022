/*
 * Callback that resumes the audio engine and plays a preview sound chosen by the current play
 * mode.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.model.PlayMode

internal class PlayModeSoundAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Resumed before any sound is requested.
        activity.audioEngine.resume()
        when (activity.uiSettings.mode) {
            // Mouse holes and the peek-a-boo box share the squeak; modes not listed fall to the
            // chickadee call.
            PlayMode.MOUSE_HOLES,
            PlayMode.PEEK_A_BOO_BOX -> activity.audioEngine.playMouseSqueak()

            // Bug hunt plays two sounds, a splat then a bird chirp.
            PlayMode.BUG_HUNT -> {
                activity.audioEngine.playBugSplat()
                activity.audioEngine.playBirdChirp(false)
            }

            PlayMode.LASER_POINTER -> activity.audioEngine.playLaserClick()
            PlayMode.STRING_TUG -> activity.audioEngine.playStringWhip()
            PlayMode.KOI_POND -> activity.audioEngine.playWaterPlop(true)
            else -> activity.audioEngine.playChickadeeCall(false)
        }
    }
}
