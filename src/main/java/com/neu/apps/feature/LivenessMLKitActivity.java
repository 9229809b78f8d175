/*
 * Runs a guided face liveness check. Camera preview frames are turned into upright JPEG bitmaps,
 * and one frame at a time is handed on background threads to ML Kit face detection. Each detected
 * face is then tested, by head angles, mouth landmarks or eye probabilities, against the current
 * instruction in a three-step sequence whose first step is always facing forward. A step completes
 * after more than three matching detections in a row with the face inside the on-screen circle;
 * this updates the checklist and picture, vibrates and restarts a 15 second countdown. Finishing
 * all steps returns success and the saved face image path, while the countdown running out posts a
 * failure tracker request and shows a retry, report or cancel sheet. The step index, match streak,
 * centering flag, frame-gate flag and snapshot bitmap are shared between the preview callback, the
 * detection listeners and runnables posted to the UI thread.
 */
package com.neu.apps.feature;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import com.neu.apps.R;
import com.neu.apps.verihubs.camera.CameraPreview;
import com.neu.apps.renrirex.util.AnimatedCircleView;
import com.neu.apps.renrirex.util.InvertedCircleView;

import app.dialog.CancelLivenessDialog;
import app.core.common.ui.base.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Liveness check activity that uses ML Kit face detection.
 */

public class LivenessMLKitActivity extends BaseActivity implements CameraPreview.CameraViewListener, CancelLivenessDialog.CancelListener {

    public CameraPreview cameraPreview;
    public InvertedCircleView invertedCircleView;
    public TextView topInstructions, centerInstructions, bottomInstructions;
    public ImageView backButton;
    public AnimatedCircleView animatedCircleView;

    /**
     * Camera selector: 0 gives a 90 degree frame rotation, and any other value gives 270 degrees
     * with a horizontal mirror; onCreate sets it to 1.
     */
    public int cameraFacing;

    /**
     * Scale most recently passed with a preview frame; onFacesDetected divides view-pixel circle
     * coordinates by it to get bitmap pixels.
     */
    public float previewScale;
    public float rotationDegrees;
    /**
     * NV21 bytes and size of the latest preview frame, overwritten on every frame.
     */
    public byte[] frameData;
    public int frameWidth;
    public int frameHeight;

    /**
     * Horizontal shift, in bitmap pixels, between the detected bitmap and the preview view; it can
     * be negative.
     */
    public int previewOffsetX;
    /**
     * Gate that lets only one frame into detection at a time; set in onPreviewFrame and cleared
     * when detection completes.
     */
    public boolean bitmapCopied;
    /**
     * Copy of the rotated frame that is being detected; onFacesDetected reads its width and saves
     * it on the forward-facing step.
     */
    public Bitmap snapshotBitmap;
    public Bitmap decodedBitmap;
    public Bitmap rotatedBitmap;

    /**
     * Centre and radius of the guide circle, in preview-view pixels.
     */
    public int centerX, radius, centerY;
    public ImageView instructionPicture, faceChecklistView;
    public ImageView checklistOne, checklistTwo, checklistThree;
    public FaceDetector faceDetector;
    public FaceDetectorOptions detectorOptions;
    public Vibrator vibrator;
    /**
     * ARGB hex strings handed to the circle views.
     */
    public String circleColor, animatedColor, warningColor, alertColor;

    /**
     * Three instruction ids; their meanings are given by the cases in checkPose and
     * updateInstructionText.
     */
    public int[] instructionSequence;
    /**
     * Index of the current step, which is also the number of completed steps reported as
     * count-success.
     */
    public int stepIndex;
    /**
     * Number of consecutive detected faces that matched the current step; any non-match resets it
     * to 0.
     */
    public int matchStreak;
    public int timeoutMillis;
    /**
     * Set when the countdown finishes; it stops instruction text updates and blocks step
     * completion.
     */
    public boolean timedOut;
    public boolean faceCentered;
    /**
     * Stays empty until saveImage writes the forward-facing snapshot.
     */
    public String faceImagePath = "";

    public BottomSheetDialog timeoutDialog;
    public CountDownTimer timeoutTimer;
    /**
     * The launching intent, reused as the result intent so that every exit path only adds extras
     * to it.
     */
    public Intent resultIntent;
    public Typeface typeface;
    public InputImage inputImage;
    public CancelLivenessDialog cancelDialog;

    /**
     * Nothing happens here; the preview is started in onRequestPermissionsResult.
     */
    @Override
    public void onCameraReady() {


    }

    /**
     * Nothing is drawn on the preview canvas; the circles are separate views.
     */
    @Override
    public void drawOverlay(Canvas canvas, float previewScale) {

    }

    /**
     * Recomputes the circle from the preview view's own size, not from the parameters. Example: a
     * 1080x1920 view gives centerX 540, centerY 1097 (1920 / 1.75, truncated) and radius 432. Here
     * the arc starts full and in warningColor.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        centerX = (int) (cameraPreview.getWidth() / 2.0f);
        centerY = (int) (cameraPreview.getHeight() / 1.75);
        radius = (int) (cameraPreview.getWidth() * 2.0f / 5.0f);

        invertedCircleView = findViewById(R.id.circle_preview);
        invertedCircleView.setCx(centerX);
        invertedCircleView.setCy(centerY);
        invertedCircleView.setRadius(radius);
        invertedCircleView.setColorString(circleColor);
        invertedCircleView.invalidate();

        animatedCircleView = findViewById(R.id.animated_preview);
        animatedCircleView.setCx(centerX);
        animatedCircleView.setCy(centerY);
        animatedCircleView.setRadius(radius);
        animatedCircleView.setAngle(360);
        animatedCircleView.setColorString(warningColor);
        animatedCircleView.invalidate();

    }

    @Override
    public void onCameraError(Exception e) {
        // A camera failure ends the activity with the same extras as a timeout.
        finishAsTimeout();
    }

    @Override
    public byte[] onPreviewFrame(CameraPreview.PreviewFrame rawFrame, float previewScale) {

        this.previewScale = previewScale;
        // Example: a 640x480 frame rotated by 270 degrees becomes a 480x640 bitmap, so the face
        // stands upright for the detector.
        this.rotationDegrees = (cameraFacing == 0) ? 90 : 270;

        frameData = rawFrame.getData();
        frameWidth = rawFrame.getWidth();
        frameHeight = rawFrame.getHeight();

        // The first stream holds the unrotated frame's JPEG and the second holds the rotated
        // result that is returned.
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();


        Matrix matrix = new Matrix();
        YuvImage yuvImage = new YuvImage(frameData, ImageFormat.NV21, frameWidth, frameHeight, null);
        Rect rect = new Rect(0, 0, frameWidth, frameHeight);
        yuvImage.compressToJpeg(rect, 100, jpegStream);
        try {
            jpegStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        matrix.setRotate(rotationDegrees);

        if (cameraFacing == 1) {
            // postScale applies after the rotation, so the flip is horizontal in the already
            // upright image, which gives the front camera its mirrored look.
            matrix.postScale(-1, 1, frameWidth / 2, frameHeight / 2);
        }

        decodedBitmap = BitmapFactory.decodeByteArray(jpegStream.toByteArray(), 0, jpegStream.toByteArray().length);
        rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOut);

        // Only one frame is handed to detection while the flag is set; it is cleared in
        // detectFaces when the detection ends.
        if (!bitmapCopied) {
            snapshotBitmap = rotatedBitmap.copy(rotatedBitmap.getConfig(), rotatedBitmap.isMutable());
            bitmapCopied = true;
            processBitmapAsync(snapshotBitmap);
        }

        /* recycle unused bitmap */
        rotatedBitmap.recycle();
        decodedBitmap.recycle();
        // Runs on every frame, so the instruction text follows faceCentered and stepIndex without
        // waiting for detection.
        refreshInstructionUi();

        return jpegOut.toByteArray();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; the cancel dialog's onExit callback ends it
        // as a timeout.
        cancelDialog.show(getSupportFragmentManager(), "cancel dialog");
    }

    @Override
    public void onExit() {
        finishAsTimeout();
    }

    /**
     * Shows the picture for the current instruction id; id 8 and unknown ids fall back to the
     * forward-facing image. The caller must keep stepIndex below the sequence length.
     */
    public final void updateInstructionPicture() {

        switch (instructionSequence[stepIndex]) {
            case 0:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_kiri_foreground));
                break;
            case 1:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_kanan_foreground));
                break;
            case 2:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_depan_foreground));
                break;
            case 3:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_atas_foreground));
                break;
            case 4:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_bawah_foreground));
                break;
            case 5:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.kepala_miring_kiri_foreground));
                break;
            case 6:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.kepala_miring_kanan_foreground));
                break;
            case 7:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.buka_mulut_foreground));
                break;
            default:
                instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_depan_foreground));
                break;
        }
    }

    /**
     * Called for every matching detection, before the streak check, and forwards to the step hook.
     */
    public final void notifyStepMatched(int currentInstructionIndex) {
        onStepComplete();
    }

    /**
     * Returns true when the face meets the threshold for the given instruction id, and returns
     * false for other faces and unknown ids. For the turn and tilt poses, the clamped angle also
     * drives the progress arc from 0 to 360, and the arc is reset to 0 on a match. The Euler
     * angles are negated first, so the signs tested below refer to the negated values.
     */
    public final boolean checkPose(int instructionId, Face face) {
        float pitch = face.getHeadEulerAngleX() * -1;
        float yaw = face.getHeadEulerAngleY() * -1;
        float roll = face.getHeadEulerAngleZ() * -1;
        float currentAngle;
        // Default arc colour for every call; cases 3 and 5 switch to alertColor, which onCreate
        // sets to the same value.
        animatedCircleView.setColorString(animatedColor);

        switch (instructionId) {
            case 0: // Muka Hadap Kiri
                // The angle is clamped to 0..18 and scaled to a full circle. Example: yaw 9
                // gives 9 * 360 / 18 = 180.
                currentAngle = (yaw < 0.0f) ? 0 : yaw;
                currentAngle = (currentAngle > 18) ? 18 : currentAngle;
                currentAngle = currentAngle * 360 / 18;
                animatedCircleView.setAngle((int) currentAngle);

                if (yaw >= 18) {
                    animatedCircleView.setAngle(0);
                    invalidateAnimationOnUi();
                    return true;
                }
                break;
            case 1: //Muka Hadap Kanan
                // Mirror of case 0 on the negative side. Example: yaw -9 gives 180.
                currentAngle = (yaw > 0.0f) ? 0 : yaw;
                currentAngle = (currentAngle < -18.0f) ? -18 : currentAngle;
                currentAngle = currentAngle * -1 * 360 / 18;
                animatedCircleView.setAngle((int) currentAngle);

                if (yaw <= -18) {
                    animatedCircleView.setAngle(0);
                    invalidateAnimationOnUi();
                    return true;
                }
                break;
            case 2://Muka Hadap Depan
                // All three angles must lie strictly within 10 degrees: pitch 9.9 passes, pitch 10
                // fails. This case leaves the arc untouched.
                if (pitch > -10 && pitch < 10 &&
                        yaw > -10 && yaw < 10 &&
                        roll > -10 && roll < 10) {
                    return true;
                }
                break;
            case 3: //Muka Hadap Atas
                // Range 0..-15. Example: pitch -7.5 gives 180.
                currentAngle = (pitch > 0.0f) ? 0 : pitch;
                currentAngle = (currentAngle < -15.0f) ? -15 : currentAngle;
                currentAngle = currentAngle * -1 * 360 / 15;
                animatedCircleView.setAngle((int) currentAngle);
                animatedCircleView.setColorString(alertColor);

                if (pitch <= -15) {
                    animatedCircleView.setAngle(0);
                    invalidateAnimationOnUi();
                    return true;
                }
                break;
            case 4: //Muka Hadap Bawah
                // Range 0..10. Example: pitch 5 gives 180.
                currentAngle = (pitch < 0.0f) ? 0 : pitch;
                currentAngle = (currentAngle > 10.0f) ? 10 : currentAngle;
                currentAngle = currentAngle * 360 / 10;
                animatedCircleView.setAngle((int) currentAngle);

                if (pitch >= 10) {
                    animatedCircleView.setAngle(0);
                    invalidateAnimationOnUi();
                    return true;
                }
                break;
            case 5: //Kepala Miring Kiri
                // Range 0..-20. Example: roll -10 gives 180.
                currentAngle = (roll > 0.0f) ? 0 : roll;
                currentAngle = (currentAngle < -20.0f) ? -20 : currentAngle;
                currentAngle = currentAngle * -1 * 360 / 20;
                animatedCircleView.setAngle((int) currentAngle);
                animatedCircleView.setColorString(alertColor);

                if (roll <= -20) {
                    animatedCircleView.setAngle(0);
                    invalidateAnimationOnUi();
                    return true;
                }
                break;
            case 6: //Kepala Miring Kanan
                // Range 0..20. Example: roll 10 gives 180.
                currentAngle = (roll < 0.0f) ? 0 : roll;
                currentAngle = (currentAngle > 20.0f) ? 20 : currentAngle;
                currentAngle = currentAngle * 360 / 20;
                animatedCircleView.setAngle((int) currentAngle);

                if (roll >= 20) {
                    animatedCircleView.setAngle(0);
                    invalidateAnimationOnUi();
                    return true;
                }
                break;
            case 7: //Buka Mulut
                // A face whose mouth landmarks were not found does not match.
                if (face.getLandmark(FaceLandmark.MOUTH_LEFT) == null || face.getLandmark(FaceLandmark.MOUTH_RIGHT) == null
                        || face.getLandmark(FaceLandmark.MOUTH_BOTTOM) == null) {
                    break;
                }
                PointF leftMouth = face.getLandmark(FaceLandmark.MOUTH_LEFT).getPosition();
                PointF rightMouth = face.getLandmark(FaceLandmark.MOUTH_RIGHT).getPosition();
                PointF bottomMouth = face.getLandmark(FaceLandmark.MOUTH_BOTTOM).getPosition();
                // Positions are in bitmap pixels. Example: a left corner at y 400 and a bottom
                // point at y 431 with x 300 match, because 431 > 430.
                if (bottomMouth.x > 260.0 && (bottomMouth.y > leftMouth.y + 30 || bottomMouth.y > rightMouth.y + 30)) {
                    return true;
                }
                break;
            case 8: //Tutup Mata
                // Eye probabilities are computed because detectFaces enables classification mode
                // ALL.
                float leftEyeOpenProbability = face.getLeftEyeOpenProbability();
                float rightEyeOpenProbability = face.getRightEyeOpenProbability();
                if (leftEyeOpenProbability < 0.5 && rightEyeOpenProbability < 0.5) {
                    return true;
                }
                break;

        }

        // Non-matching paths end here, and the arc redraw is posted to the UI thread.
        invalidateAnimationOnUi();
        return false;
    }

    /**
     * Encodes the bitmap to JPEG at quality 100 and writes it as a timestamp-named file under
     * Pictures/LivenessImages: through MediaStore on Android Q and later, or by direct file write
     * before Q. faceImagePath is set only after a write succeeds; a null bitmap gives an empty
     * byte array.
     */
    public final void saveImage(Bitmap bm, int keynumber) {
        File dir;
        String storedImageURL = null;
        ContentResolver resolver;
        Uri imageUri;
        // The name has one-second resolution, so two saves within the same second get the same
        // name.
        String sDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bm != null)
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver = getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, sDate + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LivenessImages/");
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // The stored path is built as a fixed primary-storage string instead of being read
            // back from the inserted Uri.
            storedImageURL = "/storage/emulated/0/" + Environment.DIRECTORY_PICTURES + "/LivenessImages/" + sDate + ".jpg";
            try (OutputStream os = resolver.openOutputStream(imageUri)) {
                os.write(byteArray);
                faceImagePath = storedImageURL;
            } catch (IOException e) {
                Log.e("Take Picture", "Exception in photoCallback", e);
            }
        } else {
            // Before Q the file is written directly, which relies on the storage permission
            // requested together with the camera permission.
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LivenessImages");
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.d("Renrirex", "Failed to create directory");
                }
            }
            storedImageURL = dir.getPath() + '/' + sDate + ".jpg";
            try (FileOutputStream oS = new FileOutputStream(storedImageURL)) {
                oS.write(byteArray);
                faceImagePath = storedImageURL;
            } catch (IOException e) {
                Log.e("Take Picture", "Exception in photoCallback", e);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init local vars
        cameraFacing = 1;
        previewScale = 1.0f;

        centerX = radius = centerY = 0;
        circleColor = "#ff222a34";
        animatedColor = "#ff46A997";
        warningColor = "#FFFF0000";
        alertColor = "#ff46A997";

        setContentView(R.layout.activity_renrirex_liveness);
        this.cameraPreview = findViewById(R.id.camera_preview);
        this.invertedCircleView = findViewById(R.id.circle_preview);
        this.animatedCircleView = findViewById(R.id.animated_preview);

        topInstructions = findViewById(R.id.top_instructions);
        bottomInstructions = findViewById(R.id.bottom_instructions);
        backButton = findViewById(R.id.btn_back);
        centerInstructions = findViewById(R.id.center_instructions);

        instructionPicture = findViewById(R.id.instruction_picture);
        faceChecklistView = findViewById(R.id.checklist_face);
        faceChecklistView.setBackgroundResource(R.drawable.liveness_facial_checklist);
        checklistOne = findViewById(R.id.checklist_1);
        checklistTwo = findViewById(R.id.checklist_2);
        checklistThree = findViewById(R.id.checklist_3);

        cancelDialog = new CancelLivenessDialog();

        //get camera permission
        requestCameraPermissions();
        //get intent params
        resultIntent = getIntent();
        typeface = Typeface.defaultFromStyle(Typeface.BOLD);

        /* set back button call on back pressed function */
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        stepIndex = 0;
        matchStreak = 0;

        // init vibrator
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Candidate ids 0 to 7 without 2 give seven entries.
        final List<Integer> steps = new ArrayList<>();
        for (int a = 0; a < 8; a++) {
            if (a != 2) {
                steps.add(a);
            }
        }

        Collections.shuffle(steps);

        // After the shuffle, entries 1 and 2 become the last two steps, and index 0 is overwritten
        // with the forward pose. Example: a shuffled list [5, 0, 7, ...] gives [2, 0, 7].
        instructionSequence = new int[3];

        for (int b = 0; b < instructionSequence.length; b++) {
            instructionSequence[b] = steps.get(b);

        }
        instructionSequence[0] = 2; //assign first instruction

        // Each step gets 15 seconds, because the timer is restarted whenever a step completes.
        timeoutMillis = 15000;
        timedOut = false;
        faceCentered = false;
        /* start the step timeout timer */

        timeoutTimer = new CountDownTimer(timeoutMillis, 1000) {
            public void onTick(long p1) {
            }

            @Override
            public void onFinish() {
                timedOut = true;
                sendFailureTracker();
                // The dialog is only made once the camera permission is granted.
                if (timeoutDialog != null) timeoutDialog.show();
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200:
                if ((requestCode == 200) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { // if function return 0 - permission granted
                    cameraPreview.setVisibility(View.VISIBLE);
                    // The index passed is CAMERA_ID_BACK minus cameraFacing, so 98, the front camera,
                    // with the default of 1.
                    cameraPreview.setCameraIndex(CameraPreview.CAMERA_ID_BACK - cameraFacing); //select camera based on class var
                    cameraPreview.startPreview();
                    cameraPreview.openCamera();
                    cameraPreview.setCameraViewListener(this);

                    // The view may not be laid out yet, so these values can be 0; onSizeChanged
                    // repeats the same computation once a size is reported.
                    centerX = (int) (cameraPreview.getWidth() / 2.0f);
                    centerY = (int) (cameraPreview.getHeight() / 1.75);
                    radius = (int) (cameraPreview.getWidth() * 2.0f / 5.0f);

                    invertedCircleView = findViewById(R.id.circle_preview);
                    invertedCircleView.setCx(centerX);
                    invertedCircleView.setCy(centerY);
                    invertedCircleView.setRadius(radius);
                    invertedCircleView.setColorString(circleColor);
                    invertedCircleView.invalidate();

                    animatedCircleView = findViewById(R.id.animated_preview);
                    animatedCircleView.setCx(centerX);
                    animatedCircleView.setCy(centerY);
                    animatedCircleView.setRadius(radius);
                    animatedCircleView.setAngle(360);
                    animatedCircleView.setColorString(animatedColor);
                    animatedCircleView.invalidate();

                    //inflate and init timeout dialog
                    final View bottomSheetDialogLayout = getLayoutInflater().inflate(R.layout.liveness_timeout_bottomsheet, null);

                    timeoutDialog = new BottomSheetDialog(this);
                    timeoutDialog.setCancelable(false);

                    View retryButton = bottomSheetDialogLayout.findViewById(R.id.retry_liveness_button);
                    View customerServiceButton = bottomSheetDialogLayout.findViewById(R.id.customer_service_button);
                    View cancelButton = bottomSheetDialogLayout.findViewById(R.id.cancel_button);


                    // Retry, report and cancel each finish the activity with different result
                    // flags.
                    retryButton.setOnClickListener(view -> finishWithRetry(view));

                    customerServiceButton.setOnClickListener(view -> finishWithReport(view));


                    cancelButton.setOnClickListener(view -> cancelFromSheet(view));

                    timeoutDialog.setContentView(bottomSheetDialogLayout);

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        // Pressing OK on the error dialog asks for the permissions again.
                        showErrorDialog("You need to allow access permissions", (dialog, which) -> requestPermissionsAgain(dialog, which));
                    }
                }
                break;
        }
    }

    private void cancelFromSheet(View view) {
        finishAsTimeout();
    }

    /**
     * Finishes with timeout and report flags set and the completed step count, but without a
     * face-image-path extra.
     */
    private void finishWithReport(View view) {
        resultIntent.putExtra("is-timeout", true);
        resultIntent.putExtra("is-retry", false);
        resultIntent.putExtra("is-success", false);
        resultIntent.putExtra("is-report", true);
        resultIntent.putExtra("count-success", stepIndex);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Finishes with timeout and retry flags set and the completed step count.
     */
    private void finishWithRetry(View view) {
        resultIntent.putExtra("is-timeout", true);
        resultIntent.putExtra("is-retry", true);
        resultIntent.putExtra("is-success", false);
        resultIntent.putExtra("is-report", false);
        resultIntent.putExtra("count-success", stepIndex);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void requestPermissionsAgain(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermissions();
        }
    }

    public final void requestCameraPermissions() {
        // Request code 200 is the one onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
    }

    /**
     * Hook reached through notifyStepMatched on every matching detection; it does nothing.
     */
    public final void onStepComplete() {
    }

    /**
     * Cancelling the timer stops its onFinish from running after this finish. The face path is
     * sent empty even if a snapshot was saved.
     */
    public final void finishAsTimeout() {
        timeoutTimer.cancel();
        resultIntent.putExtra("is-timeout", true);
        resultIntent.putExtra("is-success", false);
        resultIntent.putExtra("is-report", false);
        resultIntent.putExtra("is-retry", false);
        resultIntent.putExtra("face-image-path", "");
        resultIntent.putExtra("count-success", stepIndex);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Starts a thread that calls processBitmap, which starts a second thread for detection.
     */
    public final void processBitmapAsync(Bitmap bitmap) {
        Thread t = new Thread(() -> processBitmap(bitmap));
        t.start();
    }

    public final void refreshInstructionUi() {
        this.runOnUiThread(() -> updateInstructionText());
    }

    /**
     * Runs on the UI thread; once the countdown has expired or all steps are done, nothing
     * changes. The centre hint is visible while the face is outside the circle.
     */
    private void updateInstructionText() {
        if (timedOut || stepIndex >= instructionSequence.length) {
            return; // if timeout dont update user interface
        }
        centerInstructions.setVisibility(!faceCentered ? View.VISIBLE : View.GONE);
        bottomInstructions.setTextSize(24);

        switch (instructionSequence[stepIndex]) {
            case 0: //Hadap Kiri
                bottomInstructions.setText("Muka Hadap Kiri");
                break;
            case 1: //Hadap Kanan
                bottomInstructions.setText("Muka Hadap Kanan");
                break;
            case 2: //Hadap Depan
                bottomInstructions.setText("Muka Hadap Depan");
                break;
            case 3: //Hadap Atas
                bottomInstructions.setText("Muka Hadap Atas");
                break;
            case 4: //Hadap Bawah
                bottomInstructions.setText("Muka Hadap Bawah");
                break;
            case 5: //Kepala Miring Kiri
                bottomInstructions.setText("Kepala Miring Kiri");
                break;
            case 6: //Kepala Miring Kanan
                bottomInstructions.setText("Kepala Miring Kanan");
                break;
            case 7: //Buka Mulut
                bottomInstructions.setText("Buka Mulut");
                break;
            case 8: //Tutup Mata
                bottomInstructions.setText("Tutup Mata");
                break;
        }
    }

    private void processBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            detectFacesAsync(bitmap);
        }
    }

    public final void detectFacesAsync(Bitmap bitmap) {
        Thread t = new Thread(() -> detectFaces(bitmap));
        t.start();
    }

    private void detectFaces(Bitmap bitmap) {
        // A new detector is built for every frame and closed when that frame's detection
        // completes. Landmark mode ALL is needed by the mouth check and classification by the eye
        // check.
        detectorOptions = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .enableTracking()
                .build();
        faceDetector = FaceDetection.getClient(detectorOptions);
        // Rotation 0 because the bitmap was already rotated and mirrored upright in
        // onPreviewFrame.
        inputImage = InputImage.fromBitmap(bitmap, 0);
        // The detector is closed and the next frame let in once this detection has been handled.
        faceDetector.process(inputImage)
                .addOnSuccessListener(faces -> onFacesDetected(faces))
                .addOnFailureListener(exception -> onDetectionFailed(exception))
                .addOnCompleteListener(task -> {
                    faceDetector.close();
                    bitmapCopied = false;
                });
    }

    /**
     * Tests every detected face: whether it lies inside the circle and whether it matches the
     * current step, and advances the step after more than three consecutive matches. Once
     * stepIndex reaches 3, the next detection containing a face finishes with success.
     */
    private void onFacesDetected(List<Face> faces) {
        int targetLeft, targetTop, targetRight, targetBottom;
        // Example: a 480-pixel-wide bitmap, a 1080-pixel view and previewScale 2 give (480 - 540)
        // / 2 = -30.
        previewOffsetX = (int) ((snapshotBitmap.getWidth() - cameraPreview.getWidth() / previewScale) / 2f);

        for (Face face : faces) {
            Rect faceBounds = face.getBoundingBox();

            // The target is the circle's bounding box, stretched to 1.5 radii vertically and
            // converted to bitmap pixels. Example: centerX 540, radius 432, scale 2 and offset -30
            // give left 24 and right 456; centerY 1097 gives top 224 and bottom 872.
            targetLeft = (int) ((centerX - radius) / previewScale) + previewOffsetX;
            targetTop = (int) ((centerY - (radius * 1.5)) / previewScale);
            targetRight = (int) ((centerX + radius) / previewScale) + previewOffsetX;
            targetBottom = (int) ((centerY + (radius * 1.5)) / previewScale);

            //inside circle
            if (faceBounds.left > targetLeft && faceBounds.top > targetTop && faceBounds.right < targetRight && targetBottom > faceBounds.bottom) {
                faceCentered = true;
            } else {
                faceCentered = false;
            }

            if (stepIndex < instructionSequence.length) {
                boolean matched = checkPose(instructionSequence[stepIndex], face);
                // Example: four matches in a row raise the streak to 4, and 4 > 3 completes the
                // step on the fourth one.
                matchStreak = (matched) ? matchStreak + 1 : 0;

                if (matched) {
                    notifyStepMatched(stepIndex);
                }

                if (matchStreak > 3 && faceCentered && !timedOut) { // match more than 3 times

                    // Only the forward-facing first step saves the snapshot; the checklist icons
                    // are marked cumulatively up to the finished step.
                    if (stepIndex == 0) {
                        saveBitmap(snapshotBitmap);
                        checklistOne.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
                    } else if (stepIndex == 1) {
                        checklistOne.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
                        checklistTwo.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
                    } else if (stepIndex == 2) {
                        checklistOne.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
                        checklistTwo.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
                        checklistThree.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
                    }

                    // The picture is updated only while steps remain; at 3 the else branch
                    // finishes on the next detected face.
                    if (++stepIndex < 3) {
                        updateInstructionPicture();
                    }

                    ((AnimationDrawable) faceChecklistView.getBackground()).stop();
                    ((AnimationDrawable) faceChecklistView.getBackground()).start();

                    // Restarting gives the new step a full 15 seconds.
                    timeoutTimer.cancel();
                    timeoutTimer.start();

                    //do some vibration
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(500);
                    }
                }
            } else {
                //complete all
                timeoutTimer.cancel();
                resultIntent.putExtra("face-image-path", faceImagePath);
                resultIntent.putExtra("is-timeout", false);
                resultIntent.putExtra("is-retry", false);
                resultIntent.putExtra("is-success", true);
                resultIntent.putExtra("count-success", stepIndex);

                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * Round-trips the snapshot through JPEG at quality 100 into a new bitmap, which saveImage
     * encodes again; the key number passed is 0.
     */
    public final void saveBitmap(Bitmap snapshotBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        Bitmap tempBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
        saveImage(tempBitmap, 0);
    }

    private void onDetectionFailed(Exception exception) {
        // A failed detection only shows a toast; the completion listener still closes the detector
        // and reopens the frame gate.
        Toast.makeText(this, "failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the arc redraw to the UI thread.
     */
    public final void invalidateAnimationOnUi() {
        this.runOnUiThread(() -> invalidateAnimation());
    }

    private void invalidateAnimation() {
        animatedCircleView.invalidate();
    }

    /**
     * Modal message with one OK button that runs the given listener.
     */
    public final void showErrorDialog(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog errorDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .create();
        errorDialog.show();
    }

    /**
     * Posts a tracker request naming the failed step as stepIndex + 1, followed by the phoneNumber
     * value from this activity's private preferences. Responses and errors are ignored, and
     * exceptions are only printed.
     */
    public final void sendFailureTracker() {
        try {

            SharedPreferences prefInput = getPreferences(MODE_PRIVATE);
            RequestQueue queue = Volley.newRequestQueue(this);

            // Example: a timeout at stepIndex 1 posts to the step2 path, followed by an empty
            // segment when no phone number is stored.
            String path = "https://secure.tracker.example/tracker/v1/kyc_liveness_failed_step" + String.valueOf(stepIndex + 1) + "/" + prefInput.getString("phoneNumber", "");

            StringRequest request = new StringRequest(Request.Method.POST,
                    path,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String data) {

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
