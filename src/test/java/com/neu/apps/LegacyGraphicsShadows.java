/*
 * Holds two Robolectric shadows that each replace one framework method with a java.awt
 * implementation. YuvImageShadow converts NV21 data to RGB and writes a JPEG through ImageIO, and
 * BitmapShadow runs the source pixels through an AffineTransformOp built from the Android Matrix.
 */
package com.neu.apps;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Two gaps of Robolectric's legacy graphics (the only mode it has on Arm) that the camera screens
 * meet on every frame: YuvImage.compressToJpeg is left empty, and a bitmap created through a
 * rotating matrix loses its pixels. These do both as the device does.
 */
public class LegacyGraphicsShadows {
    @Implements(YuvImage.class)
    public static class YuvImageShadow {
        /**
         * Robolectric injects the real YuvImage, whose data and size the conversion reads.
         */
        @RealObject
        private YuvImage yuvImage;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] nv21 = yuvImage.getYuvData();
            int width = yuvImage.getWidth();
            BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // The luma plane comes first, one byte per pixel, row by row.
                    int luma = nv21[y * width + x] & 0xFF;
                    // The interleaved V and U bytes follow the luma plane, one pair per 2x2 block.
                    // For a 640x480 image at x=5, y=3 the pair starts at 307200 + 640 + 4 =
                    // 307844.
                    int chroma = width * yuvImage.getHeight() + (y / 2) * width + (x & ~1);
                    int v = (nv21[chroma] & 0xFF) - 128;
                    int u = (nv21[chroma + 1] & 0xFF) - 128;
                    // These are the YUV to RGB formulas, each clamped to 0..255. With neutral
                    // chroma of 128, r, g and b all equal luma.
                    int r = Math.max(0, Math.min(255, (int) (luma + 1.402 * v)));
                    int g = Math.max(0, Math.min(255, (int) (luma - 0.344 * u - 0.714 * v)));
                    int b = Math.max(0, Math.min(255, (int) (luma + 1.772 * u)));
                    image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
                }
            }
            try {
                // ImageIO.write returns false when no JPEG writer is found, and a write failure
                // also answers false.
                return ImageIO.write(image, "jpg", stream);
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Implements(Bitmap.class)
    public static class BitmapShadow extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
            // With no matrix or an identity matrix nothing turns, so the legacy implementation is
            // kept.
            if (matrix == null || matrix.isIdentity()) {
                return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
            }
            int[] pixels = new int[width * height];
            // Only the requested window of the source is copied, packed row by row with stride
            // equal to its width.
            source.getPixels(pixels, 0, width, x, y, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            float[] m = new float[9];
            // Android's matrix values are row-major: scaleX, skewX, transX, skewY, scaleY, transY.
            // The AffineTransform constructor below takes them in the order m[0], m[3], m[1],
            // m[4], m[2], m[5].
            matrix.getValues(m);
            RectF bounds = new RectF(0, 0, width, height);
            matrix.mapRect(bounds);
            // The mapped bounds can start below zero. A 90-degree turn of a 64x48 window maps x
            // into -48..0, so the translation moves the result back to the origin.
            AffineTransform transform = AffineTransform.getTranslateInstance(-bounds.left, -bounds.top);
            transform.concatenate(new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]));
            // The output takes the rounded size of the mapped bounds, for example 48x64 after a
            // quarter turn of 64x48.
            BufferedImage turned = new BufferedImage(Math.round(bounds.width()), Math.round(bounds.height()), BufferedImage.TYPE_INT_ARGB);
            // Nearest-neighbour sampling copies pixels exactly on quarter turns instead of
            // blending them.
            new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, turned);
            int[] out = turned.getRGB(0, 0, turned.getWidth(), turned.getHeight(), null, 0, turned.getWidth());
            // The result keeps the source's bitmap config.
            return Bitmap.createBitmap(out, turned.getWidth(), turned.getHeight(), source.getConfig());
        }
    }
}
