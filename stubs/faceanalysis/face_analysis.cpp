// The face analysis that the Renrirex SDK's replacement and ML Kit's replacement share, on Debian's
// OpenCV and dlib. The largest frontal face comes from OpenCV's Haar cascade (opencv-data); where
// the upright image holds none, the image is also searched turned 25 degrees each way, so that a
// tilted head is found. dlib's 68-point landmark model (libdlib-data) places the landmarks, turned
// back into the image. The head's rotations come from solvePnP of six landmarks against a generic
// face; the eyes' open probabilities from their aspect ratios, the mouth's from the gap between
// the inner lips against the inner mouth's width.
#include "face_analysis.hpp"

#include <dlib/image_processing.h>
#include <dlib/opencv.h>

#include <opencv2/calib3d.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

#include <algorithm>
#include <atomic>
#include <cstdlib>
#include <memory>
#include <mutex>
#include <stdexcept>
#include <vector>

namespace {

const char *kFaceCascade = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";
const char *kLandmarkModel = "/usr/share/dlib/shape_predictor_68_face_landmarks.dat";
const double kTurns[] = {25, -25};

struct Models {
    cv::CascadeClassifier cascade;
    dlib::shape_predictor predictor;
};

Models *load() {
    std::unique_ptr<Models> models(new Models());
    if (!models->cascade.load(kFaceCascade)) throw std::runtime_error("Face cascade not found");
    try {
        dlib::deserialize(kLandmarkModel) >> models->predictor;
    } catch (const dlib::error &) {
        throw std::runtime_error("Face landmark model not found");
    }
    return models.release();
}

// Loaded once, on first use, and never freed: a detection may still run on another thread while
// the process exits.
Models &models() {
    static Models *loaded = load();
    return *loaded;
}

std::mutex lock;
std::atomic<bool> exiting(false);

// OpenCV's thread-local data is torn down when the process exits, while analyses may still run or
// wait on other threads: the exit waits for the one under way, and the rest find no face.
void holdAtExit() {
    exiting = true;
    lock.lock();
}

std::vector<cv::Rect> detect(const cv::Mat &grey) {
    cv::Mat equalized;
    cv::equalizeHist(grey, equalized);
    std::vector<cv::Rect> faces;
    models().cascade.detectMultiScale(equalized, faces, 1.1, 4, 0, cv::Size(24, 24));
    return faces;
}

double distance(const cv::Point2f &a, const cv::Point2f &b) {
    return cv::norm(a - b);
}

float clamp01(double value) {
    return (float) std::min(1.0, std::max(0.0, value));
}

// The eye aspect ratio is about 0.3 when open and under 0.15 when closed; 0.2 reads as 0.5.
float eyeOpen(const cv::Point2f *eye) {
    double ratio = (distance(eye[1], eye[5]) + distance(eye[2], eye[4])) / (2 * distance(eye[0], eye[3]));
    return clamp01((ratio - 0.1) / 0.2);
}

// X, Y and Z in degrees from the nose tip (30), chin (8), outer eye corners (36, 45) and mouth
// corners (48, 54), against a generic face in camera axes (x right, y down, z away). The solver
// starts from a frontal face at the distance that the face's width gives, so that it does not
// settle on the mirrored pose.
void headPose(FaceAnalysis &face, cv::Size size) {
    static const std::vector<cv::Point3d> model = {{0, 0, 0}, {0, 330, 65}, {-225, -170, 135},
                                                   {225, -170, 135}, {-150, 150, 125}, {150, 150, 125}};
    const cv::Point2f *p = face.landmarks;
    std::vector<cv::Point2d> image = {p[30], p[8], p[36], p[45], p[48], p[54]};
    double focal = size.width;
    cv::Matx33d camera(focal, 0, size.width / 2.0, 0, focal, size.height / 2.0, 0, 0, 1);
    cv::Mat rvec = cv::Mat::zeros(3, 1, CV_64F);
    cv::Mat tvec = (cv::Mat_<double>(3, 1) << 0, 0, 1000.0 * size.width / std::max(1, face.bounds.width));
    cv::solvePnP(model, image, camera, cv::noArray(), rvec, tvec, true, cv::SOLVEPNP_ITERATIVE);
    cv::Mat rotation, r, q;
    cv::Rodrigues(rvec, rotation);
    cv::Vec3d angles = cv::RQDecomp3x3(rotation, r, q);
    face.rotX = (float) -angles[0];
    face.rotY = (float) -angles[1];
    face.rotZ = (float) -angles[2];
}

}  // namespace

bool analyseLargestFace(const cv::Mat &colour, int toGrey, FaceAnalysis &face) {
    std::lock_guard<std::mutex> guard(lock);
    if (exiting) return false;
    cv::Mat grey;
    cv::cvtColor(colour, grey, toGrey);

    // The largest face, and the turn (a rotation about the image's centre) that it was found in.
    cv::Mat searched = grey, turn = cv::Mat::eye(2, 3, CV_64F);
    std::vector<cv::Rect> faces = detect(grey);
    // Registered after OpenCV's first use, so that it runs before OpenCV's own exit handlers.
    static bool heldAtExit = std::atexit(holdAtExit) == 0;
    (void) heldAtExit;
    cv::Rect largest;
    for (const cv::Rect &found : faces) {
        if (found.area() > largest.area()) largest = found;
    }
    if (faces.empty()) {
        cv::Point2f centre(grey.cols / 2.0f, grey.rows / 2.0f);
        for (double degrees : kTurns) {
            cv::Mat matrix = cv::getRotationMatrix2D(centre, degrees, 1.0), turned;
            cv::warpAffine(grey, turned, matrix, grey.size());
            for (const cv::Rect &found : detect(turned)) {
                if (found.area() > largest.area()) {
                    largest = found;
                    searched = turned;
                    turn = matrix;
                }
            }
        }
    }
    if (largest.area() == 0) return false;

    dlib::cv_image<unsigned char> image(searched);
    dlib::full_object_detection shape = models().predictor(image, dlib::rectangle(largest.x, largest.y,
            largest.x + largest.width - 1, largest.y + largest.height - 1));
    cv::Mat back;
    cv::invertAffineTransform(turn, back);
    std::vector<cv::Point2f> points(68), corners = {largest.tl(), {(float) largest.br().x, (float) largest.y},
                                                    largest.br(), {(float) largest.x, (float) largest.br().y}};
    for (int i = 0; i < 68; i++) points[i] = cv::Point2f(shape.part(i).x(), shape.part(i).y());
    cv::transform(points, points, back);
    cv::transform(corners, corners, back);
    std::copy(points.begin(), points.end(), face.landmarks);
    face.bounds = cv::boundingRect(corners);

    headPose(face, grey.size());
    face.rightEyeOpen = eyeOpen(&face.landmarks[36]);
    face.leftEyeOpen = eyeOpen(&face.landmarks[42]);
    // The inner lips' gap is under a tenth of the inner mouth's width when closed; half reads as 0.5.
    face.mouthOpen = clamp01(distance(face.landmarks[62], face.landmarks[66]) / distance(face.landmarks[60], face.landmarks[64]));
    return true;
}
