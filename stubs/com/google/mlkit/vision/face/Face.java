// Stand-in for ML Kit's Face (see FaceDetection): a face that a detector measured, with its
// bounds, head Euler angles, landmarks and eye open probabilities.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.Map;

/**
 * Unlike ML Kit's Face, this stub has no smiling probability, tracking id or contours, and returns
 * only the values passed to its constructor.
 */
public final class Face {
    private final Rect boundingBox;
    private final float eulerX, eulerY, eulerZ;
    private final Map<Integer, FaceLandmark> landmarks;
    private final Float leftEyeOpenProbability, rightEyeOpenProbability;

    public Face(Rect boundingBox, float eulerX, float eulerY, float eulerZ, Map<Integer, FaceLandmark> landmarks,
                Float leftEyeOpenProbability, Float rightEyeOpenProbability) {
        this.boundingBox = boundingBox;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.landmarks = landmarks;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return eulerX;
    }

    public float getHeadEulerAngleY() {
        return eulerY;
    }

    public float getHeadEulerAngleZ() {
        return eulerZ;
    }

    public FaceLandmark getLandmark(int type) {
        return landmarks.get(type);
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }
}
