package com.c.video.capture;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;
import static com.googlecode.javacv.cpp.opencv_imgproc.CV_BGR2RGBA;
import static com.googlecode.javacv.cpp.opencv_imgproc.cvCvtColor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.io.File;

/**
 * Loads Video File and decodes frames to be used as content for the video
 * recording.
 */
public class VideoSequence extends FrameCompositor {

    private int frameWidth, frameHeight; 
    private FrameGrabber grabber;
    private IplImage currentFrame, convertedFrame;
    private double frameRateMultiplier;
    protected Bitmap[] frameBitmaps;
    private int framesDecoded;
    private volatile int startIndex;
    private volatile boolean ready;
    private int sequenceLength;
    private int bufferSize;
    private final String tag ="Sequence";
    private volatile int lastRequestedFrame = -1;
    private int cropX, cropY, cropHeight;
    private int expectedWidth; // expected image width at the end of the pipeline if video contains black frame space reserved. 
    private boolean unknownWidth;
    private boolean endOfFile = false;
    private int loadedFrames= 0;
    private volatile boolean loading = false;
    long timestamp;
    private String path="";
    private boolean alphaMatte = false;
    private boolean cropped = false;
    private double frameRate; 
    double frameDuration;
    private int recWidth, recHeight;
    
    /**
     * If video file contains black frame space at its sides, then set the
     * last param to true. This will result in a cropped video removing the
     * black frame space.
     *
     * @param pathToVideoFile
     * @param inPointFrameNum
     * @param sequenceLengthFrames
     * @param compWidth
     * @param compHeight
     * @param bufferSizeInFrames
     * @throws Exception
     */
    double compFrameTime = 0.0;
    private int compWidth;
    
    public VideoSequence(String pathToVideoFile,
            int inPointFrameNum,
            int sequenceLengthFrames,
            int compWidth, int compHeight,
            int bufferSizeInFrames, int frameRate,
            boolean isAlphaMatte,
            int expectedFrameWidth,
            boolean isUnknownFrameWidth) throws Exception {

        super(inPointFrameNum, sequenceLengthFrames, compWidth, compHeight, bufferSizeInFrames);
        this.alphaMatte     = isAlphaMatte;
        this.compWidth      = compWidth;
        this.expectedWidth  = expectedFrameWidth;
        this.unknownWidth   = isUnknownFrameWidth;
        this.frameRate      = frameRate;
        // Frame duration in microseconds, rounded up to a whole nanosecond. For 30 fps: 1000000000
        // / 30 = 33333333.33, ceil gives 33333334, and /1000 gives 33333.334 µs.
        this.frameDuration  = Math.ceil(1000000000/(double)this.frameRate) / 1000.0; // microseconds frame duration
        this.sequenceLength = sequenceLengthFrames;
        this.bufferSize     = bufferSizeInFrames;
        // The first batch fills the buffer from the in point's slot. For example, in point 25 with
        // a buffer of 10 starts at slot 5. A buffer size of zero throws ArithmeticException here.
        this.startIndex     = inPointFrameNum % bufferSize;
        this.path           = pathToVideoFile;
        // Fails in the constructor when the file is missing, so the error surfaces before any
        // decoding is attempted.
        this.checkFileExists(path);
    }

    /**
     * Overloaded constructor taking two additional params: recWidth and
     * recHeight Image width and height should be video recorder image width and
     * height in case file does not contain image width and height in codec
     * metadata.
     *
     * @param pathToVideoFile
     * @param inPointFrameNum
     * @param sequenceLengthFrames
     * @param compWidth
     * @param compHeight
     * @param bufferSizeInFrames
     * @param frameRate
     * @param isAlphaMatte
     * @param expectedFrameWidth
     * @param isUnknownFrameWidth
     * @param recWidth
     * @param recHeight
     * @throws Exception
     */
    public VideoSequence(String pathToVideoFile,
            int inPointFrameNum,
            int sequenceLengthFrames,
            int compWidth, int compHeight,
            int bufferSizeInFrames,int frameRate,
            boolean isAlphaMatte,
            int expectedFrameWidth,
            boolean isUnknownFrameWidth,
            int recWidth, int recHeight) throws Exception {
        super(inPointFrameNum, sequenceLengthFrames, compWidth, compHeight, bufferSizeInFrames);
        this.alphaMatte     = isAlphaMatte;
        this.compWidth      = compWidth;
        this.expectedWidth  = expectedFrameWidth;
        this.unknownWidth   = isUnknownFrameWidth;
        this.recWidth       = recWidth;
        this.recHeight      = recHeight;
        this.frameRate      = frameRate;
        this.frameDuration  = Math.ceil(1000000000/(double)this.frameRate) / 1000.0; // microseconds frame duration
        this.sequenceLength = sequenceLengthFrames;
        this.bufferSize     = bufferSizeInFrames;
        this.startIndex     = inPointFrameNum % bufferSize;
        this.path           = pathToVideoFile;
        this.checkFileExists(path);
    }        
    
    /**
     * Check that actual video file exists
     * @param path the local path to the video
     * 
     * @throws FrameGrabber.Exception
     */
    protected void checkFileExists(String path) throws FrameGrabber.Exception{
        File f = new File(path);
        if (!f.exists()) {
            throw new FrameGrabber.Exception("File " + path + " could not be found");
        }
    }

    /**
     * Creates and starts the grabber and allocates the frame bitmaps
     *
     * @throws FrameGrabber.Exception
     */
    private void prepare() throws FrameGrabber.Exception {
        // Runs only while there is no grabber. After close() sets it to null, the next prepare()
        // creates and starts a new one.
        if (this.grabber == null) {
            try {
                this.grabber = FFmpegFrameGrabber.createDefault(path);
            } catch (FrameGrabber.Exception ex) {
                ex.printStackTrace();
                throw ex;
            }

            try {
                this.grabber.start();                
                // If the stream reports no height, the recorder's dimensions are used and pushed
                // onto the grabber, so decoded frames come out at that size.
                if (this.unknownWidth) {					
                    if (grabber.getImageHeight() <= 0) {
                        this.frameWidth = recWidth;
                        this.frameHeight = recHeight;
                        grabber.setImageWidth(frameWidth);
                        grabber.setImageHeight(frameHeight);
                    } else{
                        this.frameWidth = grabber.getImageWidth();
                        this.frameHeight = grabber.getImageHeight();
                    }
                } else {
                    this.frameWidth = grabber.getImageWidth();
                    this.frameHeight = grabber.getImageHeight();
                }
                Log.i("CAM", "FramerateMultiplier: " + this.frameRateMultiplier);
            } catch (FrameGrabber.Exception engx) {
                throw new FrameGrabber.Exception(engx.getMessage());
            }

            // Four 8-bit channels give 4 bytes per pixel, the same layout as the ARGB_8888
            // bitmaps. This lets copyPixelsFromBuffer take the converted frame directly.
            if (this.currentFrame == null) {
                this.convertedFrame = IplImage.create(this.frameWidth, this.frameHeight, IPL_DEPTH_8U, 4);
            }
            // A width of zero or less means the grabber could not read the stream's format.
            if (grabber.getImageWidth() > 0) {
                // Bitmaps are allocated only on the first prepare and reused by every later batch.
                if (this.sourceBitmaps[0] == null) {
                    // Only a frame wider than expected is cropped; a narrower one is kept whole.
                    if (this.unknownWidth && this.expectedWidth < this.frameWidth) {

                        this.cropped = true;
                        // Centre crop. A 720 px frame with an expected width of 640 gives cropX =
                        // 40, removing 40 px from each side.
                        this.cropX = (this.frameWidth - this.expectedWidth) / 2;
                        this.cropY = 0;
                        this.cropHeight = this.frameHeight;
                        // Sized by bufferSize but filled up to sourceBitmaps.length, so
                        // sourceBitmaps must not be longer than bufferSize.
                        this.frameBitmaps = new Bitmap[this.bufferSize];

                        // full-size buffers for decoding, expected-width bitmaps for the cropped result
                        for (int i = 0; i < this.sourceBitmaps.length; i++) {
                            this.frameBitmaps[i] = Bitmap.createBitmap(this.frameWidth,
                                    this.frameHeight, Bitmap.Config.ARGB_8888);

                            this.sourceBitmaps[i] = Bitmap.createBitmap(this.expectedWidth,
                                    this.frameHeight, Bitmap.Config.ARGB_8888);
                        }

                    } else {
                        for (int i = 0; i < this.sourceBitmaps.length; i++) {
                            this.sourceBitmaps[i] = Bitmap.createBitmap(this.frameWidth, this.frameHeight, Bitmap.Config.ARGB_8888);
                        }
                    }
                }

            } else {
                throw new FrameGrabber.Exception("Frames from " + this.path + " could not be loaded. Format unknown or file not found");
            }
        }
    }

    /**
     * The first call starts the grabber and fills the buffer. After that, a new batch is decoded
     * only when the requested frame is past lastRequestedFrame.
     */
    @Override
    protected void loadFrame(int frameNum, int bufferIndex) throws FrameGrabber.Exception {        
        synchronized(this){
            if (!ready) {
                if (this.loading) {
                    // if thread already loading frames, wait for preload
                    // to finish
                    while (!ready) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    this.loading = true;
                    try {
                        this.prepare();
                        this.decodeFrames(frameNum, bufferIndex);
                    } catch (FrameGrabber.Exception ex) {
                        // a failed first load is tried again by the next request
                        this.loading = false;
                        throw ex;
                    }
                    this.ready = true;
                }
            } // requested frame is past the decoded ones
            else if (frameNum > this.lastRequestedFrame) {
                this.decodeFrames(frameNum, bufferIndex);
            }
        }
    }

    /**
     * Reads video frames sequentially from video file and decodes them into the
     * bitmap buffer
     *
     * @param frameNum
     * @param bufferIndex
     */
    private void decodeFrames(int frameNum, int bufferIndex) throws FrameGrabber.Exception {

        try {
            
            // Refills slots in order from startIndex. It stops early at end of file or once
            // sequenceLength frames have been decoded in total.
            for (int i = startIndex; i < this.sourceBitmaps.length; i++) {
                if (this.endOfFile) {
                    break;
                } else {
                    this.convertedFrame = grabNextFrame();
                    if (this.convertedFrame != null) {

                        // The full-width frame is decoded first, then its centre is copied into a
                        // new expected-width bitmap for this slot.
                        if (this.cropped) {
                            // frame is wider than expected: crop its centre
                            this.frameBitmaps[i].copyPixelsFromBuffer(this.convertedFrame.getByteBuffer());
                            this.sourceBitmaps[i] = Bitmap.createBitmap(this.frameBitmaps[i],
                                    this.cropX,
                                    this.cropY,
                                    this.expectedWidth,
                                    this.cropHeight);
                        } else {
                            this.sourceBitmaps[i].copyPixelsFromBuffer(this.convertedFrame.getByteBuffer());
                        }

                        // Replaces the slot with a new bitmap whose alpha comes from the red
                        // channel.
                        if (this.alphaMatte) {
                            this.sourceBitmaps[i] = this.toAlphaMatte(this.sourceBitmaps[i]);
                        }

                        this.framesDecoded++;
                        // Starts at -1, so after N decoded frames it holds N - 1, the index of the
                        // newest decoded frame.
                        this.lastRequestedFrame++;
                    } else {
                        // A null slot marks a frame past the end of the file.
                        this.sourceBitmaps[i] = null;
                    }
                    // Stops at the sequence length even when the buffer still has free slots.
                    if (this.framesDecoded == this.sequenceLength) {
                        break;
                    }
                }
            }
        } catch (FrameGrabber.Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
            throw ex;
        }

        // Every later batch refills the buffer from slot 0.
        this.startIndex = 0;

    }

    /**
     * Grabs the next frame. If the frame width is unknown, video frames are
     * skipped or repeated by timestamp to keep the video in sync with the
     * composition time.
     *
     * @return the converted frame, or null at the end of the file
     * @throws com.googlecode.javacv.FrameGrabber.Exception
     */
    private IplImage grabNextFrame() throws FrameGrabber.Exception {

        // Compares the grabber timestamp (µs) with the composition clock rounded down. When equal,
        // one frame is grabbed. When the video is behind, frames are grabbed until it catches up.
        // When it is ahead, nothing is grabbed and the previous converted frame is returned again.
        if (unknownWidth) {
            this.timestamp = grabber.getTimestamp();
            Log.i("TIME","FRAME RATE:" + grabber.getFrameRate());
            if (Math.floor(this.compFrameTime) == this.timestamp) {                
                this.currentFrame = this.grabber.grab();
                Log.i("TIME", "EXACT MATCH: " + this.timestamp + " | COMP:" + Math.floor(this.compFrameTime));
                if (this.currentFrame != null) {
                    cvCvtColor(currentFrame, convertedFrame, CV_BGR2RGBA);
                } else {
                    this.endOfFile = true;
                    this.convertedFrame = null;
                    Log.i("CAM", "EOF encountered in video file");
                }
            } // video behind comp time: skip video frames until it catches up
            else if (Math.floor(this.compFrameTime) > this.timestamp) {
                // Stops at end of file. In that case currentFrame is null and the frame is treated
                // as EOF below.
                while (Math.floor(this.compFrameTime) > this.timestamp) {
                    this.currentFrame = this.grabber.grab();
                    if (this.currentFrame == null) {
                        break;
                    }
                    this.timestamp = grabber.getTimestamp();
                }
                Log.i("TIME", "HIGHER RATE : " + this.timestamp + " | COMP:" + Math.floor(this.compFrameTime));
                if (this.currentFrame != null) {
                    cvCvtColor(currentFrame, convertedFrame, CV_BGR2RGBA);
                } else {
                    this.endOfFile = true;
                    this.convertedFrame = null;
                    Log.i("CAM", "EOF encountered in video file");
                }
                // video ahead of comp time: don't grab, keep the current frame
            } else if (Math.floor(this.compFrameTime) < this.timestamp) {
                // No grab happens here, so convertedFrame still holds the last frame and that
                // frame repeats.
                Log.i("TIME", "LOWER RATE : " + this.timestamp + " | COMP:" + Math.floor(this.compFrameTime));

            }

            // The composition clock advances one output frame on every call, whichever branch ran.
            this.compFrameTime += this.frameDuration;
        } // video frame rate and comp rates synchronized
        else {
            // One grabbed frame per output frame; this assumes the file's rate matches the
            // composition rate.
            this.currentFrame = this.grabber.grab();
            if (this.currentFrame != null) {
                cvCvtColor(currentFrame, convertedFrame, CV_BGR2RGBA);
            } else {
                this.endOfFile = true;
                this.convertedFrame = null;
                Log.i("CAM", "EOF encountered in video file");
            }
        }
        // The same IplImage is returned on every call, so the caller must copy its pixels before
        // the next grab overwrites them.
        return this.convertedFrame;
    }

    /**
     * Convert the bitmap pixels grayscale values (taken from the red channel)
     * into an alpha channel. Used when a video file is an alpha matte.
     *
     * @param bmp
     * @return
     */
    private Bitmap toAlphaMatte(Bitmap bmp) {

        // A new bitmap is always returned; the input bitmap is left unchanged.
        Bitmap alphaBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint pnt = new Paint();
        // Output R, G and B are 0, and output alpha equals input red. A pixel with red 200 becomes
        // black with alpha 200.
        pnt.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            1, 0, 0, 0, 0
        })));

        Canvas cvs = new Canvas(alphaBmp);
        // Density 0 turns off density scaling, so the matte is drawn 1:1 onto a bitmap of the same
        // size.
        cvs.setDensity(0);
        cvs.drawBitmap(bmp, 0, 0, pnt);

        return alphaBmp;
    }

    @Override
    public void close() {
        // Stop errors are only printed. In that case the grabber stays non-null, and a later
        // prepare() will not recreate it.
        super.close();
        if (this.grabber != null) {
            try {
                this.grabber.stop();
                this.grabber = null;
            } catch (FrameGrabber.Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void releaseBitmaps() {
        // Drops references to the native frame images after the base class releases its bitmaps.
        super.releaseBitmaps();
        this.convertedFrame = null;
        this.currentFrame = null;
    }
}
