// The face analysis that both replacements share: the Renrirex SDK's native library
// (stubs/renrirex/renrirex.cpp) and ML Kit face detection (stubs/com/google/mlkit/vision/face).
// It is built once, as libfaceanalysis.so, and both libraries link it; see face_analysis.cpp.
#pragma once

#include <opencv2/core.hpp>

struct FaceAnalysis {
    cv::Rect bounds;
    // Degrees, with ML Kit's signs: X up, Y toward the image's right, Z counter-clockwise.
    float rotX, rotY, rotZ;
    // Open probabilities, 0..1; the right eye is the subject's (dlib's 36-41, on the image's left).
    float rightEyeOpen, leftEyeOpen, mouthOpen;
    // dlib's 68 face landmarks, in the image's pixels.
    cv::Point2f landmarks[68];
};

// Finds the largest face in a colour image, made grey with the given cv::cvtColor code, and
// measures it; false when there is none. Throws std::runtime_error when the face cascade or the
// landmark model can't be read.
bool analyseLargestFace(const cv::Mat &colour, int toGrey, FaceAnalysis &face);
