package com.c.video.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

public class FrameSequenceLoader extends FrameCompositor {//Image sequence loader

    private String directory;//Directory of image sequence to be loaded
    private String baseName;//Base name of Images ie. "frame"
    private String extension;//Extension of Images ie. "png"
    private BitmapFactory.Options decodeOptions;//BitmapFactory options used in frame loading

    public FrameSequenceLoader(String pathToImageSeq, int inPointFrameNum,
                               int sequenceLengthFrames, int compWidth, int compHeight,int bufferSize) throws Exception{
        super(inPointFrameNum,sequenceLengthFrames,compWidth,compHeight, bufferSize);

        directory = pathToImageSeq.substring(0,pathToImageSeq.lastIndexOf("/")+1);
        extension = pathToImageSeq.substring(pathToImageSeq.lastIndexOf(".")+1,pathToImageSeq.length());
        // This drops the character before the last '.'. For example, "/seq/frame0.png" gives
        // directory "/seq/", baseName "frame" and extension "png". Frames are then frame0.png up
        // to frame(N-1).png with no zero padding.
        baseName  = pathToImageSeq.substring(pathToImageSeq.lastIndexOf("/")+1,pathToImageSeq.lastIndexOf(".")-1);


        //Check that sequence exists
        File file = new File(directory+baseName+"0"+"."+extension);

        // Only the first and last frames are checked here. A missing middle frame only fails in
        // loadFrame.
        if (!file.exists()) throw new Exception("File "+directory+baseName+"0"+"."+extension + " could not be loaded");

        file = new File(directory+baseName+(sequenceLengthFrames-1)+"."+extension);

        if (!file.exists()) throw new Exception("File "+directory+baseName+(sequenceLengthFrames-1)+"."+extension + " could not be loaded");

        decodeOptions = new BitmapFactory.Options();
        // Keeps the file's pixel size regardless of screen density.
        decodeOptions.inScaled=false;
        decodeOptions.inPurgeable = false;
        decodeOptions.inPreferredConfig= Bitmap.Config.ARGB_8888;//Change this to RGB_565 to save memory

    }

    @Override
    protected void loadFrame(int sequenceIndex,int threadIndex) throws FileNotFoundException {

        // Each thread writes only its own sourceBitmaps slot.
        sourceBitmaps[threadIndex]= BitmapFactory.decodeFile(directory + baseName + (sequenceIndex) + "." + extension, decodeOptions);

        // decodeFile returns null for a missing or undecodable file.
        if (sourceBitmaps[threadIndex] == null) throw new FileNotFoundException("File "+directory+baseName+sequenceIndex+"."+extension + " could not be loaded");//throws exception if frame is missing
    }
}
