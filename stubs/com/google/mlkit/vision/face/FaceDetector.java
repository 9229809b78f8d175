// Stand-in for ML Kit's FaceDetector (see FaceDetection): process measures the largest face in the
// image's bitmap with the face analysis that the Renrirex SDK's replacement shares (the native
// face_detector.cpp beside this file, built as libmlkit_face.so), and answers it, or no face,
// through a real Play services Task. The image's rotation is not applied.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.Map;

public class FaceDetector {
    static {
        System.loadLibrary("mlkit_face");
    }

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.bitmap;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        float[] values;
        try {
            values = analyse(pixels, bitmap.getWidth(), bitmap.getHeight());
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
        if (values.length == 0) return Tasks.forResult(List.of());
        Map<Integer, FaceLandmark> landmarks = Map.of(FaceLandmark.MOUTH_LEFT, new FaceLandmark(new PointF(values[9], values[10])),
                FaceLandmark.MOUTH_RIGHT, new FaceLandmark(new PointF(values[11], values[12])),
                FaceLandmark.MOUTH_BOTTOM, new FaceLandmark(new PointF(values[13], values[14])));
        return Tasks.forResult(List.of(new Face(new Rect((int) values[0], (int) values[1], (int) values[2], (int) values[3]),
                values[4], values[5], values[6], landmarks, values[7], values[8])));
    }

    /** Releases the detector; this replacement holds nothing between calls. */
    public void close() {
    }

    private static native float[] analyse(int[] argb, int width, int height);
}
