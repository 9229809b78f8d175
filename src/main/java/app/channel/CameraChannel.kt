/*
 * Dart's call is parked in pendingResult and pendingRequestCode, then answered later by one of the
 * two public callbacks, which the host activity must forward. onRequestPermissionsResult either
 * resumes the capture or fails the call. onActivityResult answers with the photo URIs as strings.
 * registerChannel must run before Dart can call in.
 */
package app.channel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import d.l.a.imagecapture.ImageCaptureHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Takes a photo with the device's camera app through ImageCaptureHelper. Request 7 is a plain
 * capture, 9 a quick capture, and 8 the camera permission asked for first when it is missing.
 * One Dart call waits at a time; the activity result answers it with the photo URIs.
 */
class CameraChannel(private val flutterEngine: FlutterEngine, private val activity: Activity) {
    private val imageCaptureHelper = ImageCaptureHelper()
    private var pendingResult: MethodChannel.Result? = null
    private var pendingRequestCode = 0

    companion object {
        private const val CHANNEL: String = "com.neu.apps/camera"
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The request code doubles as the capture mode: it is handed to startActivityForResult,
        // and startCapture reads it back to choose a quick capture.
        pendingRequestCode = when (call.method) {
            "take_picture" -> 7
            "take_picture_quick" -> 9
            else -> {
                // Unknown methods return here before either field is assigned, so a call that is
                // already waiting is left alone.
                result.error("FAILED", "Method ${call.method} not implemented in CHANNEL $CHANNEL", null)
                return
            }
        }
        pendingResult = result
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCapture()
        } else {
            // The stored code survives the permission request: for take_picture_quick, 9 is still
            // set when onRequestPermissionsResult calls startCapture.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 8)
        }
    }

    private fun startCapture() {
        val intent = imageCaptureHelper.createCaptureIntent(activity, pendingRequestCode == 9)
        activity.startActivityForResult(intent, pendingRequestCode)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        val uris = imageCaptureHelper.parseActivityResult(activity, resultCode, result)
        pendingResult?.success(uris.map { it.toString() })
        // Cleared so that a second result cannot answer the same call.
        pendingResult = null
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults, as when the request is interrupted, counts as denied.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture()
        } else {
            pendingResult?.error("PERMISSION_DENIED", "Camera permission was denied", null)
            pendingResult = null
        }
    }

    fun registerChannel() {
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler(this::onMethodCall)
    }
}
