/*
 * Loops the preview clip of the product in AppConfig.cachedProduct beside notes chosen by its
 * template type. Its buttons lead to the camera, the store or the gallery. cachedProduct must be
 * set before this activity starts: onCreate reads its type, preview clip and name, and openCamera
 * reads its template path. onPause saves the playback position, and onResume seeks back to it.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.model.TemplateType;
import tv.evtario.movieridefx.setup.AdLoader;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.SoundPlayer;
import tv.evtario.movieridefx.setup.ToastHelper;

public class InstructionActivity extends Activity implements OnCompletionListener, OnClickListener {

	private ImageButton cameraButton;
	private ImageButton clipsButton;
	private ImageButton galleryButton;
	private VideoView videoView;

	private TextView notesView;
	private ScrollView notesScroll;
	
	private int resumePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.instruction);

		try
		{
			Analytics.getInstance().trackScreen("Preview");
		}
		catch (Exception e)
		{
		    // Do nothing.
		}

		final ImageView bgView = (ImageView) findViewById(R.id.bg);
		this.cameraButton = (ImageButton) findViewById(R.id.camera);
		this.clipsButton = (ImageButton) findViewById(R.id.clips);
		this.galleryButton = (ImageButton) findViewById(R.id.gallery);

		this.setupAds();

		this.videoView = (VideoView) findViewById(R.id.video);
		this.notesScroll = (ScrollView) findViewById(R.id.svDirectorsNotes);
		this.notesView = (TextView) findViewById(R.id.txtDirectorNotes);

		final ScreenScaler helper = new ScreenScaler(this);
		// Widescreen and 4:3 screens each get their own background and their own positions for the
		// video and the notes.
		if (helper.isWidescreen()) {
			helper.setImageResource(bgView, R.drawable.instruction_screen);
			helper.layoutView(videoView, 556, 118, 640, 360);
			helper.layoutView(notesScroll, 85, 110, 445, 440);
		}
		else {
			helper.setImageResource(bgView, R.drawable.instruction_screen43);
			helper.layoutView(videoView, 565, 214, 530, 298);
			helper.layoutView(notesScroll, 210, 210, 330, 390);
		}

		helper.setPresetButtonImage(clipsButton, R.drawable.mclips_small_norm, R.drawable.mclips_small_pres, 1);
		helper.setPresetButtonImage(galleryButton, R.drawable.mgallery_small_norm, R.drawable.mgallery_small_pres, 2);
		helper.setPresetButtonImage(cameraButton, R.drawable.next_arrow_norm, R.drawable.next_arrow_pres, 3);

		videoView.setOnCompletionListener(this);

		clipsButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);

		String notes = "";
		TemplateType type = AppConfig.cachedProduct.getType();
		// Overlay templates get the effects notes, face and body inserts get the movie notes, and
		// any other type leaves the notes empty.
		switch (type)
		{
			case template_overlay_fx:
			{
				notes = getString(R.string.text_director_notes_effects);
				break;
			}
			case template_face_insert:
			case template_body_insert:
			{
				notes = getString(R.string.text_director_notes_movie);
				break;
			}
			default:
				break;
		}

		this.notesView.setText(new SpannableString(notes));

		final String fileName = AppConfig.cachedProduct.getPreviewClip();

		try {
			// The preview clip string is parsed as a URI; a failure is shown in a toast instead of
			// ending the screen.
			videoView.setVideoURI(Uri.parse(fileName));
			videoView.start();
		} catch (Exception e) {
			ToastHelper.show(this, getString(R.string.generic_error) + e.getMessage());
		}
		//check the android version specific templates
		int minSDK = Build.VERSION_CODES.GINGERBREAD;
		if (AppConfig.cachedProduct.getName().contains("Space Wars"))
			minSDK = Build.VERSION_CODES.HONEYCOMB;

		if(Build.VERSION.SDK_INT< minSDK)
			ToastHelper.show(this, getString(R.string.template_SDK_too_low));

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinding and restarting on completion makes the preview loop.
		videoView.seekTo(0);
		videoView.start();
	}

	private void setupAds()
	{
		AdLoader.loadAd(this, this.findViewById(R.id.adViewInst));
	}

	@Override
	public void onClick(View v) {
		SoundPlayer.playClick();
		
		if (v == cameraButton) {
			// Each button disables itself before navigating, so a second tap cannot start the next
			// screen twice.
			cameraButton.setEnabled(false);
			openCamera();
		} else if (v == clipsButton) {
			clipsButton.setEnabled(false);
			openStore();
		} else if (v == galleryButton) {
			galleryButton.setEnabled(false);
			openGallery();
		}
	}

	private void openCamera() {
		videoView.pause();
		String templatePath = AppConfig.cachedProduct.getTemplate();
		// TemplateID is the template path plus "/template.xml", so the path t/a gives
		// t/a/template.xml.
		String templateId = templatePath + "/template.xml";
		Intent myIntent = new Intent(InstructionActivity.this, CameraActivity.class);
		myIntent.putExtra("TemplateID", templateId);
		myIntent.putExtra("TemplatePath", templatePath);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		this.finish();
		System.gc();
	}

	private void openStore() {
		Intent intent = new Intent();
		intent.setClass(this, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
		System.gc();
	}

	private void openGallery() {
		Intent intent = new Intent();
		intent.setClass(this, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
		System.gc();
	}

	@Override
	protected void onResume() {
		final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		// Playback resumes only while the screen is on. If the video is not already playing, it
		// seeks back to the position saved in onPause.
		if (pm.isScreenOn()) {
	        videoView.resume();
	        
	        if (!videoView.isPlaying()) {
	        	videoView.seekTo(resumePosition);
	        	videoView.start();
	        }
		}
		
		super.onResume();		
	}

	@Override
	protected void onPause() {
		// The position is read before pausing, so onResume can continue from the same point.
		resumePosition = videoView.getCurrentPosition();

		videoView.pause();
		super.onPause();
	}

    @Override
	public void onBackPressed() {
    	openStore();
    }
}
