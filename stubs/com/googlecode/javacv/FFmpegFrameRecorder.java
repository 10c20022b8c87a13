/*
 * Replacement for the old JavaCV FFmpegFrameRecorder, under its old name and with only the members
 * this project calls. Encoding is done by the served org.bytedeco javacv FFmpegFrameRecorder.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class FFmpegFrameRecorder extends FrameRecorder {

    private final org.bytedeco.javacv.FFmpegFrameRecorder recorder;
    private final OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
        recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(filename, imageWidth, imageHeight, audioChannels);
    }

    /**
     * Takes the codec ids of the FFmpeg the old JavaCV was built on. There, the removed
     * CODEC_ID_MPEG2VIDEO_XVMC (3) sat before H.261, so its video ids from 4 on (H.264 was 28) are
     * one above today's.
     */
    public void setVideoCodec(int oldCodecId) {
        recorder.setVideoCodec(oldCodecId > 3 ? oldCodecId - 1 : oldCodecId);
    }

    public void setVideoOption(String key, String value) {
        recorder.setVideoOption(key, value);
    }

    public void setFrameRate(double frameRate) {
        recorder.setFrameRate(frameRate);
    }

    public void setAudioBitrate(int audioBitrate) {
        recorder.setAudioBitrate(audioBitrate);
    }

    public void setSampleRate(int sampleRate) {
        recorder.setSampleRate(sampleRate);
    }

    public void setFormat(String format) {
        recorder.setFormat(format);
    }

    @Override
    public void start() throws Exception {
        try {
            recorder.start();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    @Override
    public void stop() throws Exception {
        try {
            recorder.stop();
            recorder.release();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * A four-channel image holds the bytes of a host ARGB_8888 bitmap, in the host's byte order.
     */
    @Override
    public void record(IplImage image) throws Exception {
        int pixelFormat = avutil.AV_PIX_FMT_NONE;
        if (image.unwrap().nChannels() == 4) {
            pixelFormat = opencv_core.hostBitmapsAreBgra() ? avutil.AV_PIX_FMT_BGRA : avutil.AV_PIX_FMT_RGBA;
        }
        try {
            recorder.record(converter.convert(image.unwrap()), pixelFormat);
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    @Override
    public void record(Frame frame) throws Exception {
        try {
            recorder.record(frame.frame);
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
