// Stand-in for ML Kit face detection (not served, and finding faces, head angles, landmarks and
// eyes is beyond any served package). It finds no faces itself: every detector reports the faces
// that were last placed here with place(), as a camera scene would show them.
package com.google.mlkit.vision.face;

import java.util.Arrays;
import java.util.List;

public final class FaceDetection {
    private static volatile List<Face> scene = List.of();

    private FaceDetection() {
    }

    /** Sets the faces that the detectors see from now on. */
    public static void place(Face... faces) {
        scene = Arrays.asList(faces);
    }

    static List<Face> scene() {
        return scene;
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
