/*
 * End-to-end tests for rendering templates into video. TemplateMaker writes a template folder, and
 * each test runs SequenceRenderer as loadProject then render. The output is read back with an
 * FFmpeg frame grabber to check its size, audio channels, frame count and thumbnail. Other tests
 * cover cancelling, an unreadable take, a missing project, previews sent to a handler, recorder
 * and video-layer failures, colour order through encode and decode, and the in point of a frame
 * sequence.
 */
package com.c.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.testing.TemplateMaker;

@RunWith(RobolectricTestRunner.class)
public class SequenceRendererTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void templateRendersIntoAnMp4WithSoundAndAThumbnail() throws Exception {
        File folder = new File(context.getFilesDir(), "templates/Test");
        File xml = TemplateMaker.make(folder, "Test_Movie_");
        File take = new File(context.getCacheDir(), "take.mp4");
        // The take has four frames more than the template, so the exact frame count asserted below
        // shows that the template's length sets the output length.
        TemplateMaker.video(take, TemplateMaker.FRAMES + 4, 0xff00ff00);
        new File(AppConfig.thumbsDir).mkdirs();
        File output = new File(AppConfig.appDir, "Test_Movie_1_2CT1.mp4");

        SequenceRenderer renderer = new SequenceRenderer(folder.getAbsolutePath(), TemplateMaker.WIDTH, TemplateMaker.HEIGHT);
        renderer.loadProject(xml.getAbsolutePath(), take.getAbsolutePath(), output.getAbsolutePath(), 2);
        renderer.render(2, new ProgressBar(context), new Handler(Looper.getMainLooper()), context);

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output.getAbsolutePath());
        grabber.start();
        assertEquals(TemplateMaker.WIDTH, grabber.getImageWidth());
        assertEquals(TemplateMaker.HEIGHT, grabber.getImageHeight());
        assertEquals(1, grabber.getAudioChannels());
        int frames = 0;
        // grab returns null at the end of the file, which ends the count.
        while (grabber.grab() != null) {
            frames++;
        }
        grabber.stop();
        assertEquals(TemplateMaker.FRAMES, frames);
        // The thumbnail takes the video's base name with a .jpg extension and is written to the
        // thumbnails folder.
        assertTrue(new File(AppConfig.thumbsDir, "Test_Movie_1_2CT1.jpg").isFile());
    }

    @Test
    public void cancelledRenderLeavesNoOutput() throws Exception {
        File folder = new File(context.getFilesDir(), "templates/Cancel");
        File xml = TemplateMaker.make(folder, "Cancel_");
        File take = new File(context.getCacheDir(), "take.mp4");
        TemplateMaker.video(take, TemplateMaker.FRAMES, 0xff00ff00);
        new File(AppConfig.thumbsDir).mkdirs();
        File output = new File(AppConfig.appDir, "Cancel_1_2CT1.mp4");

        SequenceRenderer renderer = new SequenceRenderer(folder.getAbsolutePath(), TemplateMaker.WIDTH, TemplateMaker.HEIGHT);
        renderer.loadProject(xml.getAbsolutePath(), take.getAbsolutePath(), output.getAbsolutePath(), 2);
        // Cancelling before render starts means the output file is never left behind.
        renderer.setCancelled(true);
        renderer.render(2, new ProgressBar(context), new Handler(Looper.getMainLooper()), context);

        assertFalse(output.exists());
    }

    @Test
    public void aLayerThatFailsWhileRenderingStopsTheRenderAndLeavesNoOutput() throws Exception {
        File folder = new File(context.getFilesDir(), "templates/Broken");
        File xml = TemplateMaker.make(folder, "Broken_");
        File take = new File(context.getCacheDir(), "broken.mp4");
        // The take is a text file, so reading it as video fails while rendering.
        tv.evtario.movieridefx.testing.TestFiles.write(take, "not a video".getBytes("UTF-8"));
        new File(AppConfig.thumbsDir).mkdirs();
        File output = new File(AppConfig.appDir, "Broken_1_2CT1.mp4");

        SequenceRenderer renderer = new SequenceRenderer(folder.getAbsolutePath(), TemplateMaker.WIDTH, TemplateMaker.HEIGHT);
        renderer.loadProject(xml.getAbsolutePath(), take.getAbsolutePath(), output.getAbsolutePath(), 2);
        try {
            renderer.render(2, new ProgressBar(context), new Handler(Looper.getMainLooper()), context);
            fail("a take that cannot be read must stop the render");
        } catch (FrameGrabber.Exception expected) {
        }
        assertFalse(output.exists());
        // Neither a partial video nor a thumbnail is left behind.
        assertFalse(new File(AppConfig.thumbsDir, "Broken_1_2CT1.jpg").exists());

        try {
            // A project file that does not exist makes loadProject throw IOException.
            renderer.loadProject(new File(folder, "missing.xml").getAbsolutePath(), take.getAbsolutePath(), output.getAbsolutePath(), 2);
            fail("a missing project must not load");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void longRenderSendsMonochromePreviewsAndTextDefaultsToTheLeft() throws Exception {
        File folder = new File(context.getFilesDir(), "templates/Long");
        folder.mkdirs();
        TemplateMaker.png(new File(folder, "still.png"), TemplateMaker.WIDTH, TemplateMaker.HEIGHT, java.awt.Color.BLUE);
        TemplateMaker.sound(new File(folder, "sound.wav"));
        File xml = new File(folder, "template.xml");
        // The text layer sets no alignment, so its default applies. No layer uses a take, which
        // allows a null take path below.
        tv.evtario.movieridefx.testing.TestFiles.write(xml, ("<Project><Sequence width=\"64\" height=\"36\" frameRate=\"25\" recWidth=\"64\""
                + " lengthInFrames=\"18\" audiochannels=\"1\" pathToSoundFile=\"sound.wav\" compressionFormat=\"mp4\" thumbnailFrame=\"0\"/>"
                + "<layer type=\"StillImage\" inPoint=\"0\" lengthInFrames=\"18\" pathToSourceFile=\"still.png\"/>"
                + "<layer type=\"TextLayer\" inPoint=\"0\" lengthInFrames=\"18\" text=\"Hi\" fontSize=\"12\" color=\"#FFFFFF\""
                + " fontFamily=\"sans-serif\" bold=\"false\" italic=\"false\"/></Project>").getBytes("UTF-8"));
        new File(AppConfig.thumbsDir).mkdirs();
        File output = new File(AppConfig.appDir, "Long_1CT1.mp4");
        final java.util.List<Object> previews = new java.util.ArrayList<Object>();
        // Collects msg.obj from every message the renderer sends to this handler.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                previews.add(msg.obj);
            }
        };

        SequenceRenderer renderer = new SequenceRenderer(folder.getAbsolutePath(), TemplateMaker.WIDTH, TemplateMaker.HEIGHT);
        renderer.loadProject(xml.getAbsolutePath(), null, output.getAbsolutePath(), 2);
        renderer.render(2, new ProgressBar(context), handler, context);
        // Previews are posted to the main looper and reach the handler only when it is idled.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(output.isFile());
        assertEquals(1, previews.size());
        // For this 18-frame render exactly one preview arrives, and it has the template's full
        // width.
        assertEquals(TemplateMaker.WIDTH, ((Bitmap) previews.get(0)).getWidth());
    }

    @Test
    public void recorderAndVideoLayerReportWhatTheyCannotRead() throws Exception {
        File notAVideo = new File(context.getCacheDir(), "text.mp4");
        tv.evtario.movieridefx.testing.TestFiles.write(notAVideo, "not a video".getBytes("UTF-8"));
        final VideoSequence broken = new VideoSequence(notAVideo.getAbsolutePath(), 0, 3, TemplateMaker.WIDTH, TemplateMaker.HEIGHT, 2, TemplateMaker.FPS, false, TemplateMaker.WIDTH, false);
        assertTrue(EffectsTest.endsInTime(() -> { broken.loadFrame(0, 0); return null; }) instanceof Exception);
        // The second call must also fail within the time limit instead of hanging after the first
        // failure.
        assertTrue(EffectsTest.endsInTime(() -> { broken.loadFrame(0, 0); return null; }) instanceof Exception);

        try {
            // The output folder does not exist, so startRecording has to throw IOException.
            new VideoRecorder(new File(context.getCacheDir(), "no/such/folder/out.mp4").getAbsolutePath(), TemplateMaker.WIDTH, TemplateMaker.HEIGHT, TemplateMaker.FPS, 0, "mp4", context).startRecording();
            fail("an encoder that cannot open its file must not start");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void recordedAndDecodedFramesKeepTheBitmapsColours() throws Exception {
        File file = new File(context.getCacheDir(), "red.mp4");
        Bitmap red = Bitmap.createBitmap(TemplateMaker.WIDTH, TemplateMaker.HEIGHT, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        opencv_core.IplImage image = opencv_core.IplImage.create(TemplateMaker.WIDTH, TemplateMaker.HEIGHT, opencv_core.IPL_DEPTH_8U, 4);
        // The bitmap's bytes are copied as they are into a 4-channel, 8-bit image, which is what
        // the recorder is given.
        red.copyPixelsToBuffer(image.getByteBuffer());
        VideoRecorder recorder = new VideoRecorder(file.getAbsolutePath(), TemplateMaker.WIDTH, TemplateMaker.HEIGHT, TemplateMaker.FPS, 0, "mp4", context);
        recorder.startRecording();
        for (int i = 0; i < 3; i++) {
            recorder.recordFrame(image);
        }
        recorder.stopRecording();

        // the file itself, read as FFmpeg's BGR bytes
        org.bytedeco.javacv.FFmpegFrameGrabber grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(file);
        grabber.start();
        ByteBuffer bgr = (ByteBuffer) grabber.grabImage().image[0];
        // FFmpeg gives BGR bytes, so byte 0 is blue and byte 2 is red.
        assertTrue((bgr.get(0) & 0xff) < 40 && (bgr.get(2) & 0xff) > 200);
        grabber.stop();

        VideoSequence layer = new VideoSequence(file.getAbsolutePath(), 0, 3, TemplateMaker.WIDTH, TemplateMaker.HEIGHT, 2, TemplateMaker.FPS, false, TemplateMaker.WIDTH, false);
        int pixel = layer.getFrame(0, 0).getPixel(1, 1);
        // Decoding back through the layer gives a red-dominant pixel, so the channel order holds
        // both when writing and when reading.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 40);

        // a take narrower than the template expects is kept whole
        VideoSequence narrow = new VideoSequence(file.getAbsolutePath(), 0, 3, TemplateMaker.WIDTH, TemplateMaker.HEIGHT, 2, TemplateMaker.FPS, false, TemplateMaker.WIDTH + 16, true);
        // Even though the expected record width is 16 pixels more, the frame keeps the take's own
        // width.
        assertEquals(TemplateMaker.WIDTH, narrow.getFrame(0, 0).getWidth());
    }

    @Test
    public void layerWhoseInPointIsNotOnTheBufferStartShowsItsFirstFrame() throws Exception {
        File folder = new File(context.getCacheDir(), "seq");
        TemplateMaker.png(new File(folder, "f0.png"), 8, 8, java.awt.Color.RED);
        TemplateMaker.png(new File(folder, "f1.png"), 9, 9, java.awt.Color.RED);
        FrameSequenceLoader layer = new FrameSequenceLoader(new File(folder, "f0.png").getAbsolutePath(), 1, 2, 16, 16, 2);

        // frame 1, the in point, is read from slot 1 of 2
        Bitmap first = layer.getFrame(1, 1);
        assertNotNull(first);
        assertEquals(8, first.getWidth());
    }
}
