/*
 * Runs take_liveness on the renrirex channel through LivenessMLKitActivity, which MainActivity
 * starts with request code 12; each test first registers a front camera. feed pushes one preview
 * frame and waits until detection has posted to the main looper. One test checks layout, the
 * gating of frames and a full three-pose run ending in a success answer with a saved image path.
 * The other checks the timeout sheet's buttons, the tracker request caught by a local proxy, the
 * confirmation on back, and the countdown when the camera is refused.
 */
package com.neu.apps.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.face.Face;
import com.neu.apps.FaceFrames;
import com.neu.apps.R;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LivenessMLKitActivityTest {
    /**
     * Built with each test instance, so every test gets its own engine and channels.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private DartExecutor.Replies replies;
    private ShadowActivity.IntentForResult started;

    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    private LivenessMLKitActivity open() {
        // Takes the latest activity MainActivity started, so a take_liveness call or a retry must
        // come before each open.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        LivenessMLKitActivity screen = Robolectric.buildActivity(LivenessMLKitActivity.class, started.intent).setup().get();
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    private void answerMain(LivenessMLKitActivity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Shows one frame and waits until its faces reach the screen on the main looper. */
    private void feed(LivenessMLKitActivity screen, byte[] frame) throws InterruptedException {
        shadowOf(screen.cameraPreview.camera).invokePreviewCallback(frame);
        // Waits up to 15 seconds (3000 x 5 ms) for detection, which runs off the main thread, to
        // post to the main looper, then runs what it posted.
        for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void holdingEachAskedPoseInsideTheCircleSucceeds() throws Exception {
        replies = main.getFlutterEngine().getDartExecutor().call("com.neu.apps/renrirex", "take_liveness", null);
        LivenessMLKitActivity screen = open();
        assertTrue(screen.backButton.getDrawable() != null);
        for (View hint : new View[]{screen.centerInstructions, screen.faceChecklistView}) {
            // Each hint must sit between centerY/2 and centerY; the message shows the actual top
            // if it does not.
            assertTrue(hint.getTop() + " of " + screen.centerY, hint.getTop() > screen.centerY / 2 && hint.getTop() < screen.centerY);
        }
        // With an empty landmark map every getLandmark gives null, and pose 7 must then fail
        // rather than throw.
        assertFalse(screen.checkPose(7, new Face(new Rect(), 0, 0, 0, Map.of(), 1f, 1f))); // no mouth landmarks
        screen.instructionSequence = new int[]{2, 5, 6};
        // Tilting left reads as a counter-clockwise turn (Z >= 20), tilting right as a clockwise one.
        double[] turns = {0, 30, -30};
        Camera.Size size = screen.cameraPreview.camera.getParameters().getPreviewSize();
        float scale = Math.max(screen.cameraPreview.getWidth() / (float) size.height, screen.cameraPreview.getHeight() / (float) size.width);
        // Unlike the centred x of the other test, this maps centerX back and adds the frame width
        // cropped off one side. For scale 1.5, view width 540, frame height 480 and centerX 270:
        // 270/1.5 + (480 - 540/1.5)/2 = 180 + 60 = 240.
        int x = (int) (screen.centerX / scale + (size.height - screen.cameraPreview.getWidth() / scale) / 2);
        int y = (int) (screen.centerY / scale);
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        shadowOf(screen.cameraPreview.camera).invokePreviewCallback(blank);
        Bitmap detected = screen.snapshotBitmap;
        Thread.sleep(200);
        shadowOf(screen.cameraPreview.camera).invokePreviewCallback(blank); // while the first is still detected
        // assertSame: the frame dropped while detection is busy must not even replace the snapshot
        // bitmap.
        assertSame(detected, screen.snapshotBitmap);
        feed(screen, blank); // a blank frame: no face, no match
        assertEquals(0, screen.matchStreak);
        // Feeds pose frames for up to a minute until the screen finishes; the roll follows
        // stepIndex, clamped to the last step.
        for (long end = System.currentTimeMillis() + 60000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            feed(screen, FaceFrames.frame(size, x, y, turns[Math.min(screen.stepIndex, 2)]));
        }
        answerMain(screen);
        Map<?, ?> answer = (Map<?, ?>) replies.get(0).value;
        assertEquals(true, answer.get("is-success"));
        assertEquals(3, answer.get("count-success"));
        // The answer carries a file path under the external Pictures folder, not the image bytes.
        assertTrue(((String) answer.get("face-image-path")).startsWith("/storage/emulated/0/Pictures/LivenessImages/"));
    }

    @Test
    public void timeoutSheetRetriesReportsOrCancelsAndBackAsksFirst() throws Exception {
        // An ephemeral loopback port with a backlog of 5; try-with-resources closes it even when
        // an assertion fails.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The failure tracker's requests go out through this proxy; it times out if none comes.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            replies = main.getFlutterEngine().getDartExecutor().call("com.neu.apps/renrirex", "take_liveness", null);
            LivenessMLKitActivity screen = open();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(screen.timeoutDialog.isShowing());
            // accept gives up after 10 seconds with a SocketTimeoutException, which fails the
            // test.
            proxy.setSoTimeout(10000);
            String request;
            do { // Mixpanel's background flushes may come through first.
                try (Socket client = proxy.accept()) {
                    // A proxied HTTPS connection starts with a CONNECT line naming host and port,
                    // so only the first line is read.
                    request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                }
            } while (!"CONNECT secure.tracker.example:443 HTTP/1.1".equals(request));
            screen.timeoutDialog.findViewById(R.id.retry_liveness_button).performClick();
            answerMain(screen);
            // Retry must leave the Dart call unanswered.
            assertTrue(replies.isEmpty());

            // No new call here: the retry is expected to have MainActivity start the screen again,
            // so the customer-service answer goes to the first call.
            screen = open();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            screen.timeoutDialog.findViewById(R.id.customer_service_button).performClick();
            answerMain(screen);
            assertEquals(true, ((Map<?, ?>) replies.get(0).value).get("is-report"));

            // Each remaining case needs a fresh call, since the previous one was answered.
            replies = main.getFlutterEngine().getDartExecutor().call("com.neu.apps/renrirex", "take_liveness", null);
            screen = open();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            screen.timeoutDialog.findViewById(R.id.cancel_button).performClick();
            answerMain(screen);
            assertEquals(true, ((Map<?, ?>) replies.get(0).value).get("is-timeout"));

            replies = main.getFlutterEngine().getDartExecutor().call("com.neu.apps/renrirex", "take_liveness", null);
            screen = open();
            screen.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) screen.cancelDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            answerMain(screen);
            assertEquals(true, ((Map<?, ?>) replies.get(0).value).get("is-timeout"));
            // Leaving through back is answered as a timeout, not a report.
            assertEquals(false, ((Map<?, ?>) replies.get(0).value).get("is-report"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            // Leaving must stop the countdown, so 15 more seconds do not set timedOut.
            assertFalse(screen.timedOut);

            // Without the camera the countdown still ends, with no sheet to show.
            main.getFlutterEngine().getDartExecutor().call("com.neu.apps/renrirex", "take_liveness", null);
            started = shadowOf(main).getNextStartedActivityForResult();
            screen = Robolectric.buildActivity(LivenessMLKitActivity.class, started.intent).setup().get();
            // Only the camera is asked about, and it is refused, so no preview starts.
            screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(screen.timedOut);
        } finally {
            // Clears the proxy settings so later tests in the same JVM connect directly.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
