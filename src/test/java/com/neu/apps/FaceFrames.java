package com.neu.apps;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Front-camera preview frames (NV21, brightness only) of a face photo, astronaut_face.jpg: a crop
 * of scikit-image's astronaut.png, a NASA photo in the public domain. In the upright, mirrored
 * image that the liveness screens make of a frame, the photo sits centred on (x, y), one and a half
 * times its size, turned counter-clockwise by the given degrees, on grey.
 */
public final class FaceFrames {
    public static byte[] frame(Camera.Size size, int x, int y, double degrees) throws IOException {
        BufferedImage face = ImageIO.read(FaceFrames.class.getResource("/astronaut_face.jpg"));
        BufferedImage upright = new BufferedImage(size.height, size.width, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = upright.createGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, size.height, size.width);
        graphics.rotate(Math.toRadians(-degrees), x, y);
        int width = face.getWidth() * 3 / 2, height = face.getHeight() * 3 / 2;
        graphics.drawImage(face, x - width / 2, y - height / 2, width, height, null);
        graphics.dispose();
        // The screens turn a frame by 270 degrees and mirror it: frame pixel (fx, fy) shows
        // upright pixel (height - 1 - fy, width - 1 - fx).
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        Raster raster = upright.getRaster();
        for (int fy = 0; fy < size.height; fy++) {
            for (int fx = 0; fx < size.width; fx++) {
                nv21[fy * size.width + fx] = (byte) raster.getSample(size.height - 1 - fy, size.width - 1 - fx, 0);
            }
        }
        return nv21;
    }
}
