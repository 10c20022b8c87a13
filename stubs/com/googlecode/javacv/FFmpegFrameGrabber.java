/*
 * Replacement for the old JavaCV FFmpegFrameGrabber, under its old name and with only the members
 * this project calls. Decoding is done by the served org.bytedeco javacv FFmpegFrameGrabber.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.javacv.OpenCVFrameConverter;

public class FFmpegFrameGrabber extends FrameGrabber {

    private final org.bytedeco.javacv.FFmpegFrameGrabber grabber;
    private final OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

    public FFmpegFrameGrabber(String filename) {
        grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
    }

    public static FFmpegFrameGrabber createDefault(String filename) throws Exception {
        return new FFmpegFrameGrabber(filename);
    }

    @Override
    public void start() throws Exception {
        try {
            grabber.start();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    @Override
    public void stop() throws Exception {
        try {
            grabber.stop();
            grabber.release();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    @Override
    public IplImage grab() throws Exception {
        try {
            org.bytedeco.javacv.Frame frame = grabber.grabImage();
            return frame == null ? null : IplImage.wrap(converter.convert(frame));
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    @Override
    public Frame grabFrame() throws Exception {
        try {
            org.bytedeco.javacv.Frame frame = grabber.grabFrame();
            return frame == null ? null : new Frame(frame);
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    @Override
    public int getImageWidth() {
        return grabber.getImageWidth();
    }

    @Override
    public int getImageHeight() {
        return grabber.getImageHeight();
    }

    @Override
    public void setImageWidth(int width) {
        grabber.setImageWidth(width);
    }

    @Override
    public void setImageHeight(int height) {
        grabber.setImageHeight(height);
    }

    @Override
    public long getTimestamp() {
        return grabber.getTimestamp();
    }

    @Override
    public double getFrameRate() {
        return grabber.getFrameRate();
    }

    public int getAudioChannels() {
        return grabber.getAudioChannels();
    }
}
