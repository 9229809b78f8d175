// Stand-in for ML Kit's FaceDetector (see FaceDetection): process answers, through a real Play
// services Task, the faces placed in FaceDetection.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class FaceDetector {
    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(FaceDetection.scene());
    }
}
