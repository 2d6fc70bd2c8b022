/*
 * Plays three file-backed clips through CatTvVideoView with a shadow MediaPlayer and checks the
 * titles reported by onCurrentClipChanged.
 */
package com.privovik.whiskerworld.view

import android.content.Context
import android.graphics.SurfaceTexture
import androidx.test.core.app.ApplicationProvider
import com.privovik.whiskerworld.cattv.ResolvedCatTvClip
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CatTvVideoViewTest {
    @Test
    fun clipsPlayInOrderWrapAroundAndAShorterListStartsOver() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val titles = mutableListOf<String>()
        val view = CatTvVideoView(context).apply { onCurrentClipChanged = { titles += it } }
        // With a surface but no clips yet, the view first reports "Backyard Bird Feeder".
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 160, 90)
        val clips = listOf("x", "y", "z").map { id ->
            ResolvedCatTvClip(id, "Clip $id", File(context.filesDir, "$id.mp4").apply { writeBytes(ByteArray(32)) })
        }

        view.setClips(clips)
        repeat(3) { view.advanceToNextClip() }
        // Three advances from x run through y and z, then wrap to x.
        assertEquals(listOf("Backyard Bird Feeder", "Clip x", "Clip y", "Clip z", "Clip x"), titles)

        repeat(2) { view.advanceToNextClip() }
        // After two more advances the view is on z, and a one-clip list restarts at x.
        view.setClips(clips.take(1))
        assertEquals("Clip x", titles.last())
    }
}
