/*
 * Supplies one still image as a layer. The constructor checks that the file exists and sets the
 * decode options, and the image is decoded only when loadFrame first runs; every buffer slot is
 * then filled from that single decode.
 */
package com.c.video.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

public class StillImageLayer extends FrameCompositor {
	
	private String imagePath;
	private BitmapFactory.Options decodeOptions;


	public StillImageLayer(String pathToImage, int inPointFrameNum, int sequenceLengthFrames, int compWidth, int compHeight, int bufferSizeInFrames) throws Exception {
		super(inPointFrameNum, sequenceLengthFrames, compWidth, compHeight, bufferSizeInFrames);
		File file = new File(pathToImage);
		if (file.exists()) {
			imagePath = pathToImage;
			decodeOptions = new BitmapFactory.Options();
			// The image is decoded at the file's own pixel size in ARGB_8888, with no density
			// scaling.
			decodeOptions.inScaled = false;
			decodeOptions.inPurgeable = false;
			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else {
			throw new FileNotFoundException("File " + pathToImage + " could not be loaded");
		}
	}


	/* (non-Javadoc)
	 * @see com.c.video.capture.FrameCompositor#loadFrame(int, int)
	 */
	@Override
	protected void loadFrame(int sequenceIndex, int threadIndex) {
		// Only slot 0 is checked, so later calls for any thread reuse the bitmaps from the first
		// decode.
		if (sourceBitmaps[0] == null) {
			sourceBitmaps[0] = BitmapFactory.decodeFile(imagePath, decodeOptions);
			for (int idx = 1; idx < sourceBitmaps.length; idx++) {
				sourceBitmaps[idx] = Bitmap.createBitmap(sourceBitmaps[0]);
			}
		}
	}
	
}
