// The native half of the ML Kit stand-in's FaceDetector (see FaceDetector.java): measures the
// largest face in a bitmap's ARGB pixels with the face analysis that the Renrirex SDK's replacement
// shares (stubs/faceanalysis), and answers {left, top, right, bottom, X, Y, Z, leftEyeOpen,
// rightEyeOpen, then x and y of MOUTH_LEFT, MOUTH_RIGHT and MOUTH_BOTTOM}, or an empty array when
// there is no face. ML Kit's left is the subject's: the left eye is dlib's 42-47, the left mouth
// corner 54, the right one 48 and the bottom of the lower lip 57.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include "face_analysis.hpp"

#include <stdexcept>
#include <vector>

extern "C" JNIEXPORT jfloatArray JNICALL Java_com_google_mlkit_vision_face_FaceDetector_analyse(JNIEnv *env, jclass, jintArray argb, jint width, jint height) {
    // An ARGB int is stored as the bytes B, G, R, A.
    std::vector<jint> pixels(width * height);
    env->GetIntArrayRegion(argb, 0, pixels.size(), pixels.data());
    FaceAnalysis face;
    try {
        if (!analyseLargestFace(cv::Mat(height, width, CV_8UC4, pixels.data()), cv::COLOR_BGRA2GRAY, face)) return env->NewFloatArray(0);
    } catch (const std::runtime_error &e) {
        env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), e.what());
        return nullptr;
    }
    const cv::Point2f *p = face.landmarks;
    jfloat values[15] = {(jfloat) face.bounds.x, (jfloat) face.bounds.y, (jfloat) face.bounds.br().x,
                         (jfloat) face.bounds.br().y, face.rotX, face.rotY, face.rotZ,
                         face.leftEyeOpen, face.rightEyeOpen, p[54].x, p[54].y, p[48].x, p[48].y, p[57].x, p[57].y};
    jfloatArray out = env->NewFloatArray(15);
    env->SetFloatArrayRegion(out, 0, 15, values);
    return out;
}
