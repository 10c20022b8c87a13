/*
 * Replacement for the old JavaCV opencv_core binding, under its old names and with only the
 * members this project calls. Images are OpenCV images of the served org.bytedeco opencv.
 */
package com.googlecode.javacv.cpp;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

public class opencv_core {

    public static final int IPL_DEPTH_8U = org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;

    /**
     * Whether the host's ARGB_8888 bitmaps hold a pixel as the bytes B, G, R, A rather than
     * R, G, B, A, as copyPixelsToBuffer and copyPixelsFromBuffer move them to and from an image.
     */
    public static boolean hostBitmapsAreBgra() {
        return HostByteOrder.BGRA;
    }

    /** Found once, from the bytes that a one-pixel red bitmap copies into an image. */
    private static final class HostByteOrder {
        /**
         * Set on the first call of hostBitmapsAreBgra, when the JVM initializes this holder class.
         */
        static final boolean BGRA = probe();

        private static boolean probe() {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.RED);
            IplImage image = IplImage.create(1, 1, IPL_DEPTH_8U, 4);
            probe.copyPixelsToBuffer(image.getByteBuffer());
            // Color.RED writes 0xff only to the red byte: index 0 under R,G,B,A and index 2 under
            // B,G,R,A.
            boolean bgra = (image.getByteBuffer().get(2) & 0xff) == 0xff;
            image.image.release();
            probe.recycle();
            return bgra;
        }
    }

    public static class IplImage {

        final org.bytedeco.opencv.opencv_core.IplImage image;

        IplImage(org.bytedeco.opencv.opencv_core.IplImage image) {
            this.image = image;
        }

        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage(org.bytedeco.opencv.opencv_core.IplImage.create(width, height, depth, channels));
        }

        /**
         * Wraps an image of the served binding, sharing its pixels.
         */
        public static IplImage wrap(org.bytedeco.opencv.opencv_core.IplImage image) {
            return image == null ? null : new IplImage(image);
        }

        public org.bytedeco.opencv.opencv_core.IplImage unwrap() {
            return image;
        }

        public ByteBuffer getByteBuffer() {
            return image.getByteBuffer();
        }
    }
}
