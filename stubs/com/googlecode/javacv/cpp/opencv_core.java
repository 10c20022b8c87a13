/*
 * Replacement for the old JavaCV opencv_core binding, under its old names and with only the
 * members this project calls. Images are OpenCV images of the served org.bytedeco opencv.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

    public static final int IPL_DEPTH_8U = org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;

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
