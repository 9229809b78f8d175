/*
 * Drives the take_ktp call on the renrirex channel end to end. MainActivity starts
 * IDCaptureActivity for result with request code 11. The test plays the capture screen, then hands
 * its result back to MainActivity so the pending Dart call gets its answer. One test feeds a flat
 * grey frame and checks the JPEG and the measures in the answer; the other denies the camera, then
 * backs out.
 */
package com.neu.apps.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IDCaptureActivityTest {
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartExecutor dart = main.getFlutterEngine().getDartExecutor();

    private DartExecutor.Replies replies;
    private ShadowActivity.IntentForResult started;

    /**
     * Makes the Dart call, then builds the capture screen from the very intent MainActivity
     * started, so its result can be routed back under the same request.
     */
    private IDCaptureActivity takeKtp() {
        replies = dart.call("com.neu.apps/renrirex", "take_ktp", null);
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        return Robolectric.buildActivity(IDCaptureActivity.class, started.intent).setup().get();
    }

    private void answerMain(IDCaptureActivity screen) {
        assertTrue(screen.isFinishing());
        // The finished screen's code and intent are passed to MainActivity by hand, which is what
        // answers the Dart call.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void captureAnswersTakeKtpWithTheGuideRegion() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera as camera 0 so the screen has one to open once permission
        // is granted.
        ShadowCamera.addCameraInfo(0, back);
        IDCaptureActivity screen = takeKtp();
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Camera.Size size = screen.cameraPreview.camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width*height luma bytes and then half as many chroma bytes; for
        // a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luma 200 everywhere with neutral chroma 128 gives a flat grey picture, which is why
        // dark-id is expected near 200 and blur-id at 0.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 200);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadowOf(screen.cameraPreview.camera).invokePreviewCallback(frame);
        // The copied bitmap is as wide as the preview is high, so the frame is expected turned a
        // quarter turn into portrait.
        assertEquals(size.height, screen.copyBitmap.getWidth());
        screen.captureButton.performClick();
        answerMain(screen);

        Map<?, ?> answer = (Map<?, ?>) replies.get(0).value;
        byte[] jpeg = (byte[]) answer.get("id-byte");
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertTrue(jpeg.length > 0 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        assertEquals(0, answer.get("blur-id"));
        assertEquals(200, (int) (Integer) answer.get("dark-id"), 3);
        // The answered call is not answered again by a later result.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, replies.size());
    }

    @Test
    public void backCancelsAndADeniedCameraShowsWhyItIsNeeded() {
        IDCaptureActivity screen = takeKtp();
        // A refused camera must bring up the explanation dialog instead of finishing the screen.
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access permissions", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        screen.captureButton.performClick(); // no frame yet: nothing to capture
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        answerMain(screen);
        assertEquals("[error CANCELLED: Action was cancelled]", replies.toString());
    }
}
