/*
 * Replacement for the old JavaCV FrameRecorder, under its old name and with only the members this
 * project calls.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

public abstract class FrameRecorder {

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

    public abstract void record(IplImage image) throws Exception;

    public abstract void record(Frame frame) throws Exception;
}
