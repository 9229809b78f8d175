package com.neu.apps.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceLandmark;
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
    /** Head angles (X, Y, Z) that each pose of the screen asks for; 7 opens the mouth. */
    private static final float[][] POSES = {{0, -20, 0}, {0, 20, 0}, {0, 0, 0}, {20, 0, 0}, {-12, 0, 0}, {0, 0, 25}, {0, 0, -25}, {0, 0, 0}};
    private static final Map<Integer, FaceLandmark> OPEN_MOUTH = Map.of(FaceLandmark.MOUTH_LEFT, new FaceLandmark(new PointF(280, 50)),
            FaceLandmark.MOUTH_RIGHT, new FaceLandmark(new PointF(320, 50)), FaceLandmark.MOUTH_BOTTOM, new FaceLandmark(new PointF(300, 100)));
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

    @Test
    public void holdingEachAskedPoseInsideTheCircleSucceeds() throws Exception {
        replies = main.getFlutterEngine().getDartExecutor().call("com.neu.apps/renrirex", "take_liveness", null);
        LivenessMLKitActivity screen = open();
        assertTrue(screen.backButton.getDrawable() != null);
        for (View hint : new View[]{screen.centerInstructions, screen.faceChecklistView}) {
            assertTrue(hint.getTop() + " of " + screen.centerY, hint.getTop() > screen.centerY / 2 && hint.getTop() < screen.centerY);
        }
        Camera.Size size = screen.cameraPreview.camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
            if (!screen.bitmapCopied) {
                float scale = Math.max(screen.cameraPreview.getWidth() / (float) size.height, screen.cameraPreview.getHeight() / (float) size.width);
                int x = (int) (screen.centerX / scale + (size.height - screen.cameraPreview.getWidth() / scale) / 2);
                int y = (int) (screen.centerY / scale);
                float[] pose = POSES[screen.instructionSequence[Math.min(screen.stepIndex, 2)]];
                FaceDetection.place(new Face(new Rect(x - 10, y - 10, x + 10, y + 10), pose[0], pose[1], pose[2], OPEN_MOUTH, 1f, 1f));
                shadowOf(screen.cameraPreview.camera).invokePreviewCallback(frame);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        answerMain(screen);
        Map<?, ?> answer = (Map<?, ?>) replies.get(0).value;
        assertEquals(true, answer.get("is-success"));
        assertEquals(3, answer.get("count-success"));
        assertTrue(((String) answer.get("face-image-path")).startsWith("/storage/emulated/0/Pictures/LivenessImages/"));
    }

    @Test
    public void timeoutSheetRetriesReportsOrCancelsAndBackAsksFirst() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The failure tracker's requests go out through this proxy.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            replies = main.getFlutterEngine().getDartExecutor().call("com.neu.apps/renrirex", "take_liveness", null);
            LivenessMLKitActivity screen = open();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(screen.timeoutDialog.isShowing());
            proxy.setSoTimeout(10000);
            try (Socket tracker = proxy.accept()) {
                assertEquals("CONNECT secure.tracker.example:443 HTTP/1.1",
                        new BufferedReader(new InputStreamReader(tracker.getInputStream())).readLine());
            }
            screen.timeoutDialog.findViewById(R.id.retry_liveness_button).performClick();
            answerMain(screen);
            assertTrue(replies.isEmpty());

            screen = open();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            screen.timeoutDialog.findViewById(R.id.customer_service_button).performClick();
            answerMain(screen);
            assertEquals(true, ((Map<?, ?>) replies.get(0).value).get("is-report"));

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
            assertEquals(false, ((Map<?, ?>) replies.get(0).value).get("is-report"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
