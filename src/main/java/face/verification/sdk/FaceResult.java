package face.verification.sdk;

import android.graphics.Rect;

/**
 * A face that the Renrirex SDK found: its bounds in image pixels, its head rotations in degrees and
 * the open probabilities of its eyes and mouth.
 */
public final class FaceResult {
    private final Rect bounds;
    private final float rotX, rotY, rotZ;
    private final float rightEyeOpenProb, leftEyeOpenProb, mouthOpenProb;

    public FaceResult(Rect bounds, float rotX, float rotY, float rotZ,
                      float rightEyeOpenProb, float leftEyeOpenProb, float mouthOpenProb) {
        this.bounds = bounds;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        this.rightEyeOpenProb = rightEyeOpenProb;
        this.leftEyeOpenProb = leftEyeOpenProb;
        this.mouthOpenProb = mouthOpenProb;
    }

    public Rect getBounds() {
        return bounds;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public float getRightEyeOpenProb() {
        return rightEyeOpenProb;
    }

    public float getLeftEyeOpenProb() {
        return leftEyeOpenProb;
    }

    public float getMouthOpenProb() {
        return mouthOpenProb;
    }
}
