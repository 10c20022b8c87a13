/*
 * Replacement for the old JavaCV opencv_imgproc binding, under its old names and with only the
 * members this project calls; the conversion is done by the served org.bytedeco opencv.
 */
package com.googlecode.javacv.cpp;

public class opencv_imgproc {

    public static final int CV_BGR2RGBA = org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2RGBA;

    /**
     * CV_BGR2RGBA gives the byte order of the host's bitmaps, which it was on the old JavaCV's
     * Android: where the host's bitmaps are BGRA, the frame is converted to BGRA.
     */
    public static void cvCvtColor(opencv_core.IplImage src, opencv_core.IplImage dst, int code) {
        // Only CV_BGR2RGBA is swapped; every other code reaches the served binding as given.
        if (code == CV_BGR2RGBA && opencv_core.hostBitmapsAreBgra()) {
            code = org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2BGRA;
        }
        org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor(src.image, dst.image, code);
    }
}
