/*
 * Exercises LivenessActivity directly, without a Dart call. open registers a front camera, builds
 * the screen and grants camera and storage permission; result checks that the screen finished with
 * RESULT_OK and returns its intent. The tests cover a face-free frame and the timeout sheet with
 * its three buttons, a full three-step run fed with FaceFrames pictures, and the confirmation
 * asked on back.
 */
package com.neu.apps.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.neu.apps.FaceFrames;
import com.neu.apps.R;

import face.verification.sdk.FaceResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LivenessActivityTest {
    private LivenessActivity open() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        LivenessActivity screen = Robolectric.buildActivity(LivenessActivity.class, new Intent()).setup().get();
        // Both permissions are granted here so the preview camera is open before any frame is fed.
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    private Intent result(LivenessActivity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void framesGoThroughFaceDetectionAndTheTimeoutSheetEndsTheCheck() throws Exception {
        LivenessActivity screen = open();
        Camera.Size size = screen.cameraPreview.camera.getParameters().getPreviewSize();
        // firstFrameCaptured stays true while this frame is processed off the main thread, and
        // frames are only fed while it is false; the loop below waits up to five seconds (500 x 10
        // ms) for it to clear.
        shadowOf(screen.cameraPreview.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue(screen.firstFrameCaptured);
        for (int i = 0; i < 500 && screen.firstFrameCaptured; i++) {
            Thread.sleep(10);
        }
        // A flat frame holds no face: detectFace reports the failure, which lets the next frame in.
        assertFalse(screen.firstFrameCaptured);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Muka Hadap Depan", screen.bottomInstructions.getText().toString());

        // Fifteen seconds of looper time runs out the check's countdown, which is expected to open
        // the timeout sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(screen.timeoutSheet.isShowing());
        screen.timeoutSheet.findViewById(R.id.retry_liveness_button).performClick();
        Intent retry = result(screen);
        // Retry after a timeout reports both flags and zero passed steps.
        assertTrue(retry.getBooleanExtra("is-timeout", false) && retry.getBooleanExtra("is-retry", false));
        assertEquals(0, retry.getIntExtra("count-success", -1));

        screen = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        screen.timeoutSheet.findViewById(R.id.customer_service_button).performClick();
        assertTrue(result(screen).getBooleanExtra("is-report", false));

        screen = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        screen.timeoutSheet.findViewById(R.id.cancel_button).performClick();
        Intent cancel = result(screen);
        // Cancel must report a timeout but no report; the default of true for is-report makes a
        // missing extra fail too.
        assertTrue(cancel.getBooleanExtra("is-timeout", false) && !cancel.getBooleanExtra("is-report", true));
    }

    @Test
    public void facingFrontThenTiltingEachWayFinishesTheCheck() throws Exception {
        LivenessActivity screen = open();
        // checkFaceStep is called directly with a hand-built result to check one step without any
        // camera frame.
        assertTrue(screen.checkFaceStep(3, new FaceResult(new Rect(), 20, 0, 0, 1, 1, 0))); // up past a full ring
        // Fixes the steps to 2, 5 and 6 so the frames below can be built to match them, one entry
        // of turns per step.
        screen.steps = new int[]{2, 5, 6};
        // On the mirrored picture, a head tilted to the user's left turns counter-clockwise, to the right clockwise.
        double[] turns = {0, 30, -30};
        Camera.Size size = screen.cameraPreview.camera.getParameters().getPreviewSize();
        // Converts view pixels to frame pixels for a portrait frame covering the view: the larger
        // of the two view-to-frame ratios, frame width and height swapped. For a 720x1280 view
        // over 640x480 it is max(720/480, 1280/640) = 2.
        float scale = Math.max(screen.cameraPreview.getWidth() / (float) size.height, screen.cameraPreview.getHeight() / (float) size.width);
        // The face goes at the frame's horizontal middle and at the screen's centerY, brought back
        // to frame pixels.
        int x = size.height / 2, y = (int) (screen.centerY / scale);
        // Polls for up to a minute; a new frame is fed only once the previous one is done, and
        // stepIndex picks the roll for the current step, clamped to the last.
        for (long end = System.currentTimeMillis() + 60000; !screen.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (!screen.firstFrameCaptured) {
                shadowOf(screen.cameraPreview.camera).invokePreviewCallback(FaceFrames.frame(size, x, y, turns[Math.min(screen.stepIndex, 2)]));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent done = result(screen);
        assertTrue(done.getBooleanExtra("is-success", false));
        assertEquals(3, done.getIntExtra("count-success", -1));
        assertTrue(done.getByteArrayExtra("first-step-image").length > 0);
    }

    @Test
    public void backAsksBeforeLeaving() {
        LivenessActivity screen = open();
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button must close the dialog and keep the screen open.
        AlertDialog dialog = (AlertDialog) screen.cancelDialog.getDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing() || screen.isFinishing());

        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) screen.cancelDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result(screen).getBooleanExtra("is-timeout", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Leaving must stop the countdown, so 15 more seconds do not mark the screen timed out.
        assertFalse(screen.timedOut);
    }
}
