/*
 * Robolectric tests of a take from camera to gallery, using a template that TemplateMaker writes
 * before each test. The camera loads the template, records a full take and hands it to processing;
 * a failed stop still releases the recorder, and a flip ends the warm-up. Processing renders the
 * take, opens the player and writes a thumbnail, or stops with the template error when loading
 * fails. The gallery lists takes newest first, and the player deletes a take and its thumbnail.
 */
package tv.evtario.movieridefx.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavo.pack.gallery.widget.GalleryFlowCover;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.UserSettings;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.testing.TemplateMaker;
import tv.evtario.movieridefx.testing.TestFiles;

@RunWith(RobolectricTestRunner.class)
public class TakeToGalleryTest {

    /**
     * The Robolectric application, whose files, cache and package services the screens use.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The generated template's folder, passed to the screens as TemplatePath.
     */
    private File folder;
    /**
     * The template descriptor TemplateMaker writes, passed as TemplateID; its "Moon_Race_" prefix
     * names the rendered takes.
     */
    private File xml;

    @Before
    public void template() throws Exception {
        // the catalogue is installed first, as on a device where the app has run
        new ProductStore(context).getActiveProducts();
        folder = new File(context.getFilesDir(), "templates/Race");
        xml = TemplateMaker.make(folder, "Moon_Race_");
        new File(AppConfig.thumbsDir).mkdirs();
    }

    /**
     * Both the camera and processing screens read the descriptor path and the folder from these
     * two extras.
     */
    private Intent templateIntent(Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("TemplateID", xml.getAbsolutePath());
        intent.putExtra("TemplatePath", folder.getAbsolutePath());
        return intent;
    }

    @Test
    public void cameraLoadsTheTemplateRecordsAFullTakeAndSendsItToProcessing() throws Exception {
        Intent freeTake = templateIntent(CameraActivity.class);
        freeTake.putExtra("FreeWithAds", true);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, freeTake).setup().get();
        // The template's length shown on the camera's timer.
        assertEquals("1:01", ((TextView) camera.findViewById(R.id.textView1)).getText().toString());
        assertEquals(128, camera.startOverlay.getWidth());
        // the frame over the overlay and the preview is see-through in its middle only
        ImageView frame = (ImageView) camera.findViewById(R.id.imageViewCamBackground);
        Bitmap frameImage = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        // The centre pixel is fully transparent and the corner fully opaque.
        assertEquals(0, Color.alpha(frameImage.getPixel(frameImage.getWidth() / 2, frameImage.getHeight() / 2)));
        assertEquals(255, Color.alpha(frameImage.getPixel(frameImage.getWidth() - 1, frameImage.getHeight() - 1)));

        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surface_camera);
        // Called directly so the camera starts its preview, as it would when its surface appears.
        camera.surfaceCreated(surface.getHolder());
        // imageButton1 toggles recording: the first click starts a take and a second click stops
        // it.
        camera.findViewById(R.id.imageButton1).performClick();
        assertTrue(camera.recording);

        // the take runs its full length, (6 + 20) frames at 25 fps
        Thread.sleep(1100);
        // Simulates the recorder reaching its maximum duration, which ends the take; the looper
        // then runs the posted dialog.
        camera.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.recording);

        AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.hapy_take), shadowOf(finish).getMessage());
        // The positive answer sends the take to processing with the template, the temporary output
        // path and the recorded size.
        finish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent processing = shadowOf(camera).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), processing.getComponent().getClassName());
        assertEquals(xml.getAbsolutePath(), processing.getStringExtra("TemplateID"));
        assertEquals(AppConfig.getTempVideoPath(context), processing.getStringExtra("pathToOutput"));
        assertTrue(processing.getIntExtra("recWidth", 0) > 0);
        // a free-with-ads take uses one of the free product's takes
        assertTrue(processing.getBooleanExtra("FreeWithAds", false));
        // A free-with-ads take counts one use of the free product.
        assertEquals(1, new UserSettings(context).getFreeProdUsages());
    }

    /** A recorder whose stop fails, as MediaRecorder's does when a take is stopped at once. */
    static class FailingStopRecorder extends MediaRecorder {
        /**
         * Set by release(), so the test can see the recorder was freed after stop() threw.
         */
        boolean released;

        @Override
        public void stop() {
            // Always throws, to drive the camera's failure path on stop.
            throw new IllegalStateException("stop failed");
        }

        @Override
        public void release() {
            released = true;
            // super.release() still runs, so the real recorder is freed as well.
            super.release();
        }
    }

    @Test
    public void aFailedStopStillFreesTheRecorderAndAFlipEndsTheWarmUpFirst() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, templateIntent(CameraActivity.class)).setup().get();
        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surface_camera);
        camera.surfaceCreated(surface.getHolder());
        camera.findViewById(R.id.imageButton1).performClick();
        assertTrue(camera.recording);
        FailingStopRecorder failing = new FailingStopRecorder();
        // The recorder is private and is swapped by reflection after recording has started, so the
        // stop click below reaches the failing stop().
        java.lang.reflect.Field recorder = CameraActivity.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        recorder.set(camera, failing);
        camera.findViewById(R.id.imageButton1).performClick();
        // Even though stop() threw, recording ends and the recorder is released.
        assertFalse(camera.recording);
        assertTrue(failing.released);

        // with the alternative method a flip during the warm-up recording keeps the user's ringer
        new UserSettings(context).setAltCamMethod(true);
        android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
        CameraActivity warmUp = Robolectric.buildActivity(CameraActivity.class, templateIntent(CameraActivity.class)).setup().get();
        warmUp.surfaceCreated(((SurfaceView) warmUp.findViewById(R.id.surface_camera)).getHolder());
        // During the warm-up the preview is a fake one and the ringer is set to silent.
        assertTrue(warmUp.fakePreview);
        assertEquals(android.media.AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        warmUp.findViewById(R.id.imageButtonFlip).performClick();
        // The flip is handled once the warm-up recording ends; afterwards the real preview is back
        // and the user's normal ringer is restored.
        warmUp.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(warmUp.fakePreview);
        assertEquals(android.media.AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void aTemplateThatCannotBeParsedShowsTheTemplateError() throws Exception {
        // Overwriting the descriptor with non-XML makes parsing fail when the camera loads it.
        TestFiles.write(xml, "not xml".getBytes());
        Robolectric.buildActivity(CameraActivity.class, templateIntent(CameraActivity.class)).setup();
        // Only the start is compared, since the toast text may continue after the
        // templatefile_failure string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.templatefile_failure)));
    }

    @Test
    public void processingATemplateThatCannotBeLoadedStopsWithTheTemplateError() throws Exception {
        // Removing the first frame makes the template load fail inside processing.
        new File(folder, "seq/frame0.png").delete();
        File appDir = new File(AppConfig.appDir);
        // Counted before processing, so the check below shows no output file was left in appDir.
        int files = appDir.list().length;
        Intent start = templateIntent(ProcessingActivity.class);
        start.putExtra("pathToOutput", new File(context.getCacheDir(), "none.mp4").getAbsolutePath());
        final ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, start).setup().get();
        // Processing works on its own thread; this polls until the screen finishes.
        TestFiles.waitFor(processing::isFinishing);
        // what the render thread would do after a failed load has time to show
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem loading Template"));
        assertEquals(files, appDir.list().length);
    }

    @Test
    public void processingRendersThePlayerDeletesAndTheGalleryLists() throws Exception {
        File take = new File(context.getCacheDir(), "take.mp4");
        // A green take of the template's frame count and size, written where pathToOutput points,
        // so processing reads it as the recorded take.
        TemplateMaker.video(take, TemplateMaker.FRAMES, 0xff00ff00);
        Intent start = templateIntent(ProcessingActivity.class);
        start.putExtra("recWidth", TemplateMaker.WIDTH);
        start.putExtra("recHeight", TemplateMaker.HEIGHT);
        start.putExtra("pathToOutput", take.getAbsolutePath());
        final ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, start).setup().get();
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it in an
        // array the test can read; a local variable cannot be assigned inside a lambda.
        TestFiles.waitFor(() -> (next[0] = shadowOf(processing).getNextStartedActivity()) != null);

        assertEquals(VideoPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        String video = next[0].getStringExtra("pathToPlayFile");
        // Rendered takes are named from the template's prefix and end with a take number, here
        // CT1.
        assertTrue(video, video.startsWith(AppConfig.appDir + "Moon_Race_") && video.endsWith("CT1.mp4"));
        assertTrue(new File(video).isFile());
        // The thumbnail has the same name with .jpg, in thumbsDir instead of appDir.
        File thumb = new File(video.replace(".mp4", ".jpg").replace(AppConfig.appDir, AppConfig.thumbsDir));
        assertTrue(thumb.isFile());

        // an older take, and a thumbnail whose video is gone
        File older = new File(AppConfig.appDir, "Moon_Race_2026010_101CT7.mp4");
        TestFiles.write(older, new byte[] { 1 });
        File olderThumb = new File(AppConfig.thumbsDir, "Moon_Race_2026010_101CT7.jpg");
        TemplateMaker.png(olderThumb, 32, 18, java.awt.Color.GRAY);
        // A minute older than the new take's thumbnail, so it is listed after it.
        olderThumb.setLastModified(thumb.lastModified() - 60000);
        // This thumbnail has no video, and the gallery does not list it.
        TemplateMaker.png(new File(AppConfig.thumbsDir, "Gone_2026010_101CT2.jpg"), 32, 18, java.awt.Color.GRAY);

        // a take whose name the gallery cannot read ends the list without breaking it
        File odd = new File(AppConfig.thumbsDir, "Odd.jpg");
        TemplateMaker.png(odd, 32, 18, java.awt.Color.GRAY);
        // Older still, so it comes last in the list.
        odd.setLastModified(olderThumb.lastModified() - 60000);
        TestFiles.write(new File(AppConfig.appDir, "Odd.mp4"), new byte[] { 1 });

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GalleryFlowCover cover = (GalleryFlowCover) gallery.findViewById(R.id.coverflow);
        // Only the new take and take 7 are listed; the thumbnail without a video and Odd are left
        // out.
        assertEquals(2, cover.getAdapter().getCount());
        View newest = (View) cover.getAdapter().getItem(0);
        // The title shows the template name with spaces and the take number from the file name.
        assertEquals("Moon Race,  Take 1", ((TextView) newest.findViewById(R.id.templateNameTv)).getText().toString());
        View oldest = (View) cover.getAdapter().getItem(1);
        assertEquals("Moon Race,  Take 7", ((TextView) oldest.findViewById(R.id.templateNameTv)).getText().toString());
        cover.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // main_button plays the selected take.
        gallery.findViewById(R.id.main_button).performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(video, play.getStringExtra("pathToPlayFile"));

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        View delete = player.findViewById(R.id.imageButtonDel);
        delete.performClick();
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.del_video_dialog), shadowOf(confirm).getMessage());
        // Confirming deletes the video and its thumbnail, returns to the gallery and shows a
        // toast.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(video).exists());
        assertFalse(thumb.exists());
        assertEquals(GalleryActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
