/*
 * Feeds hand-written JSON to CatTvPlaylistManager.parsePlaylistJson and checks which entries
 * survive as CatTvClip values and how their URL and duration fields get filled.
 */
package com.privovik.whiskerworld.cattv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatTvPlaylistManagerTest {
    @Test
    fun theParserDropsUnsafeOrIncompleteEntriesFallsBackBetweenUrlsAndDefaultsTheDuration() {
        // The input mixes camelCase and snake_case keys, hides a decoy clips array under extra,
        // and adds a parent-directory filename, a slash and a backslash in filenames, an entry
        // without any URL and one with an empty id.
        val clips = CatTvPlaylistManager.parsePlaylistJson(
            """
            {"version": 3, "extra": {"clips": []}, "clips": [
              {"id": "a", "title": "Feeder", "filename": "a.mp4", "webUrl": "https://h/a.mp4", "durationSec": 12.7},
              {"id": "b", "title": "Lan only", "filename": "b.mp4", "lan_url": "http://l/b.mp4"},
              {"id": "c", "title": "Zero", "filename": "c.mp4", "web_url": "https://h/c.mp4", "lanUrl": "http://l/c.mp4", "duration_sec": 0},
              {"id": "d", "title": "Escape", "filename": "../d.mp4", "webUrl": "https://h/d.mp4"},
              {"id": "e", "title": "Slash", "filename": "x/e.mp4", "webUrl": "https://h/e.mp4"},
              {"id": "f", "title": "Backslash", "filename": "x\\e.mp4", "webUrl": "https://h/f.mp4"},
              {"id": "g", "title": "No url", "filename": "g.mp4"},
              {"id": "", "title": "No id", "filename": "h.mp4", "webUrl": "https://h/h.mp4"}
            ]}
            """.trimIndent(),
        )
        // Only a, b and c survive, in input order. 12.7 s truncates to 12, 0 becomes 1, and a
        // missing duration gives 20. A single web or LAN URL fills both URL fields.
        assertEquals(
            listOf(
                CatTvClip("a", "Feeder", "a.mp4", "https://h/a.mp4", "https://h/a.mp4", 12),
                CatTvClip("b", "Lan only", "b.mp4", "http://l/b.mp4", "http://l/b.mp4", 20),
                CatTvClip("c", "Zero", "c.mp4", "https://h/c.mp4", "http://l/c.mp4", 1),
            ),
            clips,
        )
        // A top-level array yields an empty list rather than an exception.
        assertEquals(emptyList<CatTvClip>(), CatTvPlaylistManager.parsePlaylistJson("[1, 2]"))
        // A clips value that is not an array also yields an empty list.
        assertEquals(emptyList<CatTvClip>(), CatTvPlaylistManager.parsePlaylistJson("""{"clips": "none"}"""))
    }
}
