/*
 * Keeps an app-private cache of video clips listed in a remote JSON playlist, and reports the
 * playable set to a callback in stages. syncClipsInBackground runs on the IO dispatcher. It
 * reports whatever valid MP4s are already cached, or the starter entry, and then calls
 * fetchPlaylist, which tries two URLs in turn and parses the body with parsePlaylistJson. Each
 * listed clip that is missing or below the size floor is fetched by downloadClip through a temp
 * file and a rename. After each success the list is rebuilt by buildCachedClipList and posted
 * again on the main dispatcher. The cache directory is the only state the steps share; the object
 * itself holds no mutable fields.
 */
package com.privovik.whiskerworld.cattv

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches our playlist.json manifest, downloads each referenced clip into
 * `filesDir/cattv_cache`, and surfaces playable [ResolvedCatTvClip] rows.
 */
object CatTvPlaylistManager {
    /**
     * Hosted playlist, then LAN fallback. The system properties whiskerworld.playlistUrl and
     * whiskerworld.lanPlaylistUrl replace them when set.
     */
    const val PLAYLIST_URL: String = "https://media.example/pounce/media/playlist.json"
    /**
     * fetchPlaylist tries this only after the hosted source fails, answers with a non-200 status,
     * or parses to no clips.
     */
    const val LAN_PLAYLIST_URL: String = "http://10.0.0.1/pounce/media/playlist.json"

    /** Ignore truncated/corrupt files. */
    private const val MIN_VALID_VIDEO_BYTES = 16 * 1024L

    /**
     * Shown before the first network fetch finishes: a single live-stream starter
     * entry with no local file.
     */
    fun starterFallbackList(): List<ResolvedCatTvClip> = listOf(
        ResolvedCatTvClip(
            id = "starter_feeder",
            title = "Backyard Bird Feeder",
            file = null,
            isStarterFallback = true,
        ),
    )

    /**
     * Background flow:
     * 1. Emit any already-cached MP4s immediately (no network), or the starter entry.
     * 2. Fetch manifest; pre-emit cache hits.
     * 3. Download missing/corrupt clips into [filesDir]/cattv_cache.
     * 4. Emit again per successful download so new clips appear as they finish.
     */
    suspend fun syncClipsInBackground(
        context: Context,
        onClipsUpdated: (List<ResolvedCatTvClip>, expectedTotal: Int) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val cacheDir = File(context.filesDir, "cattv_cache")
        cacheDir.mkdirs()
        // Leftover .tmp files are partial downloads from an interrupted earlier run. They are
        // never renamed into place, so they are deleted here.
        cacheDir.listFiles()?.forEach { f -> if (f.name.endsWith(".tmp")) f.delete() }

        // With no manifest known yet, remoteList is null, so the directory is scanned and titles
        // are guessed from the file names.
        val initialCached = buildCachedClipList(cacheDir, remoteList = null)
        if (initialCached.isNotEmpty()) {
            // Before the manifest arrives, expectedTotal is at least 4: two cached files report (2
            // clips, 4) and six report (6, 6). The callback is switched to Main so the UI can use
            // the list directly.
            withContext(Dispatchers.Main) { onClipsUpdated(initialCached, maxOf(initialCached.size, 4)) }
        } else {
            withContext(Dispatchers.Main) { onClipsUpdated(starterFallbackList(), 4) }
        }

        // If neither playlist source yields clips, the early cached or starter emission stays the
        // final result.
        val remoteClips = fetchPlaylist() ?: return@withContext
        if (remoteClips.isEmpty()) return@withContext

        // Lists in manifest order, with manifest ids and titles, only the clips whose files are
        // already present. Cached files that are not in the manifest drop out of the list but stay
        // on disk.
        val preCached = buildCachedClipList(cacheDir, remoteList = remoteClips)
        if (preCached.isNotEmpty()) {
            withContext(Dispatchers.Main) { onClipsUpdated(preCached, remoteClips.size) }
        }

        for (clip in remoteClips) {
            val dest = File(cacheDir, clip.filename)
            // This is the same size test buildCachedClipList uses, so valid clips are skipped and
            // short or corrupt ones are downloaded again.
            if (dest.exists() && dest.length() >= MIN_VALID_VIDEO_BYTES) continue

            // Downloads run one after another. A clip whose download fails is simply skipped for
            // this pass.
            if (downloadClip(clip, dest)) {
                // The whole list is rebuilt after each success rather than appended to, so it
                // stays in manifest order.
                val updated = buildCachedClipList(cacheDir, remoteList = remoteClips)
                if (updated.isNotEmpty()) {
                    withContext(Dispatchers.Main) { onClipsUpdated(updated, remoteClips.size) }
                }
            }
        }
    }

    /**
     * With a manifest, keeps its order and metadata and drops entries whose file fails the size
     * floor. Without one, scans the directory for large enough .mp4 files.
     */
    private fun buildCachedClipList(
        cacheDir: File,
        remoteList: List<CatTvClip>?,
    ): List<ResolvedCatTvClip> {
        if (remoteList != null) {
            return remoteList.mapNotNull { clip ->
                val f = File(cacheDir, clip.filename)
                if (f.exists() && f.length() >= MIN_VALID_VIDEO_BYTES) {
                    ResolvedCatTvClip(clip.id, clip.title, f, false)
                } else {
                    null
                }
            }
        }
        // A null from listFiles, for example on an unreadable directory, gives an empty list.
        // Sorting by name keeps the order stable between scans.
        return cacheDir.listFiles { f ->
            f.isFile && f.name.endsWith(".mp4") && f.length() >= MIN_VALID_VIDEO_BYTES
        }?.sortedBy { it.name }?.map { f ->
            ResolvedCatTvClip(
                id = f.nameWithoutExtension,
                title = humanTitleForFilename(f.nameWithoutExtension),
                file = f,
                isStarterFallback = false,
            )
        } ?: emptyList()
    }

    /**
     * Checked top to bottom and the first match wins, so a stem such as clip_squirrel_chipmunk
     * gets "Foraging Chipmunk", because chipmunk is tested before squirrel.
     */
    private fun humanTitleForFilename(stem: String): String = when {
        stem.contains("birds_feeder") -> "Backyard Bird Feeder"
        stem.contains("chipmunk") -> "Foraging Chipmunk"
        stem.contains("squirrel") -> "Squirrel Snacking"
        stem.contains("sparrows") -> "Ground Songbirds"
        else -> "Real Wildlife Clip"
    }

    private fun fetchPlaylist(): List<CatTvClip>? {
        // The same timestamp is appended as a t query to both URLs. Each request URL is then
        // distinct, so an HTTP cache keyed on the URL cannot answer with an older copy.
        val ts = System.currentTimeMillis()
        val urls = listOf(
            "${System.getProperty("whiskerworld.playlistUrl", PLAYLIST_URL)}?t=$ts",
            "${System.getProperty("whiskerworld.lanPlaylistUrl", LAN_PLAYLIST_URL)}?t=$ts",
        )
        for (urlStr in urls) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    // Connect and read limits are in milliseconds: 5 seconds each per attempt.
                    connectTimeout = 5000
                    readTimeout = 5000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "PounceApp/Android")
                }
                // Any status other than 200 moves on to the next source; the finally block still
                // disconnects.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) continue
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val parsed = parsePlaylistJson(body)
                // A 200 body that parses to no clips also falls through to the next URL.
                if (parsed.isNotEmpty()) return parsed
            } catch (_: Exception) {
                // try next source
            } finally {
                conn?.disconnect()
            }
        }
        // null means no source produced a usable clip list.
        return null
    }

    /** Streams the HTTP body to a temp file, then renames it to [dest]. */
    private fun downloadClip(clip: CatTvClip, dest: File): Boolean {
        // Blank URLs are dropped. parsePlaylistJson copies one URL into the other when only one is
        // given, so distinct keeps the same address from being tried twice.
        val sources = listOf(clip.webUrl, clip.lanUrl).filter { it.isNotBlank() }.distinct()
        // The temp file sits beside dest in the same directory, so the rename stays on one
        // filesystem.
        val tmpFile = File(dest.parentFile, "${clip.filename}.tmp")
        for (urlStr in sources) {
            var conn: HttpURLConnection? = null
            try {
                // Clears whatever a previous source attempt left behind before writing afresh.
                if (tmpFile.exists()) tmpFile.delete()
                conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    // These limits are longer than for the playlist: 12 s to connect and 20 s per
                    // read.
                    connectTimeout = 12000
                    readTimeout = 20000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "PounceApp/Android")
                }
                if (conn.responseCode != HttpURLConnection.HTTP_OK) continue
                // Copies in 8 KiB chunks. Both streams are closed by use even when a read throws.
                conn.inputStream.use { input ->
                    FileOutputStream(tmpFile).use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val read = input.read(buf)
                            if (read == -1) break
                            out.write(buf, 0, read)
                        }
                        out.flush()
                    }
                }
                // A body under 16384 bytes moves on to the next source. Its temp file is cleared
                // at the start of that attempt, or by the startup sweep in the next sync.
                if (!tmpFile.exists() || tmpFile.length() < MIN_VALID_VIDEO_BYTES) continue
                // File.renameTo behaves differently across platforms when the target exists, so
                // any old file is removed first.
                if (dest.exists()) dest.delete()
                // If the rename returns false, the loop goes on to the next source.
                if (tmpFile.renameTo(dest)) return true
            } catch (_: Exception) {
                // drop the partial file and try next source
                if (tmpFile.exists()) tmpFile.delete()
            } finally {
                conn?.disconnect()
            }
        }
        return false
    }

    /** Minimal JSON parser for the playlist schema. */
    fun parsePlaylistJson(raw: String): List<CatTvClip> {
        val s = raw.trim()
        if (!s.startsWith("{") || !s.endsWith("}")) return emptyList()

        // All the helpers share a one-element IntArray as a mutable cursor into s, so each one
        // advances the caller's position in place.
        fun skipWs(pos: IntArray, len: Int) {
            var i = pos[0]
            while (i < len && s[i].isWhitespace()) i++
            pos[0] = i
        }

        // Returns null unless the cursor is on a quote and a closing quote follows. On success the
        // cursor lands just past the closing quote.
        fun readString(pos: IntArray, len: Int): String? {
            if (pos[0] >= len || s[pos[0]] != '"') return null
            pos[0]++
            val sb = StringBuilder()
            var i = pos[0]
            while (i < len) {
                val ch = s[i]
                i++
                when (ch) {
                    '"' -> {
                        pos[0] = i
                        return sb.toString()
                    }
                    '\\' -> {
                        if (i >= len) return null
                        when (val esc = s[i]) {
                            '"', '\\', '/' -> sb.append(esc)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                // Needs four characters after the u. When fewer remain, the escape
                                // adds nothing and only the u is skipped.
                                if (i + 4 < len) {
                                    // With i on the u, the substring from i + 1 to i + 5 holds the
                                    // four hex digits. If they are not valid hex, a ? is added.
                                    val hex = s.substring(i + 1, i + 5)
                                    sb.append(hex.toIntOrNull(16)?.toChar() ?: '?')
                                    i += 4
                                }
                            }
                            else -> sb.append(esc)
                        }
                        i++
                    }
                    else -> sb.append(ch)
                }
            }
            return null
        }

        // Starts with the cursor on the opening bracket and tracks nesting depth. Brackets inside
        // strings are ignored, and the character after a backslash is skipped. It stops just past
        // the matching close or at the end of input. Only the given pair counts, so skipping [
        // {"a":[1]} ] counts only the square brackets.
        fun skipCompound(pos: IntArray, len: Int, open: Char, close: Char) {
            var depth = 1
            pos[0]++
            var inStr = false
            while (pos[0] < len && depth > 0) {
                val c = s[pos[0]++]
                if (inStr) {
                    if (c == '\\') {
                        pos[0]++
                        continue
                    }
                    if (c == '"') inStr = false
                    continue
                }
                when (c) {
                    '"' -> inStr = true
                    open -> depth++
                    close -> depth--
                }
            }
        }

        // Reads one object whose values are strings, true, false, null or numbers; nested objects
        // and arrays are skipped and stored as null. It returns null on a bad key, a missing
        // colon, a bad integer, or input that ends before the closing brace.
        fun readFlatObject(pos: IntArray, len: Int): Map<String, Any?>? {
            skipWs(pos, len)
            if (pos[0] >= len || s[pos[0]] != '{') return null
            pos[0]++
            val map = mutableMapOf<String, Any?>()
            while (pos[0] < len) {
                skipWs(pos, len)
                if (pos[0] >= len) return null
                if (s[pos[0]] == '}') {
                    pos[0]++
                    return map
                }
                // Commas are skipped wherever they appear, so missing or repeated commas are
                // tolerated.
                if (s[pos[0]] == ',') {
                    pos[0]++
                    continue
                }
                val key = readString(pos, len) ?: return null
                skipWs(pos, len)
                if (pos[0] >= len || s[pos[0]] != ':') return null
                pos[0]++
                skipWs(pos, len)
                if (pos[0] >= len) return null
                when (s[pos[0]]) {
                    '"' -> map[key] = readString(pos, len) ?: return null
                    '{' -> {
                        skipCompound(pos, len, '{', '}')
                        map[key] = null
                    }
                    '[' -> {
                        skipCompound(pos, len, '[', ']')
                        map[key] = null
                    }
                    else -> {
                        val start = pos[0]
                        // A bare token runs until a comma, a closing brace or whitespace.
                        while (pos[0] < len && s[pos[0]] != ',' && s[pos[0]] != '}' && !s[pos[0]].isWhitespace()) {
                            pos[0]++
                        }
                        val token = s.substring(start, pos[0])
                        map[key] = when {
                            token == "true" -> true
                            token == "false" -> false
                            token == "null" -> null
                            // A token containing . or e becomes a Double, or null if it cannot be
                            // read (1.2.3 gives null). Any other token must parse as a Long, or
                            // the whole object is rejected: 20 gives 20L, while abc rejects the
                            // object.
                            token.contains('.') || token.contains('e', ignoreCase = true) ->
                                token.toDoubleOrNull()
                            else -> token.toLongOrNull() ?: return null
                        }
                    }
                }
            }
            return null
        }

        // Starts at 1, just past the opening brace checked above.
        val pos = intArrayOf(1)
        val len = s.length

        while (pos[0] < len) {
            skipWs(pos, len)
            if (pos[0] >= len) break
            // Reaching the closing brace without a clips array yields no clips.
            if (s[pos[0]] == '}') return emptyList()
            if (s[pos[0]] == ',') {
                pos[0]++
                continue
            }
            val key = readString(pos, len) ?: return emptyList()
            skipWs(pos, len)
            if (pos[0] >= len || s[pos[0]] != ':') return emptyList()
            pos[0]++
            skipWs(pos, len)
            if (pos[0] >= len) return emptyList()

            // Only a clips key whose value is an array is parsed. The first such array ends
            // parsing, and any later keys are ignored.
            if (key == "clips" && s[pos[0]] == '[') {
                pos[0]++
                val clips = mutableListOf<CatTvClip>()
                while (pos[0] < len) {
                    skipWs(pos, len)
                    if (pos[0] >= len) break
                    if (s[pos[0]] == ']') {
                        pos[0]++
                        break
                    }
                    if (s[pos[0]] == ',') {
                        pos[0]++
                        continue
                    }
                    // A malformed element stops reading the array, but clips accepted before it
                    // are kept.
                    val obj = readFlatObject(pos, len) ?: break
                    val id = (obj["id"] as? String)?.trim().orEmpty()
                    val title = (obj["title"] as? String)?.trim().orEmpty()
                    val filename = (obj["filename"] as? String)?.trim().orEmpty()
                    // camelCase keys win. The snake_case key is used when the camelCase one is
                    // missing or not a string.
                    val webUrl = (obj["webUrl"] as? String ?: obj["web_url"] as? String)?.trim().orEmpty()
                    val lanUrl = (obj["lanUrl"] as? String ?: obj["lan_url"] as? String)?.trim().orEmpty()
                    // Accepts a Long or a Double, so 12.7 becomes 12. If neither key holds a
                    // number, the duration is 20.
                    val durationSec = (obj["durationSec"] as? Number)?.toInt()
                        ?: (obj["duration_sec"] as? Number)?.toInt()
                        ?: 20
                    // Requires a non-empty id, title and filename, and at least one URL. A
                    // filename containing a slash, a backslash or .. is rejected, so
                    // File(cacheDir, filename) names an entry directly inside the cache directory.
                    if (id.isNotEmpty() && title.isNotEmpty() &&
                        filename.isNotEmpty() &&
                        !filename.contains('/') && !filename.contains('\\') && !filename.contains("..") &&
                        (webUrl.isNotEmpty() || lanUrl.isNotEmpty())
                    ) {
                        // A missing URL is filled from the other one, and the duration is raised
                        // to at least 1, so 0 or -5 become 1.
                        clips.add(
                            CatTvClip(
                                id = id,
                                title = title,
                                filename = filename,
                                webUrl = webUrl.ifEmpty { lanUrl },
                                lanUrl = lanUrl.ifEmpty { webUrl },
                                durationSec = durationSec.coerceAtLeast(1),
                            ),
                        )
                    }
                }
                return clips
            }

            // Values of other keys are read past without being stored, leaving the cursor at the
            // next comma or brace.
            when (s[pos[0]]) {
                '"' -> readString(pos, len) ?: return emptyList()
                '{' -> skipCompound(pos, len, '{', '}')
                '[' -> skipCompound(pos, len, '[', ']')
                else -> while (pos[0] < len && s[pos[0]] != ',' && s[pos[0]] != '}' && !s[pos[0]].isWhitespace()) {
                    pos[0]++
                }
            }
        }
        // The input ended without a clips array.
        return emptyList()
    }
}
