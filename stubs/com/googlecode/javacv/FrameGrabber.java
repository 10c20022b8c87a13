/*
 * Replacement for the old JavaCV FrameGrabber, under its old name and with only the members this
 * project calls. The work is done by a grabber of the served org.bytedeco javacv.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

public abstract class FrameGrabber {

    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    /**
     * The next video picture as a BGR image, or null at the end of the file. The same image is
     * reused by the next call.
     */
    public abstract IplImage grab() throws Exception;

    /**
     * The next frame of any kind, or null at the end of the file.
     */
    public abstract Frame grabFrame() throws Exception;

    /**
     * Unlike the old FrameGrabber, where these are plain field getters and setters, each must be
     * implemented by a subclass here.
     */
    public abstract int getImageWidth();

    public abstract int getImageHeight();

    public abstract void setImageWidth(int width);

    public abstract void setImageHeight(int height);

    /**
     * In microseconds.
     */
    public abstract long getTimestamp();

    public abstract double getFrameRate();
}
