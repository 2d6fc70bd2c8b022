/*
 * Takes rate-limited front-camera photos. requestSelfie checks the interval, the camera permission
 * and whether a front camera exists, then opens that camera and runs a hidden preview. The
 * takePicture callback writes the JPEG and reports the new file count. Camera and texture are
 * released either in that callback or, if setup throws, in the catch.
 */
package com.privovik.whiskerworld.selfie

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.SystemClock
import java.io.File

/**
 * Takes one front-camera photo per request with android.hardware.Camera and saves it as a JPEG
 * in filesDir/selfies. Requests closer together than MIN_INTERVAL_MS are skipped.
 */
@Suppress("DEPRECATION")
class CatSelfieCapturer(
    private val context: Context,
    private val onSelfieCountChanged: (Int) -> Unit,
) {
    private val selfieDir = File(context.filesDir, "selfies")
    /**
     * Starts at minus MIN_INTERVAL_MS so the first request always passes. For example, at now 0
     * the gap is 0 - (-5000) = 5000, which is not less than 5000.
     */
    private var lastCaptureMs = -MIN_INTERVAL_MS

    fun hasFrontCamera(): Boolean = frontCameraId() != null

    /**
     * Counts every entry in the directory. Returns 0 when the directory does not exist yet.
     */
    fun savedSelfieCount(): Int = selfieDir.listFiles()?.size ?: 0

    fun requestSelfie() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastCaptureMs < MIN_INTERVAL_MS) return
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val cameraId = frontCameraId() ?: return
        // Stamped before the camera opens, so a failed open still blocks retries for 5 seconds.
        lastCaptureMs = now
        val camera = try {
            Camera.open(cameraId)
        } catch (_: RuntimeException) {
            return
        }
        // A preview must run before takePicture; an offscreen texture keeps it invisible.
        val preview = SurfaceTexture(0)
        try {
            camera.setPreviewTexture(preview)
            camera.startPreview()
            camera.takePicture(null, null) { jpeg, cam ->
                selfieDir.mkdirs()
                // A null jpeg still writes an empty file, which is included in the count.
                File(selfieDir, "selfie_${System.currentTimeMillis()}.jpg").writeBytes(jpeg ?: ByteArray(0))
                cam.release()
                preview.release()
                onSelfieCountChanged(savedSelfieCount())
            }
        } catch (_: Exception) {
            camera.release()
            preview.release()
        }
    }

    /**
     * Returns the lowest-numbered front-facing camera, or null if there is none.
     */
    private fun frontCameraId(): Int? = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
        Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    private companion object {
        const val MIN_INTERVAL_MS = 5000L
    }
}
