/*
 * Runs a face liveness check: front-camera preview frames become rotated, mirrored bitmaps, and
 * these are sampled one at a time into a background face detector. Each detection result is then
 * scored on the UI thread against a random sequence of three head poses. A pose counts only after
 * more than three consecutive matching detections; then the checklist updates, the phone vibrates
 * and a 15-second per-step timer restarts. The first completed pose saves the sampled frame to
 * shared picture storage, and after the last pose the launching intent is returned with that JPEG,
 * its path and outcome flags. A timer expiry shows a bottom sheet whose buttons, like the
 * back-button cancel dialog, finish with timeout, retry or report flags instead.
 */
package com.neu.apps.feature;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.neu.apps.R;
import com.neu.apps.verihubs.camera.CameraPreview;
import com.neu.apps.renrirex.util.AnimatedCircleView;
import com.neu.apps.renrirex.util.InvertedCircleView;

import app.dialog.CancelLivenessDialog;
import app.core.common.ui.base.BaseActivity;
import face.verification.sdk.FaceResult;
import face.verification.sdk.ImageQualityDetector;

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

public class LivenessActivity extends BaseActivity implements CameraPreview.CameraViewListener, ImageQualityDetector.Listener, CancelLivenessDialog.CancelListener {
	
	/**
	 * Set by saveImage only when the JPEG write succeeds; it stays empty otherwise and is returned
	 * under "face-image-path" on success.
	 */
	public String faceImagePath = "";
	
	
	public CameraPreview cameraPreview;
	public InvertedCircleView circleView;
	public AnimatedCircleView animatedCircleView;
	public ImageView backButton;
	public TextView bottomInstructions;
	public TextView topInstructions;
	public TextView centerInstructions;
	public ImageView instructionPicture;
	public ImageView checklistFace;
	public ImageView checklist1;
	public ImageView checklist2;
	public ImageView checklist3;

	
	public Bitmap frameBitmap;
	public Bitmap rotatedBitmap;
	public int cameraId;
	/**
	 * Preview scale passed in with each frame; onSuccess divides view coordinates by it to map the
	 * guide circle into bitmap pixels.
	 */
	public float scale;
	public float rotationDegrees;
	public int frameWidth;
	public int frameHeight;
	/**
	 * Horizontal shift that centers the scaled preview width within the detected bitmap's width;
	 * see onSuccess.
	 */
	public int offsetX;
	/**
	 * Pose codes for the three steps, indexed by stepIndex; each code selects a case in
	 * updateInstruction, updateInstructionImage and checkFaceStep.
	 */
	public int[] steps;
	
	public double prevX;
	public double prevY;
	public int centerX;
	public int centerY;
	public int radius;
	public String circleColor;
	public String animatedColor;
	public String highlightColor;

	
	/**
	 * Number of completed steps, 0 to 3; reaching 3 makes the next checkStep call return the
	 * success result.
	 */
	public int stepIndex;
	/**
	 * Consecutive matching detections for the current step; any miss resets it to zero.
	 */
	public int successCount;
	public Vibrator vibrator;
	public int retryCount;
	
	public CountDownTimer timer;
	public int timeoutMillis;
	/**
	 * Set by the timer and never cleared, so after a timeout the instructions freeze and checkStep
	 * can no longer complete a step.
	 */
	public boolean timedOut;
	public BottomSheetDialog timeoutSheet;
	public CancelLivenessDialog cancelDialog;
	
	/**
	 * Copy of the frame handed to the detector; it outlives the recycled preview bitmaps and
	 * becomes the saved image when the first step completes.
	 */
	public Bitmap firstFrameBitmap;
	/**
	 * JPEG bytes of the first-step frame, filled by saveFirstStep and read when building the
	 * success result.
	 */
	public ByteArrayOutputStream firstStepStream;
	

	public ImageQualityDetector faceTracker;
	public FaceResult lastFace;
	/**
	 * Gate that keeps at most one detection in flight: onPreviewFrame sets it when it starts one,
	 * and onSuccess or onFailure clears it.
	 */
	public boolean firstFrameCaptured;
	
	/**
	 * The launching intent itself, reused as the result so its incoming extras go back together
	 * with the outcome flags.
	 */
	public Intent resultIntent;
	
	/**
	 * Read only by updateInstruction, where it hides the centered text while the face is inside
	 * the guide box.
	 */
	public boolean faceInBox;

	public byte[] frameData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Front camera: drives the 270-degree rotation and mirroring in onPreviewFrame and the
		// camera index chosen when permission is granted.
		cameraId =1;

		scale = 1;
		prevX = 0.0;
		prevY = 0.0;
		centerX = 0;
		radius = 0;
		centerY = 0;
		circleColor = "#ff222a34";
        animatedColor = "#ff46A997";
        highlightColor = "#ff46A997";
		
		setContentView(R.layout.activity_renrirex_liveness);
		
		cameraPreview = findViewById(R.id.camera_preview);
		circleView = findViewById(R.id.circle_preview);
		animatedCircleView = findViewById(R.id.animated_preview);
		
		topInstructions= findViewById(R.id.top_instructions);
		bottomInstructions = findViewById(R.id.bottom_instructions);
		backButton = findViewById(R.id.btn_back);
		centerInstructions = findViewById(R.id.center_instructions);
		checklistFace = findViewById(R.id.checklist_face);
		checklistFace.setBackgroundResource(R.drawable.liveness_facial_checklist);


		instructionPicture = findViewById(R.id.instruction_picture);
		checklist1 = findViewById(R.id.checklist_1);
		checklist2 = findViewById(R.id.checklist_2);
		checklist3 = findViewById(R.id.checklist_3);

		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent because the bottom sheet becomes its container through
		// setContentView below.
		View view = inflater.inflate(R.layout.liveness_timeout_bottomsheet, null);

		timeoutSheet = new BottomSheetDialog(this);
		// Non-cancelable, so after a timeout the user must leave through one of its three buttons.
		timeoutSheet.setCancelable(false);
		cancelDialog = new CancelLivenessDialog();
		
		View btnRetry = view.findViewById(R.id.retry_liveness_button);
		View btnCS = view.findViewById(R.id.customer_service_button);
		View btnCancel = view.findViewById(R.id.cancel_button);
		
		btnRetry.setOnClickListener(v -> onRetryClick(v));
		btnCS.setOnClickListener(v -> onCustomerServiceClick(v));
		btnCancel.setOnClickListener(v -> onCancelClick(v));
		
		timeoutSheet.setContentView(view);
		
		// The camera is opened only from onRequestPermissionsResult, so the preview starts once
		// this request comes back granted.
		requestPermissions();
		faceTracker = new ImageQualityDetector(this.getAssets());
		faceTracker.setListener(this);

		resultIntent = getIntent();
		
		topInstructions.setText("Ikuti instruksi berikut:");
		topInstructions.setTextColor(getResources().getColor(android.R.color.white));


		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		retryCount = 0;
		stepIndex = 0;
		successCount = 0;
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Collects codes 0 to 7 except 2, shuffles them and keeps the first three; after the front
		// pose overwrites slot 0, steps 1 and 2 hold two distinct non-front codes.
		List<Integer> temp = new ArrayList<Integer>();
		for (int i=0; i< 8; i++) {
			if (i != 2) {
				temp.add(i);
			}
		}
		Collections.shuffle(temp);
		steps = new int[3];
		for (int i =0; i< steps.length; i++) {
			steps[i] = temp.get(i);
		}
		// the first step is always facing the front
		steps[0] = 2;

		
		timeoutMillis = 15000;
		timedOut = false;
		faceInBox = false;
		// Each step gets 15 seconds: checkStep cancels and restarts this timer after every
		// completed step, and only expiry sets timedOut and shows the sheet; ticks are just
		// logged.
		timer = new CountDownTimer(timeoutMillis, 1000) {

		    public void onTick(long millisUntilFinished) {
		    	Log.e("ASD",String.valueOf(millisUntilFinished));
		    }

		    public void onFinish() {
		    	timedOut = true;
		    	timeoutSheet.show();
		    }
		}.start();


    }
	
	/**
	 * Sizes the guide circle from the preview view: center at half the width and the height
	 * divided by 1.8, radius two fifths of the width. For a 1080x1920 preview that gives center
	 * (540, 1066) and radius 432, and the center text and checklist animation sit at y 959, 0.9 of
	 * the center height. Views are looked up again because this also runs on every size change.
	 */
	public final void setupCircles() {
		centerX = (int) (cameraPreview.getWidth() / 2.0f);
		centerY = (int) (cameraPreview.getHeight() / 1.8);
		radius = (int) ((float) cameraPreview.getWidth() * 2.0f /5.0f);
		
		circleView = findViewById(R.id.circle_preview);
		circleView.setCx(centerX);
		circleView.setCy(centerY);
		circleView.setRadius(radius);
		circleView.setColorString(circleColor);
		circleView.invalidate();
		
		animatedCircleView = findViewById(R.id.animated_preview);
		animatedCircleView.setCx(centerX);
		animatedCircleView.setCy(centerY);
		animatedCircleView.setRadius(radius);
		// A full 360-degree arc until checkFaceStep starts setting progress angles.
		animatedCircleView.setAngle(360);
		animatedCircleView.setColorString(animatedColor);
		animatedCircleView.invalidate();

		centerInstructions = findViewById(R.id.center_instructions);
		checklistFace = findViewById(R.id.checklist_face);
		checklistFace.setBackgroundResource(R.drawable.liveness_facial_checklist);
		centerInstructions.setY((int) (centerY *0.9));
		centerInstructions.invalidate();
		checklistFace.setY((int) (centerY *0.9));
		checklistFace.invalidate();


	}
	
	@Override
	public void onSizeChanged(int width, int height) {
		// Re-centers the overlays whenever the preview is resized, since every coordinate depends
		// on its size.
		setupCircles();
		
	
	}

	@Override
	public void onCameraError(Exception e) {
		
	}

	@Override
	public void onCameraReady() {
	}

	@Override
	public void drawOverlay(Canvas canvas, float scale) {

	}

    /**
     * Converts each NV21 preview frame to JPEG, decodes it, rotates it upright and mirrors
     * front-camera frames, then returns the rotated image re-encoded as JPEG at quality 100. When
     * no detection is running, a copy of the rotated bitmap goes to the detector; the copy is
     * needed because both working bitmaps are recycled before returning. Every frame also
     * schedules an instruction refresh on the UI thread.
     */
    @Override
    public byte[] onPreviewFrame(CameraPreview.PreviewFrame frame, float scale) {
        this.scale = scale;
        
		// 90 degrees for camera 0 and 270 for any other id, including the front camera used here.
		rotationDegrees = this.cameraId == 0 ? 90.0f : 270.0f;
		frameData = frame.getData();
		frameWidth = frame.getWidth();
		frameHeight = frame.getHeight();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream outputBitmap = new ByteArrayOutputStream();
		
		Matrix matrix = new Matrix();
		
        YuvImage yuvImage = new YuvImage(frameData, ImageFormat.NV21, frameWidth, frameHeight, null);
        yuvImage.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 100, out);
        
        
        // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray below still
        // returns the full JPEG.
        try {
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		matrix.setRotate(rotationDegrees);
		if (this.cameraId == 1) {
			// mirror the front camera image
			matrix.postScale(-1.0f, 1.0f, frameWidth / 2, frameHeight / 2);
		}
		
		byte[] outstr = out.toByteArray();

		frameBitmap = BitmapFactory.decodeByteArray(outstr, 0 , outstr.length);
		rotatedBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), matrix, true);
		rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputBitmap);
        

        // Only the first frame after the gate clears is sampled; frames arriving while the
        // detector works are returned but not analyzed.
        if(!firstFrameCaptured){
            firstFrameBitmap = rotatedBitmap.copy(rotatedBitmap.getConfig() , rotatedBitmap.isMutable());
            firstFrameCaptured = true;

			detectInBackground(firstFrameBitmap);

        }
		rotatedBitmap.recycle();
        frameBitmap.recycle();

        updateInstructionOnUi();
        return outputBitmap.toByteArray();
    }

    /**
     * Runs on the UI thread for every preview frame and shows the text for the current step's
     * code; it does nothing after a timeout or once all steps are done.
     */
    private void updateInstruction(){
        if (timedOut) return;

        if (stepIndex < steps.length) {
            centerInstructions.setVisibility(faceInBox ? View.GONE : View.VISIBLE);
			switch (steps[stepIndex]) {
            case 0:
                bottomInstructions.setText("Muka Hadap Kiri");
                break;
            case 1:
                bottomInstructions.setText("Muka Hadap Kanan");
                break;
            case 2:
                bottomInstructions.setText("Muka Hadap Depan");
                break;
            case 3:
                bottomInstructions.setText("Muka Hadap Atas");
                break;
            case 4:
                bottomInstructions.setText("Muka Hadap Bawah");
                break;
            case 5:
                bottomInstructions.setText("Kepala Miring Kiri");
                break;
            case 6:
                bottomInstructions.setText("Kepala Miring Kanan");
                break;
            case 7:
                bottomInstructions.setText("Buka Mulut");
                break;
            case 8:
                bottomInstructions.setText("Tutup Mata");
                break;
            }
        }
    }

	/**
	 * Shows the picture for the current step; stepIndex must be below steps.length, which
	 * checkStep ensures before calling. Codes with no picture of their own fall back to the
	 * front-facing one.
	 */
	public final void updateInstructionImage(){
		switch (steps[stepIndex]) {
			case 0:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_kiri));
				break;
			case 1:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_kanan));
				break;
			case 2:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_depan));
				break;
			case 3:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_atas));
				break;
			case 4:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_bawah));
				break;
			case 5:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.kepala_miring_kiri));
				break;
			case 6:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.kepala_miring_kanan));
				break;
			case 7:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.buka_mulut));
				break;
			default:
				instructionPicture.setBackground(getResources().getDrawable(R.mipmap.muka_hadap_depan));
				break;
		}
	}
	
	/**
	 * Scores one detection against a pose code and drives the progress arc. The relevant angle or
	 * probability is clamped to the range toward the target and scaled to 0-360 degrees, and
	 * success resets the arc to 0. Returns true only when the raw value reaches the target, and
	 * any miss requests a redraw so the new arc shows.
	 */
	public final boolean checkFaceStep(int step, FaceResult face) {
		float faceX = face.getRotX(); // pitch
		float faceY = face.getRotY(); // yaw
		float faceZ = face.getRotZ(); // roll
		Log.d("LIVENESS_X", String.valueOf(faceX));
		Log.d("LIVENESS_Y", String.valueOf(faceY));
		Log.d("LIVENESS_Z", String.valueOf(faceZ));
		boolean success = false;
		switch (step) {
		// FACE LEFT
		case 0:
			faceY = (faceY < 0) ? 0 : faceY;
			faceY = (faceY > 20) ? 20 : faceY;
			// Yaw is scaled so 20 degrees fills the circle: a yaw of 10 gives 10*360/20 = 180, a
			// half arc, and negative yaw shows an empty arc.
			int angle = (int) (faceY * 360.0f / 20.0f);
			animatedCircleView.setAngle(angle);
			if (faceY >= 20) {
				success = true;
				animatedCircleView.setAngle(0);
				updateCircle();
			}
			break;
		// FACE RIGHT
		case 1:
			faceY = (faceY > 0) ? 0 : faceY;
			faceY = (faceY < -20) ? -20 : faceY;
			// Mirror of the left case: a yaw of -5 becomes 5*18 = 90 degrees of arc.
			angle = (int) (faceY * -1.0f * 360.0f / 20.0f);
			animatedCircleView.setAngle(angle);
			if (faceY <= -20) {
				success = true;
				animatedCircleView.setAngle(0);
				updateCircle();
			}
			break;
		// FRONT
		case 2:
			// All three rotations must lie strictly within ten degrees of zero; this pose draws no
			// arc progress.
			if (faceX > -10.0f && faceX < 10.0f
					&& faceY > -10.0f && faceY < 10.0f
					&& faceZ > -10.0f && faceZ < 10.0f) {
				success = true;
			}
			break;
		// LOOK UP
		case 3:
			float lookUp = (faceX < 0) ? 0 : faceX;
			lookUp = (lookUp > 15) ? 15 : lookUp;
			// Pitch is scaled so 15 degrees fills the circle; 7.5 gives 180.
			angle = (int) (lookUp * 360.0f / 15.0f);
			animatedCircleView.setAngle(angle);

			if (faceX >= 15.0f) {
				success = true;
				animatedCircleView.setAngle(0);
				updateCircle();
			}
			break;
		// LOOK DOWN
		case 4:
			faceX = (faceX > 0) ? 0 : faceX;
			faceX = (faceX < -10) ? -10 : faceX;
			// Only 10 degrees of downward pitch are required: -4 gives 4*36 = 144 degrees of arc.
			angle = (int) (faceX * -1.0f * 360.0f / 10.0f);
			animatedCircleView.setAngle(angle);
			animatedCircleView.setColorString(highlightColor);

			if (faceX <= -10.0f) {
				success = true;
				animatedCircleView.setAngle(0);
				updateCircle();
			}
			break;
		// HEAD TILT TO THE LEFT
		case 5:
			faceZ = (faceZ > 0) ? 0 : faceZ;
			faceZ = (faceZ < -20) ? -20 : faceZ;
			// Roll of -10 gives 10*18 = 180 degrees, half the circle; success needs a roll of -20
			// or less.
			angle = (int) (faceZ * -1.0f * 360.0f / 20.0f);
			animatedCircleView.setAngle(angle);
			animatedCircleView.setColorString(highlightColor);

			if (faceZ <= -20.0f) {
				success = true;
				animatedCircleView.setAngle(0);
				updateCircle();
			}
			break;
		// HEAD TILT TO THE RIGHT
		case 6:
			faceZ = (faceZ < 0) ? 0 : faceZ;
			faceZ = (faceZ > 20) ? 20 : faceZ;
			angle = (int) (faceZ * 360.0f / 20.0f);
			animatedCircleView.setAngle(angle);

			if (faceZ >= 20.0f) {
				success = true;
				animatedCircleView.setAngle(0);
				updateCircle();
			}
			break;
		// OPEN MOUTH
		case 7:
			float param = face.getMouthOpenProb();
			param = (param < 0) ? 0 : param;
			param = (param > 0.5f) ? 0.5f : param;
			// A probability of 0.5 already fills the arc, yet success needs strictly more than
			// 0.5, so the circle can be full without the step passing; 0.25 gives 180.
			angle = (int) (param * 360.0f / 0.5f);
			animatedCircleView.setAngle(angle);
			if (face.getMouthOpenProb() > 0.5) {
				success = true;
				animatedCircleView.setAngle(0);
				updateCircle();
			}
			break;
		// EYE CLOSE
		case 8:
			// Both eyes must report below 0.5; no arc progress is drawn for this pose.
			if (face.getLeftEyeOpenProb() < 0.5 && face.getRightEyeOpenProb() < 0.5) {
				success = true;
			}
			break;
		}
		// Successful cases that draw an arc have already requested their own redraw.
		if(!success)updateCircle();

		return success;
	}
	
	/**
	 * Runs on the UI thread after each successful detection. Four consecutive matches complete a
	 * step, since the counter must exceed 3. Completing a step marks the checklist up to that
	 * step, shows the next picture, restarts the checklist animation and the timer, and vibrates
	 * for 500 ms. Once stepIndex reaches 3, the next detection takes the else branch and returns
	 * RESULT_OK with the first-step JPEG.
	 */
	private void checkStep(FaceResult face) {
		if (stepIndex < steps.length) {
			boolean match = checkFaceStep(steps[stepIndex], face);
			if (match) {
				successCount++;
			} else {
				successCount = 0;
			}
			
			Log.d("LIVENESS", String.valueOf(successCount));
			
			// After a timeout no step can complete, even if poses keep matching.
			if (successCount > 3 && !timedOut) {
				if (stepIndex == 0){
					// firstFrameBitmap holds the frame last handed to the detector, so the saved
					// picture is a recent frame taken during the front-facing step.
					saveFirstStep(firstFrameBitmap);
					checklist1.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
				} else if (stepIndex ==1){
					checklist1.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
					checklist2.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
				} else if (stepIndex == 2){
					checklist1.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
					checklist2.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
					checklist3.setBackground(getResources().getDrawable(R.drawable.ic_checklist_completed));
				}
				stepIndex += 1;
				// Guards the steps array, which has three entries; the final increment leaves
				// stepIndex at 3.
				if(stepIndex < 3) updateInstructionImage();
				((AnimationDrawable)checklistFace.getBackground()).stop();
				((AnimationDrawable)checklistFace.getBackground()).start();
				// Restarting gives the next step its own full 15 seconds.
				timer.cancel();
				timer.start();
				successCount = 0;
				// VibrationEffect exists from API 26; older devices use the deprecated millisecond
				// overload.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(500);
				}
			}
		} else {
			timer.cancel();

			// firstStepStream was filled when step 0 completed, so it is present here;
			// "count-success" is 3 on this path.
			resultIntent.putExtra("first-step-image", firstStepStream.toByteArray());
			resultIntent.putExtra("face-image-path", faceImagePath);
			resultIntent.putExtra("is-timeout", false);
			resultIntent.putExtra("is-retry", false);
			resultIntent.putExtra("is-success", true);
			resultIntent.putExtra("count-success", stepIndex);

			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		
	}
	
	/**
	 * Encodes the bitmap as JPEG at quality 100, decodes those bytes into a fresh bitmap for
	 * saveImage to store, and keeps the encoded stream for the success result.
	 */
	public final void saveFirstStep(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		Bitmap temp = BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()));
		saveImage(temp, 0);
		firstStepStream = outputStream;
	}

	private void onCancelClick(View view) {
		finishTimeout();
	}
	
	/**
	 * Shared exit for the sheet's cancel button and the cancel dialog's onExit. It returns
	 * RESULT_OK with is-timeout true, no success and an empty image path, so callers must read the
	 * flags rather than the result code.
	 */
	public final void finishTimeout() {
		// Finish
		timer.cancel();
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
	 * Same timeout result as finishTimeout but with is-retry true; the timer is not cancelled here
	 * and no image path is added.
	 */
	private void onRetryClick(View view) {
		// Finish with retry
		resultIntent.putExtra("is-timeout", true);
		resultIntent.putExtra("is-retry", true);
		resultIntent.putExtra("is-success", false);
		resultIntent.putExtra("is-report", false);
		
		resultIntent.putExtra("count-success", stepIndex);
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Timeout result flagged is-report true, for the customer-service button.
	 */
	private void onCustomerServiceClick(View view) {
		// Finish with report
		resultIntent.putExtra("is-timeout", true);
		resultIntent.putExtra("is-retry", false);
		resultIntent.putExtra("is-success", false);
		resultIntent.putExtra("is-report", true);
		
		resultIntent.putExtra("count-success", stepIndex);
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Back never finishes the activity directly; the cancel dialog is shown instead, and its
	 * onExit callback leads to finishTimeout.
	 */
	@Override
	public void onBackPressed() {
		cancelDialog.show(getSupportFragmentManager(), "cancel dialog");
	}

	@Override
	public void onExit() {
		finishTimeout();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// handle the result of the camera permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 200 is the code used by requestPermissions, and only the first result, the camera
		// permission, is checked. On grant the camera opens, streams frames to this listener and
		// the overlay is sized. On denial with API 23+ and the camera still not granted, a
		// dialog's OK button asks again.
		switch (requestCode) {
			case 200: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					cameraPreview.setVisibility(View.VISIBLE);
					
					// start camera
					this.cameraPreview.setCameraIndex(CameraPreview.CAMERA_ID_BACK - this.cameraId);
					this.cameraPreview.openCamera();
					this.cameraPreview.startPreview();
					this.cameraPreview.setCameraViewListener(this);

					// Sizes the overlays now as well as on later size changes.
					setupCircles();
				} else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							showMessage("You need to allow access permissions", (dialog, which) -> onPermissionDialogOk(dialog, which));
						}
					}

				}
			}
			break;
		}
	}

	private void onPermissionDialogOk(DialogInterface dialog, int which) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			requestPermissions();
		}
	}


	/**
	 * Asks for camera and storage write together under code 200; the answer arrives in
	 * onRequestPermissionsResult.
	 */
	public final void requestPermissions() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
	}
	
	

	/**
	 * Runs once per detection and builds a guide box from the circle. The horizontal limits are
	 * the circle edges converted to bitmap pixels by dividing by scale and adding offsetX. The
	 * vertical limits come from the preview height divided by 2.5, minus the radius above and plus
	 * 0.4 radius below. The face counts as inside only if it lies strictly within all four edges;
	 * scoring is then posted to the UI thread and the gate is cleared.
	 */
	@Override
	public void onSuccess(FaceResult face) {
		this.lastFace = face;
		offsetX = (int) ((firstFrameBitmap.getWidth() - (cameraPreview.getWidth() / scale))/2.0f);

		Rect boundingBox = face.getBounds();
		// Example with a 720-pixel-wide bitmap, a 1080x1920 preview, scale 2 and radius 432:
		// offsetX = (720 - 540)/2 = 90, left = (540-432)/2 + 90 = 144, right = (540+432)/2 + 90 =
		// 576, top = 768 - 432 = 336, bottom = (int)(768 + 172.8) = 940.
		int bbLeft = (int) ((centerX - radius) / scale) + offsetX;
		int bbTop = (int) ((cameraPreview.getHeight()/2.5 - radius)) ;
		int bbRight = (int) ((centerX + radius) / scale) + offsetX;
		int bbBottom = (int) (( cameraPreview.getHeight()/2.5 + (radius*0.4)) );


		Log.d("LIVENESS", "Bounding Box Top" + String.valueOf(bbTop));
		Log.d("LIVENESS", "Bounding Box Bottom "+ String.valueOf(bbBottom));
		Log.d("LIVENESS", "Face Box Top" + String.valueOf(boundingBox.top));
		Log.d("LIVENESS", "Face Box Bottom "+ String.valueOf(boundingBox.bottom));

		if (boundingBox.left > bbLeft &&
			boundingBox.top > bbTop &&
			boundingBox.right < bbRight &&
			boundingBox.bottom < bbBottom
		) {
			faceInBox = true;
		} else {
			faceInBox = false;
		}

		Runnable runnable = () -> checkStep(face);
		runOnUiThread(runnable);

		// Cleared after checkStep is posted, so the next preview frame may start another detection
		// while this result is still being scored.
		firstFrameCaptured = false;
	}

    /**
     * One new thread per detection; the gate in onPreviewFrame keeps these threads from
     * overlapping.
     */
    public final void detectInBackground(Bitmap input){
        Runnable runnable = () -> detectFace(input) ;
        new Thread(runnable).start();
    }


	@Override
	public void onFailure(Exception e) {
		// A failed detection only reopens the gate; step progress and counters are untouched.
		this.lastFace = null;
		firstFrameCaptured = false;
	}

	private void detectFace(Bitmap input){
        if(input != null)
            faceTracker.detectFace(input);
    }

	public final void updateInstructionOnUi(){
            runOnUiThread(() -> updateInstruction());
	}

	/**
	 * Posts the arc redraw to the UI thread, where view invalidation must happen.
	 */
	public final void updateCircle(){
		runOnUiThread(() -> invalidateCircle());
	}

	private void invalidateCircle(){
		Log.d("LIVENESS", "invalidate on ui thread");
		animatedCircleView.invalidate();
	}

	/**
	 * Names the file from the current time down to the second and encodes the bitmap as JPEG at
	 * quality 100; a null bitmap writes zero bytes. On API 29+ it inserts a MediaStore entry under
	 * Pictures/NeuImages and writes through the resolver, with the recorded path built by hand for
	 * primary shared storage. Earlier versions write a file in the public Pictures/NeuImages
	 * directory. faceImagePath changes only after a successful write, and errors are logged.
	 */
	public final void saveImage(Bitmap imageToSave, int count) {
		Date d = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String date = sdf1.format(d);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (imageToSave != null) imageToSave.compress(Bitmap.CompressFormat.JPEG,100, baos);
		byte[] baImg = baos.toByteArray();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = getApplicationContext().getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, date + ".jpg");
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NeuImages/");
			Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

			String path = "/storage/emulated/0/" + Environment.DIRECTORY_PICTURES + "/NeuImages/" + date + ".jpg";

			try (OutputStream out = resolver.openOutputStream(imageUri)) {
				out.write(baImg);

				faceImagePath = path;
			} catch (IOException e) {
				Log.e("Take Picture", "Exception in photoCallback", e);
			}

		}else {
			File imgDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NeuImages");
			if (!imgDir.exists()) {
				// A failed mkdirs is only logged; the write below then fails, its IOException is
				// caught and faceImagePath stays unchanged.
				if (!imgDir.mkdirs()) {
					Log.d("Renrirex", "Failed to create directory");
				}
			}


			String path = imgDir.getPath() + "/" + date + ".jpg";
			try (FileOutputStream out = new FileOutputStream(path)) {
				out.write(baImg);

				faceImagePath = path;
			} catch (IOException e) {
				Log.e("Take Picture", "Exception in photoCallback", e);
			}

		}

	}
	/**
	 * Shows a plain message with a single OK button that runs the given listener.
	 */
	public final void showMessage(String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", listener)
				.create()
				.show();
	}
}
