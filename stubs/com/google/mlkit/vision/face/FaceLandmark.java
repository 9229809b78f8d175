// Stand-in for ML Kit's FaceLandmark (see FaceDetection): a landmark's type and position.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public final class FaceLandmark {
    public static final int MOUTH_BOTTOM = 0;
    public static final int MOUTH_LEFT = 5;
    public static final int MOUTH_RIGHT = 11;

    private final PointF position;

    public FaceLandmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
