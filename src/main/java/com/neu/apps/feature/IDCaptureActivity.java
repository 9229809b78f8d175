/*
 * Captures an identity-card photo from the camera inside an on-screen guide rectangle and returns
 * it to the caller. onCreate wires the views, asks for camera permission and builds the
 * ImageQualityDetector. Once permission is granted, onRequestPermissionsResult opens the camera
 * and registers this activity as the preview listener. Each preview frame becomes a rotated bitmap
 * kept in copyBitmap, while onSizeChanged and the permission handler place the guide rectangle in
 * view pixels. On a capture tap, that rectangle is mapped into bitmap pixels, scored for blur and
 * darkness, cropped to JPEG and returned through the launching intent with RESULT_OK.
 */
package com.neu.apps.feature;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.neu.apps.R;
import com.neu.apps.verihubs.camera.CameraPreview;
import com.neu.apps.renrirex.util.InvertedRectangleView;

import app.core.common.ui.base.BaseActivity;
import face.verification.sdk.FaceResult;
import face.verification.sdk.ImageQualityDetector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IDCaptureActivity extends BaseActivity implements CameraPreview.CameraViewListener, ImageQualityDetector.Listener {

   /**
    * Holds the JPEG bytes of the last capture until they are copied into the result intent;
    * onPreviewFrame uses its own local stream of the same name.
    */
   public ByteArrayOutputStream jpegStream;

   public ImageQualityDetector processor;

   // Set while a capture is processed so the preview does not replace copyBitmap
   public boolean isCapturing;

   /**
    * Guide rectangle edges in preview-view pixels; set by onSizeChanged or the permission handler
    * and divided by scale on capture.
    */
   public double left;
   public double bottom;
   public double right;
   public double top;
   public double blurScore;
   public double darkScore;
   /**
    * Starts at 1 and is replaced by the factor passed in with every preview frame.
    */
   public float scale;

   public Bitmap croppedBitmap;
   /**
    * Latest rotated preview frame, used as the source for scoring and cropping; it stays null
    * until the first frame arrives.
    */
   public Bitmap copyBitmap;
   public ImageView backButton;
   public ImageView captureButton;

   public TextView instructionsText;

   public Bitmap rotatedBitmap;
   public Bitmap decodedBitmap;

   public byte[] frameData;
   public float rotation;
   public int frameWidth;
   public int frameHeight;
   /**
    * Horizontal shift in bitmap pixels between the bitmap and the scaled view width, recomputed on
    * each capture.
    */
   public int xOffset;

   public InvertedRectangleView invertedRectangle;

   public String colorString;
   public Intent intent;

   /**
    * A value of 0 selects a 90-degree frame rotation and camera index CAMERA_ID_BACK; any other
    * value gives 270 degrees and CAMERA_ID_BACK minus this value.
    */
   public int cameraFacing = 0;

   public CameraPreview cameraPreview;

   /**
    * Re-requests only on API 23 and above, where runtime permissions exist; the dialog and button
    * index are not used.
    */
   private void onPermissionDialogClick(final DialogInterface dialog, final int which) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         requestCameraPermission();
      }
   }

   /**
    * Request code 200 must match the check in onRequestPermissionsResult, which ignores every
    * other code.
    */
   public final void requestCameraPermission() {
      ActivityCompat.requestPermissions(
              this, new String[]{Manifest.permission.CAMERA}, 200);
   }

   public final void showAlert(String message, final DialogInterface.OnClickListener callback) {
      new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton("OK", callback)
              .create()
              .show();
   }

   @Override
   public void onCameraReady() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      Toast.makeText(IDCaptureActivity.this,"Back" , Toast.LENGTH_SHORT).show();
      finish();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      cameraFacing = 0;
      scale = 1;
      isCapturing = false;

      setContentView(R.layout.activity_kyc_capture);
      cameraPreview = findViewById(R.id.camera_preview);
      invertedRectangle = findViewById(R.id.inverted_rect);

      instructionsText = findViewById(R.id.top_instructions);
      backButton = findViewById(R.id.btn_back);
      captureButton = findViewById(R.id.btn_capture);

      // The camera is not opened here; it starts only in onRequestPermissionsResult once the grant
      // arrives.
      this.requestCameraPermission();

      // The detector is built from the app assets and registers this activity as its listener,
      // whose onSuccess and onFailure are empty.
      this.processor = new ImageQualityDetector(this.getAssets());
      this.processor.setListener(this);
      // The launching intent is reused to carry the captured image and scores back through
      // setResult.
      this.intent = this.getIntent();

      darkScore = 0.0;
      blurScore = 0.0;
      left = 0.0;
      bottom = 0.0;
      right = 0.0;
      top = 0.0;
      // Opaque black, passed to the guide rectangle each time its bounds are set.
      colorString = "#FF000000";

      instructionsText.setText("Ambil KTP di tempat yang disediakan");
      instructionsText.setTextColor(getResources().getColor(R.color.browser_actions_bg_grey));
      backButton.setBackgroundResource(R.drawable.ic_baseline_arrow_white_ios_24);
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });
      this.captureButton.setBackground(this.getResources().getDrawable(R.drawable.ic_oval));
      this.captureButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Needs at least one preview frame to have set copyBitmap; before that a tap does
            // nothing. The guide rectangle is in view pixels, so it is divided by scale and shifted
            // by half the width difference. Example: bitmap width 1080, view width 1440, scale 2
            // gives xOffset (1080 - 720) / 2 = 180, and a view left of 144 maps to 72 + 180 = 252.
            if (copyBitmap == null) return;
            isCapturing = true;
            xOffset = (int)((copyBitmap.getWidth() - cameraPreview.getWidth() / scale) / 2.0F);
            blurScore = processor.detectBlurId(copyBitmap, new Rect((int)(left / scale) + xOffset, (int)(top / scale), (int)(right / scale) + xOffset, (int)(bottom / scale)));
            darkScore = processor.detectDarkId(copyBitmap, new Rect((int)(left / scale) + xOffset, (int)(top / scale), (int)(right / scale) + xOffset, (int)(bottom / scale)));
            // Width and height are the rectangle size in bitmap pixels: a 1440-wide view gives
            // right minus left of 1152, which becomes 576 at scale 2.
            croppedBitmap = Bitmap.createBitmap(copyBitmap, (int)(left / scale) + xOffset, (int)(top / scale), (int)((right - left) / scale), (int)((bottom - top) / scale), null, true);
            jpegStream = new ByteArrayOutputStream();
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
            // Only the crop is recycled after compressing; copyBitmap is left intact.
            croppedBitmap.recycle();
            isCapturing = false;
            intent.putExtra("id-byte", jpegStream.toByteArray());
            // Both scores are cast to int, so any fractional part is dropped.
            intent.putExtra("blur-id", (int) blurScore);
            intent.putExtra("dark-id", (int) darkScore);
            setResult(RESULT_OK, intent);
            finish();
         }
      });

   }

   @Override
   public byte[] onPreviewFrame(final CameraPreview.PreviewFrame inputFrame, float scale) {
      this.scale = scale;
      // Rotation is picked from cameraFacing: 90 degrees for 0, otherwise 270.
      this.rotation = this.cameraFacing == 0 ? 90.0F : 270.0F;
      this.frameData = inputFrame.getData();
      this.frameWidth = inputFrame.getWidth();
      this.frameHeight = inputFrame.getHeight();
      ByteArrayOutputStream yuvStream = new ByteArrayOutputStream();
      ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
      Matrix matrix = new Matrix();
      // The raw frame is read as NV21 and first compressed whole to JPEG, because BitmapFactory
      // cannot decode raw YUV bytes.
      YuvImage yuvImage = new YuvImage(frameData, ImageFormat.NV21, frameWidth, frameHeight, null);
      yuvImage.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 100, yuvStream);

      try {
         yuvStream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      matrix.setRotate(rotation);
      // A 1.0 by 1.0 scale leaves the rotation unchanged.
      matrix.postScale(1.0F, 1.0F, frameWidth / 2, frameHeight / 2);
      decodedBitmap = BitmapFactory.decodeByteArray(yuvStream.toByteArray(), 0, yuvStream.toByteArray().length);
      // A 90-degree turn swaps the dimensions, so a 640x480 frame becomes a 480x640 bitmap.
      rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0 ,0 , decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
      rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
      // While a capture is in progress copyBitmap is not replaced, so the crop and both scores
      // read the same frame.
      if (!isCapturing) {
         // A copy is kept because rotatedBitmap is recycled a few lines below.
         copyBitmap = rotatedBitmap.copy(rotatedBitmap.getConfig(), rotatedBitmap.isMutable());
      }

      rotatedBitmap.recycle();
      decodedBitmap.recycle();
      // Returns the rotated frame, re-encoded as JPEG, to CameraPreview.
      return jpegStream.toByteArray();

   }

   @Override
   public void drawOverlay(Canvas canvas, float factor) {
   }


   @Override
   public void onCameraError(Exception e) {
   }

   @Override
   public void onSizeChanged(int width, int height) {
      // Height uses integer division before the multiply: a 1000-pixel view gives top 500 and
      // bottom 900, spanning 10% to 90% of the width. This replaces any bounds set at permission
      // time.
      left = cameraPreview.getWidth() * 0.1;
      top = cameraPreview.getHeight()/2;
      right = cameraPreview.getWidth() * 0.9;
      bottom = cameraPreview.getHeight()/2 * 1.8;
      invertedRectangle.setLeft(left);
      invertedRectangle.setTop(top);
      invertedRectangle.setRight(right);
      invertedRectangle.setBottom(bottom);
      invertedRectangle.setColorString(colorString);
      invertedRectangle.invalidate();
   }

   @Override
   public void onSuccess(FaceResult result) {
   }

   @Override
   public void onFailure(Exception e) {
   }

   @Override
   public void onRequestPermissionsResult(
           final int requestCode, final String[] permissions, final int[] grantResults) {
      // Results for any request other than the camera request with code 200 are ignored.
      if (requestCode != 200) {
         return;
      }

      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         cameraPreview.setVisibility(View.VISIBLE);
         // With cameraFacing at 0 this opens CAMERA_ID_BACK; the listener is attached only after
         // the preview starts.
         cameraPreview.setCameraIndex(CameraPreview.CAMERA_ID_BACK - cameraFacing);
         cameraPreview.openCamera();
         cameraPreview.startPreview();
         cameraPreview.setCameraViewListener(this);

         // Places the band over the middle third: with height 1000, top is 333 and bottom is 333 *
         // 2 = 666 after integer division. onSizeChanged overwrites these values whenever it runs.
         left = cameraPreview.getWidth() * 0.1;
         top = cameraPreview.getHeight()/3;
         right = cameraPreview.getWidth() * 0.9;
         bottom = cameraPreview.getHeight()/3 * 2;
         invertedRectangle.setLeft(left);
         invertedRectangle.setTop(top);
         invertedRectangle.setRight(right);
         invertedRectangle.setBottom(bottom);
         invertedRectangle.setColorString(colorString);
         invertedRectangle.invalidate();

      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // On refusal, an alert is shown whose OK button requests the permission again, which
         // leads back into this method.
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showAlert(
                    "You need to allow access permissions",
                    (dialog, which) -> onPermissionDialogClick(dialog, which));
         }
      }
   }

}
