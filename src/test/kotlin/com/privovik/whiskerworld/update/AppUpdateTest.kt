/*
 * Serves an update manifest and APK from LocalMediaHost, starts the app and drives the update flow
 * through the activity's updateState and the owner menu. The installed build is version code 1, so
 * manifests with code 2 count as newer while 1 and 0 do not. The first test follows offer,
 * download progress, downloaded bytes and the intents fired by Install and Download page; the
 * second covers up-to-date and failure results.
 */
package com.privovik.whiskerworld.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.privovik.whiskerworld.LocalMediaHost
import com.privovik.whiskerworld.awaitMain
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.openOwnerMenu
import com.privovik.whiskerworld.settle
import com.privovik.whiskerworld.startApp
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App updates in the running app against a media host on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    // The compose rule outlives the host, which closes the app while Compose can still settle.
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val host = LocalMediaHost()

    /**
     * Bytes repeat 0 to 250, so a reordered or truncated file fails the byte comparison.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    private fun serveUpdate(versionCode: Int) {
        // versionName is "1." plus the code, so code 2 shows as "1.2" in the menu texts.
        host.serve("/update.json", """{"versionCode": $versionCode, "versionName": "1.$versionCode", "apkUrl": "${host.baseUrl}/app.apk"}""")
        host.serve("/app.apk", apk)
    }

    @Test
    fun aNewerVersionIsOfferedDownloadedWithProgressAndInstalledThroughTheMenu() {
        serveUpdate(2)
        val activity = startApp(GameSettings(mode = PlayMode.LASER_POINTER))
        // The startup check alone reaches Available without any tap.
        awaitMain { activity.updateState is UpdateCheckState.Available }
        activity.openOwnerMenu(compose)
        compose.onNodeWithText("Version 1.0 (1)").performScrollTo().assertExists()
        compose.onNodeWithText("Update available: 1.2").assertExists()

        val states = CopyOnWriteArrayList<UpdateCheckState>()
        // Records updateState on every snapshot write, catching Downloading states that polling
        // alone could skip.
        val watch = Snapshot.registerGlobalWriteObserver { states += activity.updateState }
        compose.onNodeWithText("Download 1.2").performScrollTo().performClick()
        awaitMain { activity.updateState is UpdateCheckState.Downloaded }
        watch.dispose()
        val progress = states.filterIsInstance<UpdateCheckState.Downloading>().map { it.pct }.distinct()
        // Distinct progress values must number more than two, end at 100 and never go backwards.
        assertTrue("$progress", progress.size > 2 && progress.last() == 100 && progress == progress.sorted())
        assertArrayEquals(apk, (activity.updateState as UpdateCheckState.Downloaded).file.readBytes())

        // While the package manager does not allow install requests, Install opens the
        // unknown-sources settings page for this package.
        compose.onNodeWithText("Install").performScrollTo().performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.privovik.whiskerworld"), settings.data)

        // Once allowed, Install views the APK through the app's FileProvider as
        // updates/update-2.apk, named by version code, granting read access.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Install").performClick()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.privovik.whiskerworld.fileprovider/updates/update-2.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        compose.onNodeWithText("Download page").performClick()
        assertEquals(Uri.parse(PounceUpdateChecker.DOWNLOAD_PAGE_URL), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun sameOrOlderVersionsAreUpToDateAndMissingOrBrokenManifestsFail() {
        serveUpdate(1)
        val activity = startApp(GameSettings(mode = PlayMode.LASER_POINTER))
        awaitMain { "/update.json" in host.requests }
        // A manifest no newer than the installed build leaves the startup check Idle.
        settle()
        assertEquals(UpdateCheckState.Idle, activity.updateState)

        // Waits until the state leaves Checking, then returns it.
        fun check(): UpdateCheckState {
            activity.checkForUpdates(true)
            awaitMain { activity.updateState != UpdateCheckState.Checking }
            return activity.updateState
        }
        // An explicit check reports UpToDate where the startup check stayed Idle.
        assertEquals(UpdateCheckState.UpToDate, check())
        serveUpdate(0)
        assertEquals(UpdateCheckState.UpToDate, check())
        // A 404 and a truncated manifest each end in Failed.
        host.serve("/update.json", "gone", code = 404)
        assertTrue(check() is UpdateCheckState.Failed)
        host.serve("/update.json", """{"versionCode": 3""")
        assertTrue(check() is UpdateCheckState.Failed)
    }
}
