/*
 * Runs the whole app in Cat TV mode against LocalMediaHost and checks what a sync keeps, what the
 * video view plays and what the owner menu shows and triggers. Each test serves files, starts the
 * app, then waits on the host's request log rather than on app state before asserting. The
 * playlist uses the same four entries throughout, so counts of requests per clip path show which
 * clips each sync fetched.
 */
package com.privovik.whiskerworld.cattv

import android.graphics.SurfaceTexture
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.privovik.whiskerworld.LocalMediaHost
import com.privovik.whiskerworld.MainActivity
import com.privovik.whiskerworld.awaitMain
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.openOwnerMenu
import com.privovik.whiskerworld.runFrames
import com.privovik.whiskerworld.settle
import com.privovik.whiskerworld.startApp
import com.privovik.whiskerworld.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** Cat TV in the running app against a media host on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CatTvSyncTest {
    // The compose rule outlives the host, which closes the app while Compose can still settle.
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val host = LocalMediaHost()

    /** Four clips: a and c download, b answers 404 and d is too short to keep. */
    private fun servePlaylist() {
        // Every entry points its webUrl back at this host, so the clips differ only in what the
        // host answers for their files.
        val clips = listOf("a", "b", "c", "d").joinToString(",") { id ->
            """{"id": "$id", "title": "Clip ${id.uppercase()}", "filename": "$id.mp4", "webUrl": "${host.baseUrl}/clips/$id.mp4"}"""
        }
        // Nothing is served at /clips/b.mp4, which is what makes b answer 404.
        host.serve("/playlist.json", """{"clips": [$clips]}""")
        host.serve("/clips/a.mp4", ByteArray(20_000) { 1 })
        host.serve("/clips/c.mp4", ByteArray(17_000) { 3 })
        // Only d is dropped after downloading, so the kept size threshold lies above 1,000 bytes
        // and at or below 17,000.
        host.serve("/clips/d.mp4", ByteArray(1_000) { 4 })
    }

    /** Each sync fetches the playlist and ends with clip d, which it never keeps. */
    private fun awaitSyncs(count: Int) {
        // Uses at-least rather than equals, so a count reached earlier still ends the wait.
        awaitMain { host.requests.count { it == "/clips/d.mp4" } >= count }
        // The request for d arrives before the app has finished with it, so settling lets the sync
        // results reach the activity before any assertion.
        settle()
    }

    @Test
    fun startSyncKeepsValidClipsInManifestOrderAndTheVideoPlaysThem() {
        // Every shadow MediaPlayer reports a 5,000 ms clip, so the downloaded byte files can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        servePlaylist()
        val activity = startApp(GameSettings(mode = PlayMode.CAT_TV))
        awaitSyncs(1)
        // b (404) and d (too short) are absent, and the kept clips follow manifest order.
        assertEquals(listOf("a", "c"), activity.catTvClips.map { it.id })
        // The total counts every manifest entry, including failed ones, which is the 4 in "2 of
        // 4".
        assertEquals(4, activity.catTvTotalExpected)
        assertFalse(File(activity.filesDir, "cattv_cache/d.mp4").exists())

        // Playback begins only once the view has a surface, so handing it one here starts the
        // first clip.
        activity.catTvVideoView!!.onSurfaceTextureAvailable(SurfaceTexture(0), 160, 90)
        assertEquals("Clip A", activity.currentCatTvClipTitle)
        // The fourth tap on the canvas makes the engine ask for the next clip, moving from A to C.
        repeat(4) { activity.gameCanvasView!!.tap(200f, 200f) }
        assertEquals("Clip C", activity.currentCatTvClipTitle)

        activity.openOwnerMenu(compose)
        compose.onNodeWithText("Now playing: Clip C").assertExists()
        compose.onNodeWithText("Downloaded clips: 2 of 4").assertExists()
        // Skipping past C, the last kept clip, wraps round to A.
        compose.onNodeWithText("Skip clip").performScrollTo().performClick()
        assertEquals("Clip A", activity.currentCatTvClipTitle)
    }

    @Test
    fun redownloadFetchesOnlyMissingClipsAndRefreshAllStartsOver() {
        servePlaylist()
        val activity = startApp(GameSettings(mode = PlayMode.CAT_TV))
        awaitSyncs(1)
        activity.openOwnerMenu(compose)

        // The second sync fetches b again because it is still missing, but not a, which is already
        // on disk.
        compose.onNodeWithText("Re-download missing").performScrollTo().performClick()
        awaitSyncs(2)
        assertEquals(1, host.requests.count { it == "/clips/a.mp4" })
        assertEquals(2, host.requests.count { it == "/clips/b.mp4" })

        // Refresh all fetches every clip again, so a's count reaches 2 and the kept list is the
        // same as after the first sync.
        compose.onNodeWithText("Refresh all").performScrollTo().performClick()
        awaitSyncs(3)
        assertEquals(2, host.requests.count { it == "/clips/a.mp4" })
        assertEquals(listOf("a", "c"), activity.catTvClips.map { it.id })
    }

    @Test
    fun aBadManifestKeepsTheStarterList() {
        // Malformed JSON, and no clip files are served.
        host.serve("/playlist.json", "{ this is not a playlist")
        val activity: MainActivity = startApp(GameSettings(mode = PlayMode.CAT_TV))
        // The wait ends once the app has asked for /lan/playlist.json, which this host does not
        // serve; the 100 frames then give any result time to reach the activity.
        awaitMain { "/lan/playlist.json" in host.requests }
        runFrames(100)
        assertEquals(CatTvPlaylistManager.starterFallbackList(), activity.catTvClips)
    }
}
