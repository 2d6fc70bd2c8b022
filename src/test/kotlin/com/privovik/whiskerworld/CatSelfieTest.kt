/*
 * Checks that a catch saves a front-camera selfie under the app's files only when selfies are on
 * and CAMERA is granted. Each test registers a front camera before start, saves its settings and
 * starts the app through startApp, catches one prey, then counts files in filesDir/selfies. The
 * menu is opened through openOwnerMenu, which unpauses the choreographer so Compose can settle.
 * After Close the second test pauses it again, so the game loop's frames come only as runFrames
 * advances the clock.
 */
package com.privovik.whiskerworld

import android.Manifest
import android.app.Application
import android.hardware.Camera
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer

/** Cat selfies taken on a catch with Robolectric's front camera. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CatSelfieTest {
    // The compose rule outlives the host, which closes the app while Compose can still settle.
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val host = LocalMediaHost()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * listFiles gives null while the selfies directory does not exist yet, so "nothing saved"
     * reads as 0 rather than failing.
     */
    private fun savedSelfies() = File(app.filesDir, "selfies").listFiles()?.size ?: 0

    /**
     * Waits for a prey a tap would catch, taps its drawn position, then runs 50 ms of frames
     * (three 16 ms frames) before any count is read.
     */
    private fun MainActivity.catchOne() {
        tapPrey(awaitCatchablePrey(gameEngine))
        runFrames(50)
    }

    @Before
    fun frontCamera() {
        // Runs before each test, so camera 0 is a front-facing camera by the time the activity
        // starts.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    @Test
    fun aCatchWithSelfiesOnSavesAFrontCameraPhotoAndTheMenuCountsIt() {
        // Granted before start, so the app already holds the permission when it is launched.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = startApp(GameSettings(mode = PlayMode.MOUSE_HOLES, catSelfieEnabled = true))
        activity.catchOne()
        assertEquals(1, savedSelfies())
        // The activity's own counter must agree with the files on disk.
        assertEquals(1, activity.selfieCount)

        activity.openOwnerMenu(compose)
        compose.onNodeWithText("Selfies saved: 1").performScrollTo().assertExists()
    }

    @Test
    fun nothingIsSavedWithSelfiesOffOrWithoutPermissionAndTurningThemOnAsksForIt() {
        // No permission is granted here, and catSelfieEnabled is left at its default.
        val activity = startApp(GameSettings(mode = PlayMode.MOUSE_HOLES))
        activity.catchOne()
        assertEquals(0, savedSelfies())

        activity.openOwnerMenu(compose)
        // Turning the option on with no permission must ask for CAMERA alone; the shadow activity
        // records that request.
        compose.onNodeWithText("Cat selfie on catch").performScrollTo().performClick()
        assertEquals(
            listOf(Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        compose.onNodeWithText("Close").performScrollTo().performClick()
        // The permission is still not granted after the request, so this second catch must save
        // nothing either.
        ShadowChoreographer.setPaused(true)
        activity.catchOne()
        assertEquals(0, savedSelfies())
    }
}
