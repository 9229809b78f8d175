package face.verification.sdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.renrirex.core.RenrirexSDK;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Scores image quality and finds faces with the Renrirex SDK. Each score is computed on a region of
 * a bitmap, with the region's hue histogram; detectFace reports to the listener.
 */
public class ImageQualityDetector {
    public interface Listener {
        void onSuccess(FaceResult result);

        void onFailure(Exception e);
    }

    private final RenrirexSDK sdk = new RenrirexSDK();
    private volatile Listener listener;

    public ImageQualityDetector(AssetManager assets) {
        // The SDK's natives work on OpenCV Mats, so OpenCV's library is loaded first.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        System.loadLibrary("renrirex");
        sdk.KjZ_emdvAmEgNwcrhv94DQ(assets);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public double detectBlurId(Bitmap bitmap, Rect rect) {
        return score(bitmap, rect, sdk::detectBlurID);
    }

    public double detectBlurSelfie(Bitmap bitmap, Rect rect) {
        return score(bitmap, rect, sdk::detectBlurSelfie);
    }

    public double detectDarkId(Bitmap bitmap, Rect rect) {
        return score(bitmap, rect, sdk::detectDarkID);
    }

    public double detectDarkSelfie(Bitmap bitmap, Rect rect) {
        return score(bitmap, rect, sdk::detectDarkSelfie);
    }

    private interface Score {
        double of(long matAddrInput, int[] hueHistogram);
    }

    private double score(Bitmap bitmap, Rect rect, Score score) {
        Mat mat = toMat(bitmap, rect);
        double value = score.of(mat.getNativeObjAddr(), sdk.vkjfMfDJgdurJz5iGQJGFQ(mat.getNativeObjAddr()));
        mat.release();
        return value;
    }

    /**
     * The SDK answers the face's bounds (left, top, right, bottom), its rotations X, Y and Z, and
     * the right eye, left eye and mouth open probabilities; an empty answer means no face.
     */
    public void detectFace(Bitmap bitmap) {
        Listener current = listener;
        FaceResult result;
        try {
            Mat mat = toMat(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            float[] face = sdk.csceQth_nugTJfFcOSKR0A(mat.getNativeObjAddr(), sdk.vkjfMfDJgdurJz5iGQJGFQ(mat.getNativeObjAddr()));
            mat.release();
            if (face == null || face.length < 10) {
                throw new IllegalStateException("No face found");
            }
            result = new FaceResult(new Rect((int) face[0], (int) face[1], (int) face[2], (int) face[3]),
                    face[4], face[5], face[6], face[7], face[8], face[9]);
        } catch (Exception e) {
            if (current != null) current.onFailure(e);
            return;
        }
        if (current != null) current.onSuccess(result);
    }

    /** The region of the bitmap as an RGBA Mat. */
    private static Mat toMat(Bitmap bitmap, Rect rect) {
        int width = rect.width();
        int height = rect.height();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, rect.left, rect.top, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
        return mat;
    }
}
