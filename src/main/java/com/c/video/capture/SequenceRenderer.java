/*
 * Turns an XML template into a stack of FrameCompositor layers and renders it into a video file in
 * batches of threadCount frames. loadProject must run first: it reads the composition size, frame
 * rate, length and audio settings and builds the layers, which the RenderPool's ThreadRenderers
 * then draw in array order, bottom first. render draws each batch on a thread pool while a
 * single-thread executor records the previous batch through VideoRecorder. Progress counts half a
 * frame when a frame is rendered and half when it is recorded. Cancellation, errors and normal
 * completion all stop the recorder and end with release, which frees the layers and the pool.
 */
package com.c.video.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.setup.ZipUtils;

public class SequenceRenderer {
	
	/**
	 * Read from the template's recWidth attribute and passed only to recordedLayer video sources.
	 */
	private int					recordedWidth;
	/**
	 * Path of the temporary recorded file; it is set at the start of loadProject because
	 * recordedLayer elements read it while the layers are built.
	 */
	private String				recordedFilePath;
	private String				templatePath;
	/**
	 * Batch size: the number of frames rendered per pass, and also the number of ThreadRenderers
	 * and frameImages.
	 */
	private volatile int		threadCount;
	/**
	 * Set by any render thread when a layer fails and read by checkError between batches, so a
	 * failure ends the render at the next check rather than at once.
	 */
	private boolean				hasError			= false;
	private String				errorMessage;
	private int audioChannels;
	private String compressionFormat;
	
	private FrameCompositor[]	layers;
	private RenderPool			framePool;
	/**
	 * Next frame index to hand out. RenderPool.nextTask advances it once per task, including tasks
	 * past the end of the sequence, so after one render pass it equals iterations times
	 * threadCount.
	 */
	private volatile int		frameCounter		= 0;

	private volatile double		progressPercent		= 0;

	/**
	 * Reaches lengthInFrames once every frame has been both rendered (0.5) and recorded (0.5).
	 */
	private volatile double		progressSum			= 0;
	private final String		logTag				= "Sequence";
	/**
	 * Volatile because setCancelled may be called from another thread; render reads it only at the
	 * start of each batch.
	 */
	private volatile boolean	cancelled			= false;
	private boolean				rendering			= false;
	/**
	 * One 4-channel 8-bit OpenCV image per renderer at composition size. Finished bitmaps are
	 * copied into these so the renderers can draw the next batch while the copies are being
	 * recorded.
	 */
	private opencv_core.IplImage[]	frameImages;
	private volatile VideoRecorder	recorder;

	private int					frameRate;
	private int					compWidth;
	private int					compHeight;
	private int					recordingHeight;
	private int					recordingWidth;
	private int					lengthInFrames;
	private String				soundFilePath;
	private String				renderedPath;
	/**
	 * Index of the frame saved as the thumbnail; loadProject overwrites this default with the
	 * template's value.
	 */
	private int					thumbnailFrame		= 150;
	/**
	 * Frames rendered since the last preview was sent to the UI handler.
	 */
	private volatile int		saveCounter			= 0;
	protected Bitmap			previewBitmap;
	ProgressBar					progressBar;
	
	
	/**
	 * This class will manage the rendering of a frame sequence into a video file. The more CPU
	 * cores are available to the system, the <b>faster</b> this process will be, because several
	 * frames get rendered in parallel into Bitmaps.
	 * <ul>
	 * <li>Apply the layer/effect types, stack order, used for compositing.
	 * <li>Stack all the layers as objects in sequence for rendering
	 * <li>Render each frame asynchronously into a Bitmap.
	 * <li>Release all objects once the animation has finished.
	 * </ul>
	 * @param templatePath
	 * @param recordingWidth
	 * @param recordingHeight
	 */
	public SequenceRenderer(String templatePath, int recordingWidth, int recordingHeight) {
		// The recording size is only passed on to recordedLayer sources; the composition size
		// comes later from the template.
		this.recordingWidth = recordingWidth;
		this.recordingHeight = recordingHeight;
		this.templatePath = templatePath;
	}
	
	
	/**
	 * This method should be synchronized so that right value is added each time
	 * @param progressAmount
	 */
	protected synchronized void addProgress(double progressAmount) {
		progressSum += progressAmount;
		// Render threads and the save thread both call this, so the update stays under the lock.
		// The result is rounded to a whole percent: a progressSum of 150 with a lengthInFrames of
		// 300 gives 50.
		progressPercent = Math.round(progressSum * 100 / lengthInFrames);
		progressBar.setProgress((int) progressPercent);
	}
	
	
	/**
	 * Counts rendered frames since the last preview was sent.
	 */
	protected synchronized void incrementSaveCounter() {
		saveCounter++;
	}
	
	
	protected synchronized void resetSaveCounter() {
		saveCounter = 0;
	}
	
	
	protected synchronized int getSaveCounter() {
		return saveCounter;
	}
	
	
	/**
	 * This will ensure that as much memory is truly freed up for the JVM to garbage collect as
	 * possible.
	 */
	public void release() {
		// Needs both loadProject and render to have run, since layers and framePool are created
		// there. framePool.release then recycles the renderers and also closes every layer.
		for (int idx = 0; idx < layers.length; idx++) layers[idx].releaseBitmaps();
		framePool.release();
	}
	
	
	/**
	 * Create and populate layers from an XML instructions file.
	 * @param pathToProjectFile
	 * @param pathToTempRecordedFile
	 * @param pathToRenderedfile
	 * @param renderThreads
	 * @throws Exception
	 */
	public void loadProject(String pathToProjectFile, String pathToTempRecordedFile, String pathToRenderedfile, int renderThreads) throws Exception {
		
		recordedFilePath = pathToTempRecordedFile;
		
		// Parse failures are logged and rethrown unchanged, so the caller sees the original
		// exception type.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document dom = null;
		File projectFile = new File(pathToProjectFile);

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(projectFile);
		} catch (ParserConfigurationException pce) {
			Log.e(logTag, pce.getMessage(), pce);
			throw pce;
		} catch (SAXException se) {
			Log.e(logTag, se.getMessage(), se);
			throw se;
		} catch (IOException ioe) {
			Log.e(logTag, ioe.getMessage(), ioe);
			throw ioe;
		}

		if (dom != null) {
			Element docElement = dom.getDocumentElement();

			// Get this template's parameters from the file
			NodeList nodeList = docElement.getElementsByTagName("Sequence");
			// Only the first Sequence element is used; if it is absent, a FrameGrabber.Exception
			// is thrown.
			if (nodeList == null || nodeList.getLength() <= 0)
				throw new FrameGrabber.Exception(
						"Unable to load XML from configuration file. Please try to download this template again.");
			Element el = (Element) nodeList.item(0);
			// These values must be set before any layer is built, because createLayer passes
			// compWidth, compHeight and frameRate to the layer constructors. A missing or
			// non-numeric attribute makes parseInt throw NumberFormatException.
			compWidth = Integer.parseInt(el.getAttribute("width"));
			compHeight = Integer.parseInt(el.getAttribute("height"));
			frameRate = Integer.parseInt(el.getAttribute("frameRate"));
			recordedWidth = Integer.parseInt(el.getAttribute("recWidth"));
			lengthInFrames = Integer.parseInt(el.getAttribute("lengthInFrames"));
			audioChannels = Integer.parseInt(el.getAttribute("audiochannels"));
			
			// The path is relative to the template; resolvePath prefixes the template directory.
			soundFilePath = resolvePath(el.getAttribute("pathToSoundFile"));
			compressionFormat = el.getAttribute("compressionFormat");
			thumbnailFrame = Integer.parseInt(el.getAttribute("thumbnailFrame"));
			renderedPath = pathToRenderedfile;

			// Get Layer Blueprints
			nodeList = docElement.getElementsByTagName("layer");
			if (nodeList == null || nodeList.getLength() <= 0)
				throw new FrameGrabber.Exception(
						"Unable to load XML from configuration file. Please try to download this template again.");
			layers = new FrameCompositor[nodeList.getLength()];
			Element layerElement;
			for (int idx = 0; idx < nodeList.getLength(); idx++) {
				layerElement = (Element) nodeList.item(idx);
				// renderThreads becomes each layer's buffer size, giving the layer one slot per
				// render thread index.
				layers[idx] = createLayer (layerElement, renderThreads, false);
			}
		}
	}
	
	
	/**
	 * Builds one layer, or a mask when called recursively, from its element. The type picks the
	 * class, and then the blend mode, mask, keyframe arrays and filters are applied in that order.
	 */
	private FrameCompositor createLayer(Element element, int bufferSize, boolean isMask) throws Exception {
		String layerType, pathToSourceFile, blendingMode, altBlendingMode;
		int inPoint, lengthInFrames;
		FrameCompositor layer = null;
		layerType = element.getAttribute("type");
		inPoint = Integer.parseInt(element.getAttribute("inPoint"));
		lengthInFrames = Integer.parseInt(element.getAttribute("lengthInFrames"));
		blendingMode = element.getAttribute("blendingMode");

		// Type names are matched ignoring case. Source paths are resolved against the template
		// directory, except for recordedLayer, which uses the recorded file from loadProject.
		if (layerType.equalsIgnoreCase("ImageSequence")) {
			pathToSourceFile = resolvePath(element.getAttribute("pathToSourceFile"));
			layer = new FrameSequenceLoader(pathToSourceFile, inPoint, lengthInFrames, compWidth, compHeight, bufferSize);
		} else
		if (layerType.equalsIgnoreCase("StillImage")) {
			pathToSourceFile = resolvePath(element.getAttribute("pathToSourceFile"));
			layer = new StillImageLayer(pathToSourceFile, inPoint, lengthInFrames, compWidth, compHeight, bufferSize);
		} else
		if (layerType.equalsIgnoreCase("VideoFile")) {
			pathToSourceFile = resolvePath(element.getAttribute("pathToSourceFile"));
			layer = new VideoSequence(pathToSourceFile, inPoint, lengthInFrames, compWidth, compHeight, bufferSize, frameRate, isMask, compWidth, false);
		} else
		if (layerType.equalsIgnoreCase("recordedLayer")) {
			pathToSourceFile = recordedFilePath;
			// The recorded source also receives recordedWidth and the recording size, where other
			// video sources pass compWidth.
			layer = new VideoSequence(pathToSourceFile, inPoint, lengthInFrames, compWidth, compHeight, bufferSize, frameRate, isMask, recordedWidth, true, recordingWidth, recordingHeight);
		} else
		if (layerType.equalsIgnoreCase("TextLayer")) {
			String text;
			float fontSize;
			int color;
			String fontName;
			boolean bold, italic;
			text = element.getAttribute("text");
			fontSize = Float.parseFloat(element.getAttribute("fontSize"));
			// Color.parseColor accepts #RRGGBB, #AARRGGBB or a named colour, and throws
			// IllegalArgumentException otherwise.
			color = Color.parseColor(element.getAttribute("color"));
			fontName = element.getAttribute("fontFamily");
			bold = Boolean.parseBoolean(element.getAttribute("bold"));
			italic = Boolean.parseBoolean(element.getAttribute("italic"));
			String textAlign = element.getAttribute("align");
			Align align = Align.LEFT;
			// Align.valueOf needs the exact enum name, such as LEFT, CENTER or RIGHT; an empty
			// attribute keeps LEFT.
			if (textAlign != null && !textAlign.isEmpty()) align = Align.valueOf(textAlign);

			TextLayer textLayer = new TextLayer (text, fontSize, color, fontName, bold, italic, align, inPoint,
					lengthInFrames, compWidth, compHeight, bufferSize);
			// Only the first dropShadow and the first strokeEffect descendant are used. Both are
			// optional, and each one re-renders the text when applied.
			NodeList effectNodes = element.getElementsByTagName("dropShadow");
			Element effectElement = (Element) effectNodes.item(0);
			if (effectElement != null) {
				int radius;
				float offsetX, offsetY;
				int dropColor;

				radius = Integer.parseInt(effectElement.getAttribute("radius"));
				offsetX = Float.parseFloat(effectElement.getAttribute("offsetX"));
				offsetY = Float.parseFloat(effectElement.getAttribute("offsetY"));
				dropColor = Color.parseColor(effectElement.getAttribute("color"));
				textLayer.setDropShadow (radius, offsetX, offsetY, dropColor);
			}
			effectNodes = element.getElementsByTagName("strokeEffect");
			effectElement = (Element) effectNodes.item(0);
			if (effectElement != null) {
				int width, strokeColor;
				width = Integer.parseInt(effectElement.getAttribute("width"));
				strokeColor = Color.parseColor(effectElement.getAttribute("color"));
				textLayer.setStroke (width, strokeColor);
			}
			layer = textLayer;
		}

		// Mode.valueOf needs an exact PorterDuff.Mode name. When it fails, altBlendingMode is used
		// if present; otherwise SCREEN and ADD fall back to LIGHTEN and OVERLAY to DARKEN, and any
		// other name aborts loading.
		if (!TextUtils.isEmpty(blendingMode)) {
			try {
				layer.setBlendMode(Mode.valueOf(blendingMode));
			} catch (IllegalArgumentException ex) {
				altBlendingMode = element.getAttribute("altBlendingMode");
				if (!TextUtils.isEmpty(altBlendingMode))
					layer.setBlendMode(Mode.valueOf(altBlendingMode));
				else if (blendingMode.equalsIgnoreCase("SCREEN"))
					layer.setBlendMode(Mode.LIGHTEN);
				else if (blendingMode.equalsIgnoreCase("ADD"))
					layer.setBlendMode(Mode.LIGHTEN);
				else if (blendingMode.equalsIgnoreCase("OVERLAY"))
					layer.setBlendMode(Mode.DARKEN);
				else throw new FrameGrabber.Exception("Blending Mode " + blendingMode + " is unknown to Android API.", ex);
			}
		}

		// The tag check stops recursion: a mask is built from an element tagged mask, so a mask
		// inside it never becomes a nested mask.
		if (element.getElementsByTagName("mask").item(0) != null && element.getTagName().compareTo("layer") == 0) {
			FrameCompositor mask = null;
			Element maskElement = (Element) element.getElementsByTagName("mask").item(0);
			mask = createLayer(maskElement, bufferSize, true);
			// transformWithLayer is read with Boolean.parseBoolean, so any value other than true
			// (ignoring case) counts as false.
			layer.setMask (mask, Boolean.parseBoolean (maskElement.getAttribute("transformWithLayer")));
		}

		// Each keyframe array comes from the first descendant with that tag, given as
		// comma-separated floats in arrayValues.
		if (element.getElementsByTagName("transformX").item(0) != null) {
			Element transformElement = (Element) element.getElementsByTagName("transformX").item(0);
			if (transformElement != null) layer.setXPositions(parseFloatArray(transformElement));
		}
		if (element.getElementsByTagName("transformY").item(0) != null) {
			Element transformElement = (Element) element.getElementsByTagName("transformY").item(0);
			if (transformElement != null) layer.setYPositions(parseFloatArray(transformElement));
		}
		if (element.getElementsByTagName("anchorX").item(0) != null) {
			Element transformElement = (Element) element.getElementsByTagName("anchorX").item(0);
			if (transformElement != null) layer.setAnchorXs(parseFloatArray(transformElement));
		}
		if (element.getElementsByTagName("anchorY").item(0) != null) {
			Element transformElement = (Element) element.getElementsByTagName("anchorY").item(0);
			if (transformElement != null) layer.setAnchorYs(parseFloatArray(transformElement));
		}
		if (element.getElementsByTagName("scaleX").item(0) != null) {
			Element transformElement = (Element) element.getElementsByTagName("scaleX").item(0);
			if (transformElement != null) layer.setScaleXs(parseFloatArray(transformElement));
		}
		if (element.getElementsByTagName("scaleY").item(0) != null) {
			Element transformElement = (Element) element.getElementsByTagName("scaleY").item(0);
			if (transformElement != null) layer.setScaleYs(parseFloatArray(transformElement));
		}
		if (element.getElementsByTagName("rotation").item(0) != null) {
			Element transformElement = (Element) element.getElementsByTagName("rotation").item(0);
			if (transformElement != null) layer.setRotations(parseFloatArray(transformElement));
		}
		if (element.getElementsByTagName("opacity").item(0) != null) {
			Element alphaElement = (Element) element.getElementsByTagName("opacity").item(0);
			if (alphaElement != null) layer.setOpacities(parseFloatArray(alphaElement));
		}

		NodeList kids = element.getElementsByTagName("filter");
		if (kids != null && kids.getLength() > 0) {
			// Filter slots are allocated before any filter is added, and each filter is stored at
			// its document index.
			layer.allocateFilters(kids.getLength());
			for (int idx = 0; idx < kids.getLength(); idx++) {
				Element filterElement = (Element) kids.item(idx);
				layer.addFilter (
						filterElement.getAttribute("type"),
						filterElement.getAttribute("params"), idx);
			}
		}
		return layer;
	}
	
	
	/**
	 * Splits on commas only: "0,12.5,-3" gives {0f, 12.5f, -3f}, and any non-numeric entry throws
	 * NumberFormatException.
	 */
	private float[] parseFloatArray(Element element) {
		String[] values = element.getAttribute("arrayValues").split(",");
		float[] result = new float[values.length];
		for (int k = 0; k < result.length; k++) result[k] = Float.parseFloat(values[k]);
		return result;
	}
	
	
	/**
	 * A failed render ends like a cancelled one: the recorder is stopped, its output removed and
	 * the layers released before the error is passed on.
	 */
	private void checkError() throws FrameGrabber.Exception {
		if (hasError) {
			recorder.stopRecording();
			// Removes the thumbnail at the path saveThumbnail writes, with .jpg in place of .mp4
			// and the thumbs directory in place of the app directory, and then removes the video
			// itself.
			ZipUtils.deleteFile(renderedPath.replace(".mp4", ".jpg").replace(AppConfig.appDir, AppConfig.thumbsDir));
			ZipUtils.deleteFile(renderedPath);
			release();
			this.rendering = false;
			throw new FrameGrabber.Exception(errorMessage);
		}
	}
	
	
	/**
	 * Renders all frames of the sequence in parallel and streams them into the output video.
	 * @param threadCount
	 * @param progressBar
	 * @param previewUIHandler
	 * @param context
	 * @throws FrameGrabber.Exception
	 * @throws IOException
	 */
	public void render(int threadCount, ProgressBar progressBar, Handler previewUIHandler, Context context) throws FrameGrabber.Exception, IOException {
		this.threadCount = threadCount;
		this.rendering = true;
		// Lowers the priority of the calling thread, which runs this batch loop.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		ExecutorService execFrames, execSave;
		this.progressBar = progressBar;
		boolean framesDone = false, saveReady = true;
		// Each run claims the next task. A batch submits exactly threadCount runs and nextTask
		// cycles through the renderer indexes, so every renderer draws exactly one frame per
		// batch, whichever pool thread runs it. Tasks past the last frame still advance
		// frameCounter but draw nothing, which leaves that renderer's previous bitmap in place.
		Runnable renderSingleFrame = new Runnable() {
			@Override
			public void run() {
				FrameTask task = framePool.nextTask();
				if (task.getFrameIndex() < lengthInFrames) {
					framePool.renderers[task.getThreadIndex()].renderFrame(task.getFrameIndex(), task.getThreadIndex());
					incrementSaveCounter();
				}
			}
		};
		// Renderer bitmaps are sized from compWidth and compHeight, so loadProject must already
		// have run.
		framePool = new RenderPool(threadCount);
		frameImages = new opencv_core.IplImage[threadCount];
		for (int idx = 0; idx < frameImages.length; idx++) {
			frameImages[idx] = opencv_core.IplImage.create (compWidth, compHeight, opencv_core.IPL_DEPTH_8U, 4);
		}
		int lastThreadFrameCount;
		recorder = new VideoRecorder (renderedPath, compWidth, compHeight, frameRate, audioChannels, compressionFormat, context);
		recorder.startRecording();
		// The number of batches needed to cover the sequence. For example, 10 frames with 4
		// threads gives ceil(2.5) = 3 batches: frames 0-3, 4-7 and 8-11, where 10 and 11 are
		// skipped.
		int iterations = (int) Math.ceil((double) lengthInFrames / threadCount);

		for (int renderNum = 0; renderNum < iterations; renderNum++) {
			if (!cancelled) {
				checkError();
				// Both executors are created fresh each batch because both are shut down before
				// the batch ends.
				execFrames = Executors.newFixedThreadPool(threadCount);
				execSave = Executors.newFixedThreadPool(1);
				// Save the previous batch of frames while the next one renders
				if (framesDone && saveReady) {
					for (int idx = 0; idx < framePool.renderers.length; idx++) {
						framePool.renderers[idx].getFrameBitmap().copyPixelsToBuffer(frameImages[idx].getByteBuffer());
					}
					// The copies are recorded in renderer order, which is also frame order, since
					// renderer i drew frame renderNum times threadCount plus i in the previous
					// batch.
					execSave.execute(new Runnable() {
						@Override
						public void run() {
							for (int frame = 0; frame < framePool.renderers.length; frame++) {
								recorder.recordFrame(frameImages[frame]);
								addProgress(0.5);
							}
						}
					});
				}
				// Shutdown lets the queued save run to the end but accepts no new work;
				// isTerminated below then shows whether recording has finished.
				execSave.shutdown();

				for (int count = 0; count < threadCount; count++) {
					execFrames.execute(renderSingleFrame);
				}

				execFrames.shutdown();
				try {
					// Waits for the whole batch, however long it takes, so none of its frames is lost.
					framesDone = execFrames.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
				} catch (InterruptedException ex) {}

				// Renderer i holds frame renderNum * threadCount + i, so the batch that contains
				// thumbnailFrame is found by range and its renderer by the remainder. With 4
				// threads, frame 150 falls in batch 37 (frames 148 to 151), on renderer 2.
				if (thumbnailFrame >= renderNum * threadCount && thumbnailFrame < (renderNum + 1) * threadCount) {					
					int thumbIndex = thumbnailFrame % threadCount;
					saveThumbnail(framePool.renderers[thumbIndex].frameBitmap, renderedPath);
				}

				// saveCounter grows by one per rendered frame, so a preview goes out once at least
				// 16 frames have been rendered since the last one. With 4 threads, that is every
				// fourth batch.
				if (getSaveCounter() >= 16) {
					Message msg = previewUIHandler.obtainMessage();
					resetSaveCounter();
					previewBitmap = toMonochrome(framePool.renderers[0].frameBitmap);
					msg.obj = previewBitmap;
					previewUIHandler.sendMessage(msg);
				}
				// The previous save must have finished reading frameImages before the next batch
				// copies into them. Waiting here keeps a recording from seeing overwritten pixels.
				if (renderNum > 0) {
					if (execSave.isTerminated()) saveReady = true;
					else {
						try {
							Log.w(logTag, "Saving thread has not completed work yet. This is causing a bottleneck.");
							saveReady = execSave.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
						} catch (InterruptedException ex) {}
					}
				}

			} else {
				// Cancellation discards the partial output: the recorder is stopped, the thumbnail
				// and video files are deleted and everything is released, and then render returns
				// without an exception.
				recorder.stopRecording();
				ZipUtils.deleteFile(renderedPath.replace(".mp4", ".jpg").replace(AppConfig.appDir, AppConfig.thumbsDir));
				ZipUtils.deleteFile(renderedPath);
				release();
				this.rendering = false;
				return;
			}
		}
		// The loop ends with the final batch rendered but not yet recorded. After a last error
		// check, it is recorded here on the calling thread.
		checkError();
		// Only the frames that exist in the last batch are recorded: 10 frames with 4 threads
		// gives 10 - 4 * 2 = 2.
		lastThreadFrameCount = lengthInFrames - framePool.renderers.length * (iterations - 1);
		for (int idx = 0; idx < framePool.renderers.length; idx++) {
			framePool.renderers[idx].getFrameBitmap().copyPixelsToBuffer(frameImages[idx].getByteBuffer());
		}
		for (int idx = 0; idx < lastThreadFrameCount; idx++) {
			// After a single render pass, frameCounter equals iterations times threadCount, so
			// this test holds for every idx below lastThreadFrameCount.
			if (frameCounter - threadCount + 1 + idx <= lengthInFrames) {
				recorder.recordFrame(frameImages[idx]);
				addProgress(0.5);
			}
		}
		checkError();
		Log.i(logTag, "Attempting to Stop recorder");
		// The template's sound file is added after the last frame has been recorded and before the
		// recorder is stopped.
		recorder.addAudio(soundFilePath);
		recorder.stopRecording();
		release();
		this.rendering = false;
	}
	
	
	/**
	 * Draws the frame through a zero-saturation colour matrix into a new bitmap of the same size,
	 * leaving the renderer's own bitmap untouched for its next frame.
	 */
	private Bitmap toMonochrome(Bitmap colorBitmap) {
		Bitmap bmpMonochrome = Bitmap.createBitmap(colorBitmap.getWidth(), colorBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpMonochrome);
		ColorMatrix ma = new ColorMatrix();
		ma.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(ma));
		canvas.drawBitmap(colorBitmap, 0, 0, paint);
		return bmpMonochrome;
	}
	
	
	/**
	 * Writes a 320 by 180 JPEG at quality 80 into the thumbs directory. The file is named after
	 * the output path, with .jpg in place of .mp4 and the app directory part removed.
	 */
	private void saveThumbnail(Bitmap bitmap, String filename) throws IOException {
		String thumbsDirPath = AppConfig.thumbsDir;
		File dir = new File(thumbsDirPath);
		String thumbFile = filename.replace(".mp4", ".jpg").replace(AppConfig.appDir, "");
		File file = new File(dir, thumbFile);
		FileOutputStream outStream = new FileOutputStream(file);
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, 320, 180, true);
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
		outStream.flush();
		outStream.close();
	}
	
	
	private String resolvePath(String relativePath) {
		// The path is joined by plain concatenation and nothing is normalised: a templatePath of
		// /a/t and "sound.aac" give /a/t/sound.aac.
		return templatePath + "/" + relativePath;
	}
	
	
	/**
	 * Takes effect at the start of the next batch; a batch already running is not stopped.
	 */
	public void setCancelled(boolean userCancelled) {
		this.cancelled = userCancelled;
	}

	
	/**
	 * Pairs the renderer slot chosen by nextTask with the global frame index that renderer should
	 * draw.
	 */
	private class FrameTask {
		
		private int	threadIndex;
		private int	frameIndex;


		public int getThreadIndex() {
			return threadIndex;
		}


		public void setThreadIndex(int threadIndex) {
			this.threadIndex = threadIndex;
		}


		public int getFrameIndex() {
			return frameIndex;
		}


		public void setFrameIndex(int frameIndex) {
			this.frameIndex = frameIndex;
		}
	}

	
	/**
	 * This is the main wrapper for the pooled renderer threads.
	 */
	public class RenderPool {
		/**
		 * Renderer index for the next task, cycling from 0 to threadCount - 1. It comes back to 0
		 * after each full batch, since a batch claims exactly threadCount tasks.
		 */
		private volatile int nextThread;
		private int threadCount;
		private ThreadRenderer[] renderers;
		private int initIndex;


		/**
		 * One renderer is created for each render thread.
		 */
		public RenderPool(int renderThreads) {
			threadCount = renderThreads;
			renderers = new ThreadRenderer[threadCount];
			for (initIndex = 0; initIndex < threadCount; initIndex++) {
				renderers[initIndex] = new ThreadRenderer();
			}
		}
		
		
		/**
		 * Recycled renderers are set to null, so the pool cannot render again after this.
		 */
		public void release() {
			for (int idx = 0; idx < threadCount; idx++) {
				renderers[idx].recycle();
				renderers[idx] = null;
			}
			for (int idx = 0; idx < layers.length; idx++)
				layers[idx].close();
		}
		
		
		/**
		 * Synchronized so that pool threads never get the same frame index, or the same renderer
		 * within one batch. With 3 threads, successive calls give (0,0), (1,1), (2,2), (0,3) as
		 * (renderer, frame).
		 */
		public synchronized FrameTask nextTask() {
			FrameTask task = new FrameTask();
			task.setThreadIndex(this.nextThread);
			if (nextThread == threadCount - 1) nextThread = 0;
			else nextThread += 1;
			task.setFrameIndex(frameCounter);
			frameCounter += 1;
			return task;
		}
		
		
		/**
		 * These will be used to compile the individual composited frames.
		 */
		protected class ThreadRenderer {
			private Bitmap layerBitmap;
			private int layerIndex;
			/**
			 * Created at composition size when the pool is built. Each renderer owns one bitmap
			 * and canvas, reused for every frame it draws.
			 */
			private Bitmap frameBitmap = Bitmap.createBitmap(compWidth, compHeight, Bitmap.Config.ARGB_8888);
			private Canvas canvas = new Canvas(frameBitmap);


			public ThreadRenderer() {
			}
			
			
			/**
			 * This will ensure that as much memory is truly freed up for the JVM to garbage collect as
			 * possible.
			 */
			public void recycle() {
				this.canvas = null;
				if (frameBitmap != null) {
					frameBitmap.recycle();
					frameBitmap = null;
				}
				if (layerBitmap != null) {
					layerBitmap.recycle();
					layerBitmap = null;
				}
				progressBar = null;
			}
			
			
			/**
			 * <ul>
			 * <li>Go through the array of layers as an instructions set.
			 * <li>Draw each layer onto the Canvas.
			 * <li>Notifies the progress bar that a frame has been completed.
			 * </ul>
			 * The "thread" mentioned in the parameters is not an actual new Java thread. It
			 * selects which per-thread buffers of the layers are used to render this particular
			 * frame.
			 */
			public void renderFrame(int frameIndex, int threadIndex) {
				// Clearing to opaque black keeps the renderer's previous frame from showing
				// through transparent layers.
				canvas.drawColor(Color.BLACK);
				layerIndex = 0;
				while (layerIndex < layers.length) {
					try {
						// The thread index makes each renderer read its own buffer slot in the
						// layer. A failure is recorded for checkError instead of being thrown, and
						// the remaining layers are still drawn.
						layerBitmap = layers[layerIndex].getFrame (frameIndex, threadIndex);
					} catch (Exception ex) {
						hasError = true;
						errorMessage = ex.getMessage();
					}
					if (layerBitmap != null)
						canvas.drawBitmap (
								layerBitmap,
								0, 0, layers[layerIndex].getThreadPaint(threadIndex));
					layerIndex++;
				}
				// This is the render half of the frame's progress; the other half is added when
				// the frame is recorded.
				addProgress(0.5);
			}
			
			
			public Bitmap getFrameBitmap() {
				return frameBitmap;
			}
		}
	}
	
}
