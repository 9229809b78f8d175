// Replacement for the Renrirex SDK's native library (the vendor's, which can't be had here), on
// Debian's OpenCV and dlib. It implements com.renrirex.core.RenrirexSDK's natives under their given
// names: init accepts the asset manager; the int[] method gives the hue histogram of an RGBA Mat;
// blur is the variance of the Laplacian of the grey image; dark is the mean brightness; the float[]
// method measures the largest face with the face analysis that ML Kit's replacement shares
// (stubs/faceanalysis) and answers {left, top, right, bottom, rotX, rotY, rotZ, rightEyeOpen,
// leftEyeOpen, mouthOpen}, or an empty array when there is no face. The hue histogram is not used
// by the scores. The rotations are in the SDK's signs, the ones its caller reads
// (LivenessActivity.checkFaceStep against LivenessMLKitActivity.checkPose on the same picture):
// X up as ML Kit's, Y toward the image's left and Z clockwise, so Y and Z are ML Kit's negated.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include "face_analysis.hpp"

#include <stdexcept>
#include <vector>

namespace {

cv::Mat grey(jlong matAddr) {
    cv::Mat out;
    cv::cvtColor(*reinterpret_cast<cv::Mat *>(matAddr), out, cv::COLOR_RGBA2GRAY);
    return out;
}

double laplacianVariance(jlong matAddr) {
    cv::Mat laplacian;
    cv::Laplacian(grey(matAddr), laplacian, CV_64F);
    cv::Scalar mean, stddev;
    cv::meanStdDev(laplacian, mean, stddev);
    return stddev[0] * stddev[0];
}

double meanBrightness(jlong matAddr) {
    return cv::mean(grey(matAddr))[0];
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_renrirex_core_RenrirexSDK_KjZ_1emdvAmEgNwcrhv94DQ(JNIEnv *, jobject, jobject mgr) {
    return mgr != nullptr;
}

JNIEXPORT jintArray JNICALL Java_com_renrirex_core_RenrirexSDK_vkjfMfDJgdurJz5iGQJGFQ(JNIEnv *env, jobject, jlong matAddr) {
    cv::Mat rgb, hsv;
    cv::cvtColor(*reinterpret_cast<cv::Mat *>(matAddr), rgb, cv::COLOR_RGBA2RGB);
    cv::cvtColor(rgb, hsv, cv::COLOR_RGB2HSV);
    std::vector<jint> bins(180, 0);
    for (int y = 0; y < hsv.rows; y++) {
        const cv::Vec3b *row = hsv.ptr<cv::Vec3b>(y);
        for (int x = 0; x < hsv.cols; x++) bins[row[x][0]]++;
    }
    jintArray out = env->NewIntArray(bins.size());
    env->SetIntArrayRegion(out, 0, bins.size(), bins.data());
    return out;
}

JNIEXPORT jdouble JNICALL Java_com_renrirex_core_RenrirexSDK_detectBlurID(JNIEnv *, jobject, jlong matAddr, jintArray) {
    return laplacianVariance(matAddr);
}

JNIEXPORT jdouble JNICALL Java_com_renrirex_core_RenrirexSDK_detectBlurSelfie(JNIEnv *, jobject, jlong matAddr, jintArray) {
    return laplacianVariance(matAddr);
}

JNIEXPORT jdouble JNICALL Java_com_renrirex_core_RenrirexSDK_detectDarkID(JNIEnv *, jobject, jlong matAddr, jintArray) {
    return meanBrightness(matAddr);
}

JNIEXPORT jdouble JNICALL Java_com_renrirex_core_RenrirexSDK_detectDarkSelfie(JNIEnv *, jobject, jlong matAddr, jintArray) {
    return meanBrightness(matAddr);
}

JNIEXPORT jfloatArray JNICALL Java_com_renrirex_core_RenrirexSDK_csceQth_1nugTJfFcOSKR0A(JNIEnv *env, jobject, jlong matAddr, jintArray) {
    FaceAnalysis face;
    try {
        if (!analyseLargestFace(*reinterpret_cast<cv::Mat *>(matAddr), cv::COLOR_RGBA2GRAY, face)) return env->NewFloatArray(0);
    } catch (const std::runtime_error &e) {
        env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), e.what());
        return nullptr;
    }
    jfloat values[10] = {(jfloat) face.bounds.x, (jfloat) face.bounds.y, (jfloat) face.bounds.br().x,
                         (jfloat) face.bounds.br().y, face.rotX, -face.rotY, -face.rotZ,
                         face.rightEyeOpen, face.leftEyeOpen, face.mouthOpen};
    jfloatArray out = env->NewFloatArray(10);
    env->SetFloatArrayRegion(out, 0, 10, values);
    return out;
}

}  // extern "C"
