package com.c.video.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

public abstract class FrameCompositor
{
	/**
	 * All per-frame buffers have bufferSizeInFrames slots, selected by bufferIndex. The transform
	 * and opacity arrays are instead indexed by frame number relative to the in point, so they
	 * need sequenceLengthFrames entries.
	 */
	protected Bitmap[] sourceBitmaps;
	private Bitmap[] transformedBitmaps;
	private Bitmap[] maskedBitmaps;
	private Paint[] threadPaints;
	private Paint[] filterPaints;
	private Canvas[] transformedCanvases;
	private Canvas[] maskedCanvases;
	private Canvas[] filterCanvases;
	private Effect[] filters;
	private int bufferSizeInFrames;
	private int inPointFrame;
	protected int sequenceLengthFrames;
	private int layerHeight;
	private int layerWidth;
	private FrameCompositor mask;
	private int compWidth;
	private int compHeight;
	private PorterDuff.Mode blendMode;
	private boolean maskTransformsWithLayer = false;
	
	private volatile boolean preparing = false;
	private volatile boolean prepared;
	
	private float[] xPositions;
	protected float[] yPositions;
	private float[] anchorXs;
	private float[] anchorYs;
	private float[] scaleXs;
	private float[] scaleYs;
	private float[] rotations;
	private float[] opacities;

	/**
	 * Flags whether any transform geometry has been set.
	 */
	private boolean dirty = false;

	public FrameCompositor(int inPointFrameNum, int sequenceLengthFrames, int compWidthInPx, int compHeightInPx, int maxBufferSizeInFrames)
	{
		inPointFrame = inPointFrameNum;
		this.sequenceLengthFrames = sequenceLengthFrames;
		compWidth = compWidthInPx;
		compHeight = compHeightInPx;
		bufferSizeInFrames = maxBufferSizeInFrames;
	}

	/**
	 * Allocates the number of filters needed.
	 * <p>
	 * All filters need to be allocated before new ones are added.
	 * 
	 * @param numFilters
	 *            number of required filters
	 */
	public void allocateFilters(int numFilters)
	{
		filters = new Effect[numFilters];
	}

	/**
	 * Adds a filter effect to the layer.
	 * <p>
	 * The allocateFilters() function must be called first before any filters can be added.
	 * 
	 * @param filterName
	 *            human readable and unique name that identifies a specific image processing function
	 * @param params
	 *            string containing filter values. A filter parameter string has the format:
	 *            paramName1:paramValue1;paramName2:paramValue2;paramName3:paramValue3 etc.
	 * @param layeringOrder
	 *            integer representing the order of filter evaluation. Filters with a layeringOrder number that is lower are evaluated first. Generally, all color/luma key filters
	 *            should precede color correction filters.
	 */
	public void addFilter(String filterName, String params, int layeringOrder)
	{
		if (filterName.equalsIgnoreCase("chromakey"))
		{
			// layeringOrder is the slot in the array sized by allocateFilters, so it must be below
			// that count. Names that match no branch leave the slot unchanged.
			filters[layeringOrder] = new ColorKeyEffect(parseParam(params, "argbVal"), Integer.parseInt(parseParam(params, "threshold")));
		}

		if (filterName.equalsIgnoreCase("lumakey"))
		{
			filters[layeringOrder] = new LumaKeyEffect(Boolean.parseBoolean(parseParam(params, "keyBrighter")), Integer.parseInt(parseParam(params, "threshold")));
		}
		
		if (filterName.equalsIgnoreCase("tint"))
		{
			filters[layeringOrder] = new LightingEffect(parseParam(params, "mult"), parseParam(params, "add"));
		}
		
		if (filterName.equalsIgnoreCase("cc"))
		{
			filters[layeringOrder] = new ColorAdjustEffect(Integer.parseInt(parseParam(params, "brightness")),
					Integer.parseInt(parseParam(params, "contrast")), Integer.parseInt(parseParam(params, "saturation")), Integer.parseInt(parseParam(params, "hue")));
		}
		
		if (filterName.equalsIgnoreCase("autokey"))
		{
			filters[layeringOrder] = new CornerKeyEffect(Integer.parseInt(parseParam(params, "x1")),
					Integer.parseInt(parseParam(params, "y1")),
					Integer.parseInt(parseParam(params, "x2")),
					Integer.parseInt(parseParam(params, "y2")),
					Integer.parseInt(parseParam(params, "x3")),
					Integer.parseInt(parseParam(params, "y3")),
					Integer.parseInt(parseParam(params, "x4")),
					Integer.parseInt(parseParam(params, "y4")),
					Float.parseFloat(parseParam(params, "thresholdmultiplier")));
		}
		
		if (filterName.equalsIgnoreCase("autokeymulti"))
		{
			filters[layeringOrder] = new ColorDistanceKeyEffect(Integer.parseInt(parseParam(params, "x1")),
					Integer.parseInt(parseParam(params, "y1")),
					Integer.parseInt(parseParam(params, "x2")),
					Integer.parseInt(parseParam(params, "y2")),
					Integer.parseInt(parseParam(params, "x3")),
					Integer.parseInt(parseParam(params, "y3")),
					Integer.parseInt(parseParam(params, "x4")),
					Integer.parseInt(parseParam(params, "y4")),
					Integer.parseInt(parseParam(params, "alpha")),
					Float.parseFloat(parseParam(params, "thresholdmultiplier")));
		}	

	}

	private String parseParam(String params, String item)
	{
		// params is a list of key:value pairs separated by semi-colons
		// ie: "key:value;key:value;key:value;key:value;
		
		int startofitem = params.indexOf(item);
		int endofitemanddivider = startofitem + item.length() + 1; // add 1 for the colon
		
		int endoffullitem = params.indexOf(";", endofitemanddivider);
		if(endoffullitem == -1) endoffullitem = params.length();
		
		// This returns the text between "item:" and the next ';' or the end. For
		// "brightness:10;contrast:5" with item "contrast", the result is "5".
		return params.substring(endofitemanddivider, endoffullitem);

		
	}
	
	public void setBlendMode(PorterDuff.Mode mode)
	{
		blendMode = mode;
	}

	/**
	 * A null paint draws the bitmap unchanged. Thread paints exist only after allocateBuffers.
	 */
	public Paint getThreadPaint(int threadNum)
	{
	    if (this.opacities != null || this.blendMode != null)
		{
			return threadPaints[threadNum];
		} else
		{
			return null;
		}
	}

	public void setXPositions(float[] XformX)
	{
		xPositions = XformX;
		dirty = true;
	}

	public void setYPositions(float[] XformY)
	{
		yPositions = XformY;
		dirty = true;
	}
	
	public void setAnchorXs(float[] anchorX)
	{
		anchorXs = anchorX;
		dirty = true;
	}

	public void setAnchorYs(float[] anchorY)
	{
		anchorYs = anchorY;
		dirty = true;
	}

	public void setScaleXs(float[] scaleX)
	{
		scaleXs = scaleX;
		dirty = true;
	}

	public void setScaleYs(float[] scaleY)
	{
		scaleYs = scaleY;
		dirty = true;
	}

	public void setRotations(float[] Rotation)
	{
		rotations = Rotation;
		dirty = true;
	}

	public void setOpacities(float[] opacityAsPercentage)
	{
		// This does not set dirty, so opacity alone never allocates transformed buffers. It takes
		// effect only through the thread paint.
		opacities = opacityAsPercentage;
	}
	/**
	 * Sets a mask for this layer
	 * 
	 * @param mask
	 *            object to be used as a mask
	 * @param isTransformed
	 *            whether the mask is transformed together with the layer
	 */
	public void setMask(FrameCompositor mask, boolean isTransformed)
	{
		this.mask = mask;
		maskTransformsWithLayer = isTransformed;
		// DST_OUT makes the mask's opaque pixels erase the layer beneath. The blend mode is baked
		// into the mask's thread paints only when the mask prepares, so this must be called before
		// then.
		mask.setBlendMode(PorterDuff.Mode.DST_OUT);
	}

	public boolean isDirty()
	{
		return dirty;

	}

	public void releaseBitmaps()
	{
		if (sourceBitmaps != null)
		{
			for (int i = 0; i < sourceBitmaps.length; i++)
			{
				try
				{
					if (sourceBitmaps[i] != null)
					{
						sourceBitmaps[i].recycle();
						sourceBitmaps[i] = null;
					}
					if (maskedBitmaps != null)
					{
						maskedBitmaps[i].recycle();
						maskedBitmaps[i] = null;
					}
					if (transformedBitmaps != null)
					{
						transformedBitmaps[i].recycle();
						transformedBitmaps[i] = null;
					}
					if (maskedCanvases != null)
					{
						maskedCanvases[i] = null;
					}
					if (transformedCanvases != null)
					{
						transformedCanvases[i] = null;
					}
					if (filterCanvases != null)
					{
						filterCanvases[i] = null;
					}					
				}
				catch (NullPointerException e)
				{
					// we're just making sure nothing is there. if there isn't,
					// ignore the error
				}
			}
			try
			{
				maskedCanvases = null;
				transformedCanvases = null;

				sourceBitmaps = null;
				maskedBitmaps = null;
				transformedBitmaps = null;
				filterCanvases = null;
			}
			catch (NullPointerException e)
			{

			}
		}

	}
	
	public void close()
	{
		releaseBitmaps();
	}

	protected void allocateBuffers() throws Exception
	{
		sourceBitmaps = new Bitmap[bufferSizeInFrames];
		threadPaints = new Paint[bufferSizeInFrames];
		// load frames one at a time, but keep filling the buffer as long as it is not full

		// find first frame of buffer: frames are read from slot (frame number mod buffer size)
		int startIndex = inPointFrame % bufferSizeInFrames;
		// This loads buffer size minus (in point mod buffer size) frames. With buffer 8 and in
		// point 10, that is 6 frames, numbers 0..5, into slots 2..7.
		for (int i = 0; i < bufferSizeInFrames - startIndex; i++)
		{
			loadFrame(i, startIndex + i);
		}

		for (int j = 0; j < bufferSizeInFrames; j++)
		{
			threadPaints[j] = new Paint();

			if (blendMode != null)
			{
				threadPaints[j].setXfermode(new PorterDuffXfermode(blendMode));
			}
		}

		// Mask buffers use these layer dimensions, while transformed buffers use the composition
		// size.
		layerWidth = sourceBitmaps[startIndex].getWidth();
		layerHeight = sourceBitmaps[startIndex].getHeight();
	}

	protected void allocateMaskedBuffers()
	{
		if (maskedBitmaps == null)
		{
			maskedBitmaps = new Bitmap[bufferSizeInFrames];
			maskedCanvases = new Canvas[bufferSizeInFrames];
			for (int i = 0; i < bufferSizeInFrames; i++)
			{
				maskedBitmaps[i] = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
				maskedCanvases[i] = new Canvas(maskedBitmaps[i]);
			}
		}
	}

	protected void allocateTransformedBuffers()
	{
		if (transformedBitmaps == null)
		{
			transformedBitmaps = new Bitmap[bufferSizeInFrames];
			filterPaints = new Paint[bufferSizeInFrames];
			transformedCanvases = new Canvas[bufferSizeInFrames];
			for (int i = 0; i < bufferSizeInFrames; i++)
			{
				transformedBitmaps[i] = Bitmap.createBitmap(compWidth, compHeight, Bitmap.Config.ARGB_8888);
				transformedCanvases[i] = new Canvas(transformedBitmaps[i]);
				filterPaints[i] = new Paint();
				filterPaints[i].setAntiAlias(true);
				filterPaints[i].setFilterBitmap(true);
				filterPaints[i].setDither(true);
			}
		}
	}
	
	protected void allocateFilterCanvases()
	{
		if (filterCanvases == null)
		{
			filterCanvases = new Canvas[bufferSizeInFrames];
		}
	}

	private void prepare() throws Exception
	{
		if (preparing)
		{
			// A caller that finds preparation already started polls every 20 ms until the other
			// caller finishes.
			while (!prepared)
			{
				Thread.sleep(20);
			}
		} else
		{
			preparing = true;

			try
			{
				allocateBuffers();
			} catch (Exception e)
			{
				// a failed first load is tried again by the next call
				preparing = false;
				throw e;
			}
			if (mask != null)
			{
				allocateMaskedBuffers();
			}

			if (isDirty())
			{
				allocateTransformedBuffers();
			}

			if (filters != null)
			{
				allocateFilterCanvases();
			}

			prepared = true;
		}

	}

	/**
	 * Loads a frame into the image buffer.
	 * 
	 * @param frameNum
	 *            frame number, relative to the in point, to be loaded
	 * @param bufferIndex
	 *            index of buffer to be replaced
	 */
	abstract void loadFrame(int frameNum, int bufferIndex) throws Exception;

	/** A keyframed value, or the given one where the template sets none for this property. */
	private static float valueAt(float[] values, int frame, float otherwise)
	{
		return values != null ? values[frame] : otherwise;
	}

	public Bitmap getFrame(int frameNum, int bufferIndex) throws Exception
	{
		Bitmap bitmap = null;
		int thisRelativeFrameNum = frameNum - inPointFrame;
		// we're not yet at the in point of the video sequence, do nothing
		if (frameNum < inPointFrame)
		{

		}

		// past the end of the sequence
		else if (frameNum > inPointFrame + sequenceLengthFrames - 1)
		{
			// set prepared to false once current buffer expires
			synchronized (this)
			{
				// The layer stays prepared until a full buffer length past its last frame. With in
				// point 10, length 20 and buffer 8, the last frame is 29 and the reset happens at
				// frame 38.
				if ((frameNum - bufferSizeInFrames) > inPointFrame + sequenceLengthFrames - 1)
				{
					if (prepared)
					{
						// a later in-range frame (a replay) prepares the layer again
						prepared = false;
						preparing = false;
					}
				}
			}
		}

		// load a new bitmap, transform the bitmap and return the modified bitmap
		else
		{
			synchronized (this)
			{
			    if (!prepared)
				{
					// The first in-range call only prepares. It loads the initial buffer instead
					// of calling loadFrame for this frame, and it does not touch the mask.
					prepare();
				} else
				{
					// if we're using the sequence to generate a mask, wait for its
					// corresponding frame to load
					if (mask != null)
					{
						// The mask's frame is loaded first, so it is ready when it is drawn over
						// this layer below.
						mask.getFrame(frameNum, bufferIndex);
					}

					loadFrame(thisRelativeFrameNum, bufferIndex);

				}
			}

			// bailout here for zero alpha layer. no point transforming further.

			if(opacities != null)
				{

				    // Opacity is a percentage mapped to paint alpha 0..255. For example, 50 gives
				    // 127 (127.5 truncated). The alpha lives on the thread paint, so callers must
				    // draw the result with getThreadPaint().
				    threadPaints[bufferIndex].setAlpha((int)(opacities[thisRelativeFrameNum] * 2.55));
				    if(opacities[thisRelativeFrameNum] <= 0)
				    {
				        // A zero-opacity frame returns null before filters, mask or transform run,
				        // so callers must treat null as nothing to draw.
				        return bitmap;
				    }
				}

			
			if (sourceBitmaps[bufferIndex] != null)
			{
	
			    
			    // ... apply filters
				// de facto effect schedule
	
				if (filters != null)
				{
			        for (int i = 0; i < filters.length; i++)
					{
						 // Filters run in array order and write into the source bitmap in place,
						 // so masking and transforming below see the filtered pixels. Every slot
						 // must hold a filter.
						 filterCanvases[bufferIndex]=new Canvas(sourceBitmaps[bufferIndex]);
						 
						 filters[i].applyEffect(filterCanvases[bufferIndex], sourceBitmaps[bufferIndex]);
					}
				}
	
				// nothing to mask or transform, return the source frame
				if (mask == null && transformedBitmaps == null)
				{
					bitmap = sourceBitmaps[bufferIndex];
				}
	
				else
				{
				    
	
				    // ...if this layer uses a mask, apply it to the layer...
					if (mask != null && maskTransformsWithLayer)
					{
					    // make sure we have clean background
						maskedCanvases[bufferIndex].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	
						// In this branch the mask is applied in layer space, so it is transformed
						// together with the layer below.
						maskedCanvases[bufferIndex].drawBitmap(sourceBitmaps[bufferIndex], 0, 0, null);
						if (mask.getFrame(frameNum, bufferIndex) != null)
						{
							maskedCanvases[bufferIndex].drawBitmap(mask.getFrame(frameNum, bufferIndex), 0, 0, mask.getThreadPaint(bufferIndex));
						} else
						{
							Log.w("Compositing Engine", "Mask could not be loaded for frame" + frameNum);
						}
					}
	
	
					if (transformedBitmaps != null)
					{
						// make sure we have clean background
						transformedCanvases[bufferIndex].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						Matrix effectsMatrix = new Matrix();
						if (scaleXs != null || scaleYs != null)
						{
							// scale comes first, since the screen effect does
							// not
							// actually change axes, it just stretches the X and
							// Y
							// axes
							effectsMatrix.preScale(valueAt(scaleXs, thisRelativeFrameNum, 100) / 100, valueAt(scaleYs, thisRelativeFrameNum, 100) / 100, valueAt(anchorXs, thisRelativeFrameNum, 0), valueAt(anchorYs, thisRelativeFrameNum, 0));
						}
						// the rotation applies immediately before the draw command,
						// because the rotational axes have become tied to the
						// picture
						// this is why a pre-command is used here
						if (rotations != null)
						{
							// Since this is a pre-concat after the scale, pixels are rotated about
							// the anchor before they are scaled.
							effectsMatrix.preRotate(rotations[thisRelativeFrameNum], valueAt(anchorXs, thisRelativeFrameNum, 0), valueAt(anchorYs, thisRelativeFrameNum, 0));
						}
						// position comes last because axes have not moved
						if (xPositions != null || yPositions != null)
						{
							// Rotation and scale both pivot on the anchor, so the anchor stays put
							// until this shift moves it exactly onto the position. With anchor
							// (50,50) and position (200,100), the shift is (150,50), and the
							// anchor lands at (200,100).
							effectsMatrix.postTranslate(valueAt(xPositions, thisRelativeFrameNum, 0) - (valueAt(anchorXs, thisRelativeFrameNum, 0)), valueAt(yPositions, thisRelativeFrameNum, 0) - (valueAt(anchorYs, thisRelativeFrameNum, 0)));
						}
	
						if (mask != null && maskTransformsWithLayer)
						{
							transformedCanvases[bufferIndex].drawBitmap(maskedBitmaps[bufferIndex], effectsMatrix, filterPaints[bufferIndex]);
						} else
						{
						    transformedCanvases[bufferIndex].drawBitmap(sourceBitmaps[bufferIndex], effectsMatrix, filterPaints[bufferIndex]);
						}
						
						// the mask does not transform with the layer, so apply it
						// untransformed on top of the transformed layer
						
						if(mask != null && !maskTransformsWithLayer)
						{
    						if (mask.getFrame(frameNum, bufferIndex) != null)
    						{
    							// In this branch the mask is drawn untransformed at the
    							// composition origin, after the layer has been moved.
    							transformedCanvases[bufferIndex].drawBitmap(mask.getFrame(frameNum, bufferIndex), 0, 0, mask.getThreadPaint(bufferIndex));
    						}
    						
    						else
    						{
    							Log.w("Compositing Engine", "Mask could not be loaded for frame" + frameNum);
    						}
						}
	
						bitmap = transformedBitmaps[bufferIndex];
					}
	
					// this layer needs no transforms but must still apply a mask...
					else
					{
						maskedCanvases[bufferIndex].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
						maskedCanvases[bufferIndex].drawBitmap(sourceBitmaps[bufferIndex], 0, 0, null);
						if (mask.getFrame(frameNum, bufferIndex) != null)
						{
							maskedCanvases[bufferIndex].drawBitmap(mask.getFrame(frameNum, bufferIndex), 0, 0, mask.getThreadPaint(bufferIndex));
						} else
						{
							Log.w("Compositing Engine", "Mask could not be loaded for frame" + frameNum);
						}

						bitmap = maskedBitmaps[bufferIndex];
					}
				}
	
			}
		}
		
		return bitmap;
	}
}
