package com.c.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.googlecode.javacv.FFmpegFrameGrabber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        while (grabber.grab() != null) {
            frames++;
        }
        grabber.stop();
        assertEquals(TemplateMaker.FRAMES, frames);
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
        renderer.setCancelled(true);
        renderer.render(2, new ProgressBar(context), new Handler(Looper.getMainLooper()), context);

        assertFalse(output.exists());
    }
}
