package com.c.video.capture;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.Frame;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import tv.evtario.movieridefx.AppConfig;

/**
 * Handles control over the video recording using opencv and javacv.
 */
public class VideoRecorder {
    
    private FFmpegFrameRecorder encoder;
    private opencv_core.IplImage frameImage;
    private Frame frame;
    private String logTag = "VideoRecorder"; 
    private FFmpegFrameGrabber audioGrabber;    
    
    public VideoRecorder(String pathToOutputFile, int frameWidth, int frameHeight, int fps, int audioChannels, String format, Context ctx){

        // Output frames must match frameWidth by frameHeight, the size given to the encoder.
        this.encoder = new FFmpegFrameRecorder(pathToOutputFile, frameWidth, frameHeight, audioChannels);
        this.encoder.setVideoCodec(28); // H.264
        // Baseline profile, ultrafast preset and level 3.1 are passed to the encoder as string
        // options before start().
        this.encoder.setVideoOption("profile", "baseline");
        this.encoder.setVideoOption("preset", "ultrafast");
        this.encoder.setVideoOption("level", "3.1");
        this.encoder.setVideoOption("crf", AppConfig.getVideoProfile(ctx)); // compression level
        this.encoder.setFrameRate(fps);
        this.encoder.setAudioBitrate(128000);
        this.encoder.setSampleRate(48000);
        this.encoder.setFormat(format);
        this.frameImage = opencv_core.IplImage.create(frameWidth, frameHeight, IPL_DEPTH_8U, 4);
    }

    /**
     * Record video component next frame to output file
     *
     * @param iplImage
     */
    public void recordFrame(opencv_core.IplImage iplImage) {
        // Encoding errors are only logged, so a caller cannot tell that a frame was dropped.
        try {
            this.encoder.record(iplImage);
        } catch (FrameRecorder.Exception ex) {
            Log.e(logTag, ex.getMessage(), ex);
        }
    }

    /**
     * Prepares output file for writing recorded frames to disk
     * 
     */
    public void startRecording() throws IOException {
        // Must succeed before recordFrame or addAudio can write anything. A failure here is
        // passed on, so nothing is recorded into an encoder that did not start.
        try {
            this.encoder.start();
        } catch (FrameRecorder.Exception ex) {
            Log.e(logTag, ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Stop writing frames to the output file and release it 
     */
    public void stopRecording() {
        try {
            this.encoder.stop();
        } catch (FrameRecorder.Exception ex) {
            Log.e(logTag, ex.getMessage(), ex);
        }
    }    
    
    /**
     * Adds the audio of a sound file to the video file
     * 
     * @param soundFilePath the path of the audio file
     */
    public void addAudio(String soundFilePath) throws FrameGrabber.Exception{
        // Reads the whole sound file and records every audio frame in sequence.
        audioGrabber = new FFmpegFrameGrabber(soundFilePath);
        try {            
            // A failure to open the audio is the only error rethrown to the caller.
            audioGrabber.start();
        } catch (FrameGrabber.Exception ex) {
            throw new FrameGrabber.Exception("Error attaching audio stream: " + ex.getMessage());
        }
        try {
            // A failed record skips that frame and continues. A failed grab ends the loop, but the
            // grabber is still stopped below.
            while ((frame = audioGrabber.grabFrame()) != null) {                
                try{   
                    this.encoder.record(frame);
                }catch(FrameRecorder.Exception ex){
                    Log.e(logTag, ex.getMessage().toString(), ex);
                }
            }
        }catch(FrameGrabber.Exception ex){
            Log.e(logTag, ex.getMessage().toString(), ex);
        }
        try{
            audioGrabber.stop();
        }catch(FrameGrabber.Exception ex){
            Log.e("TAG", ex.getMessage(), ex);
        }
        this.frameImage = null;
    }

}
