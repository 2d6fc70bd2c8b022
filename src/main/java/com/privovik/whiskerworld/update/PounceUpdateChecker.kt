/*
 * Runs the update flow in three steps for callers to chain. checkForUpdate fetches a JSON manifest
 * and compares its versionCode with the installed one. downloadApk streams the offered APK into
 * the cache with progress callbacks, and installApk hands the file to the installer through a
 * FileProvider URI. All HTTP goes through open, and each network call disconnects in its finally
 * block.
 */
package com.privovik.whiskerworld.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Checks the media host's update manifest, downloads the offered APK into the cache and hands it
 * to the package installer. The network calls block, so callers run them off the main thread.
 */
object PounceUpdateChecker {
    /** On the playlist's host; the system property whiskerworld.updateManifestUrl replaces it. */
    const val UPDATE_MANIFEST_URL: String = "https://media.example/pounce/media/update.json"
    const val DOWNLOAD_PAGE_URL: String = "https://media.example/pounce/"

    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    /** A newer version code than the installed one is Available; a bad answer is Failed. */
    fun checkForUpdate(installedVersionCode: Long): UpdateCheckState {
        // The system property, when set, replaces the built-in manifest URL.
        val url = System.getProperty("whiskerworld.updateManifestUrl", UPDATE_MANIFEST_URL)
        var conn: HttpURLConnection? = null
        return try {
            conn = open(url)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                // A non-200 answer returns Failed with the status code, and the finally block
                // still disconnects.
                return UpdateCheckState.Failed("Update check failed (HTTP ${conn.responseCode})")
            }
            // A missing or mistyped key throws JSONException. The catch below turns it into
            // Failed.
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val info = UpdateInfo(
                versionCode = json.getLong("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
            )
            // An equal or lower version code counts as UpToDate.
            if (info.versionCode > installedVersionCode) UpdateCheckState.Available(info) else UpdateCheckState.UpToDate
        } catch (e: Exception) {
            UpdateCheckState.Failed("Update check failed: ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    /** Streams the APK to cacheDir/updates, reporting whole percentages; null when it fails. */
    fun downloadApk(activity: Activity, info: UpdateInfo, onProgress: (Int) -> Unit): File? {
        // The file is named by version code, so downloading the same version again overwrites it.
        val dest = File(File(activity.cacheDir, "updates").apply { mkdirs() }, "update-${info.versionCode}.apk")
        var conn: HttpURLConnection? = null
        return try {
            conn = open(info.apkUrl)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // contentLengthLong is -1 when the server sends no length. The percentage then stays 0
            // for the whole download.
            val total = conn.contentLengthLong
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val read = input.read(buf)
                        if (read == -1) break
                        out.write(buf, 0, read)
                        done += read
                        // Uses integer division. For example, 8192 bytes done out of 200000 gives
                        // 819200 / 200000 = 4%.
                        val pct = if (total > 0) (done * 100 / total).toInt() else 0
                        // Reports only changes, so each percentage reaches onProgress at most
                        // once.
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
            }
            dest
        } catch (_: Exception) {
            // Deletes any partial file so a failed download leaves nothing behind.
            dest.delete()
            null
        } finally {
            conn?.disconnect()
        }
    }

    fun installApk(activity: Activity, file: File) {
        // The authority is packageName plus ".fileprovider" and must match a provider declared for
        // the app. The read grant lets the installer open the file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    fun openDownloadPageInBrowser(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE_URL)))
    }

    fun openInstallPermissionSettings(activity: Activity) {
        // Opens the per-app screen for allowing installs from unknown sources.
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
        )
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 8 seconds to connect and 15 seconds between reads.
            connectTimeout = 8000
            readTimeout = 15000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "PounceApp/Android")
        }
}
