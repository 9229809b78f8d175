// Stand-in for ML Kit face detection (not served): its detectors measure the faces in the frame
// with the face analysis that the Renrirex SDK's replacement shares, on Debian's OpenCV and dlib
// (see FaceDetector). The options are accepted and change nothing.
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
