/*
 * Draws multi-line text once into a composition-sized ARGB bitmap and hands that same bitmap to
 * every buffer slot on each frame. The constructor builds the fill Paint. setStroke and
 * setDropShadow change the paints and re-render, while prepare renders on first use and returns
 * the cached bitmap afterwards. Y keyframes are shifted up by the font size, so a position marks
 * the top of the text rather than the first baseline.
 */
package com.c.video.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextLayer extends FrameCompositor {
	
	private Paint textPaint, strokePaint;
	private Canvas textCanvas;
	private Bitmap textBitmap;
	private String text;
	private String[] lines;
	private int layerWidth, layerHeight;
	private float yOffset;
	private int typefaceStyle;


	public TextLayer(String text, float fontSize, int colour, String fontName, boolean bold, boolean italic,
			Paint.Align txtAlign, int inPointFrameNum, int sequenceLengthFrames, int compWidth, int compHeight, int bufferSizeInFrames) throws Exception {
		super(inPointFrameNum, sequenceLengthFrames, compWidth, compHeight, bufferSizeInFrames);

		this.text = text;
		this.lines = text.split("\n");
		for (int idx = 0; idx < lines.length; idx++) lines[idx].replace("\n", "");
		this.layerWidth = compWidth;
		this.layerHeight = compHeight;
		this.yOffset += fontSize;
		textPaint = new Paint();
		textPaint.setTextSize(fontSize);
		textPaint.setColor(colour);
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setDither(true);
		textPaint.setTextAlign(txtAlign);
		typefaceStyle = Typeface.NORMAL;
		// Android's typeface style constants combine as flags: NORMAL is 0, BOLD 1 and ITALIC 2,
		// so bold and italic together give 3, which is BOLD_ITALIC.
		if(bold) typefaceStyle++;
		if(italic) typefaceStyle += 2;
		Typeface typeface = Typeface.create(fontName, typefaceStyle);
		textPaint.setTypeface(typeface);
		allocateBuffers();
	}


	/* (non-Javadoc)
	 * @see com.c.video.capture.FrameCompositor#setYPositions(float[])
	 */
	@Override
	public void setYPositions(float[] XformYArray) {
		this.yPositions = XformYArray;
		// The caller's array is changed in place: with a fontSize of 40, a keyframe of 100 becomes
		// 60.
		for (int idx = 0; idx < yPositions.length; idx++) yPositions[idx] -= yOffset;
		allocateTransformedBuffers();
	}


	/* (non-Javadoc)
	 * @see com.c.video.capture.FrameCompositor#loadFrame(int, int)
	 */
	@Override
	void loadFrame(int sequenceIndex, int threadIndex) {
		// Every thread slot receives the same cached bitmap instance rather than a per-thread
		// copy.
		sourceBitmaps[threadIndex] = prepare();
	}


	private void renderText() {
		textBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
		textCanvas = new Canvas(textBitmap);
		float size = textPaint.getTextSize();
		// Lines are anchored at the layer's left edge, centre or right edge, as their alignment reads.
		Paint.Align align = textPaint.getTextAlign();
		float x = align == Paint.Align.CENTER ? layerWidth / 2f : align == Paint.Align.RIGHT ? layerWidth : 0;
		for (int idx = 0; idx < lines.length; idx++) {
			// Baselines step down by the font size: with size 40, lines sit at y 40, 80 and 120.
			// The stroke is drawn after the fill, so it lies on top of it.
			textCanvas.drawText(lines[idx], x, idx * size + size, textPaint);
			if (strokePaint != null) textCanvas.drawText(lines[idx], x, idx * size + size, strokePaint);
		}
	}


	/**
	 * Renders the text bitmap on first use and returns the cached bitmap afterwards.
	 */
	public Bitmap prepare() {
		if (this.textBitmap == null) {
			renderText();
			return this.textBitmap;
		} else return this.textBitmap;
	}


	public void setStroke(int width, int color) {
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(width);
		strokePaint.setTextSize(textPaint.getTextSize());
		strokePaint.setTypeface(textPaint.getTypeface());
		strokePaint.setColor(color);
		strokePaint.setTextAlign(textPaint.getTextAlign());
		// Re-rendering replaces the cached bitmap, so the outline appears even if prepare has
		// already run.
		renderText();
	}


	public void setDropShadow(float radius, float offsetX, float offsetY, int color) {
		textPaint.setShadowLayer(radius, offsetX, offsetY, color);
		renderText();
	}
	
}
