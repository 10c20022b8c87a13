/*
 * Shows the free, ad-supported product screen and launches the camera once the user has watched a
 * rewarded ad. On creation it picks an ad network from the stored choice in UsageTracker,
 * registers as that tracker's listener and syncs time. The product, remaining time and remaining
 * uses arrive later through onProductChanged, which stores them before the UI thread reads them in
 * updateButtons and showProduct. The posterShown flag decides whether the end of a video shows the
 * product or loops. The next button runs tryShowAd, a retry after ten seconds, then openCamera
 * from the ad callback.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.concurrent.TimeUnit;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.model.TemplateType;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.SoundPlayer;
import tv.evtario.movieridefx.setup.ToastHelper;
import tv.evtario.movieridefx.setup.UsageTracker;

/**
 * Each implemented listener is wired up: video completion and clicks in onCreate, tracker changes
 * in setupPurchase, and AdColony ads through withListener.
 */
public class FreeMovieActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener, AdColonyAdListener, UsageTracker.ProductListener {
	
	//<editor-fold desc="vars">
	private ImageView cameraView, stopwatchView;
	private ImageButton nextButton, clipsButton, galleryButton;
	private RelativeLayout progressLayout;
	private ImageView posterView;
	/**
	 * Stays false while a new product's preview plays, so the first completion calls showProduct;
	 * showProduct sets it true so later completions loop the clip.
	 */
	private boolean posterShown = false;
	private VideoView videoView;
	private TextView directorNotesTitle;
	private TextView directorNotesText;
	private TextView usesText;
	private TextView expirationText;
	private ScrollView directorNotesScroll;

	/**
	 * Playback position captured in onPause and restored in onResume when the video is not already
	 * playing.
	 */
	private int savedPosition;
	/**
	 * Stays true unless onCreate finds the stored network equals "Vungle" (any case) on API 10 or
	 * later, in which case AdColony is used instead; with no stored network it stays true.
	 */
	private boolean useVungle = true;
	private UsageTracker purchaseManager;
	private boolean isNewProduct = false;
	private Product product;
	/**
	 * Remaining time from the tracker in milliseconds, truncated to long when handed to the
	 * countdown timer.
	 */
	private double finishTime;
	private int purchaseCount;
	private boolean noPurchase = false;

	/**
	 * Single shared publisher instance, told about pause and resume along with this activity.
	 */
	final VunglePub vunglePub = VunglePub.getInstance();
	//</editor-fold>

	//<editor-fold desc="Overrides">
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while preview videos loop on this screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.free_movie);
		// An analytics failure is swallowed so the screen still opens.
		try {
			Analytics.getInstance().trackScreen("Free Movie");
		} catch (Exception e) {

		}

		purchaseManager = new UsageTracker(this);

		if (purchaseManager.getAdNetwork() != null) {
			if (purchaseManager.getAdNetwork().toString().equalsIgnoreCase("Vungle")) {
				if (Build.VERSION.SDK_INT >= 10) {
					useVungle = false;
				}
			}
		} else
			noPurchase = true;

		// Must follow the network check above, because initAds reads useVungle; the views are not
		// bound yet, so product data only reaches them later through onProductChanged.
		setupPurchase();
		initAds();

		progressLayout = (RelativeLayout) findViewById(R.id.freeProgress);

		ImageView bgView = (ImageView) findViewById(R.id.freebg);
		posterView = (ImageView) findViewById(R.id.freePoster);
		stopwatchView = (ImageView) findViewById(R.id.freeStopwatch);
		cameraView = (ImageView) findViewById(R.id.freeCamera);
		nextButton = (ImageButton) findViewById(R.id.freecamerabtn);
		clipsButton = (ImageButton) findViewById(R.id.freeclipsbtn);
		galleryButton = (ImageButton) findViewById(R.id.fregallerybtn);
		videoView = (VideoView) findViewById(R.id.freevideo);

		directorNotesScroll = (ScrollView) findViewById(R.id.freesvDirectorsNotes);
		directorNotesText = (TextView) findViewById(R.id.freetxtDirectorNotes);
		directorNotesTitle = (TextView) findViewById(R.id.freetxtDirectorNotesTitle);
		usesText = (TextView) findViewById(R.id.freetxtUses);
		expirationText = (TextView) findViewById(R.id.freetxtExpiration);

		// Scaling configuration
		ScreenScaler scaler = new ScreenScaler(this);
		float scale = scaler.getScale();

		if (scaler.isWidescreen()) {
			scaler.setImageResource(bgView, R.drawable.instruction_screen);
			scaler.layoutView(videoView, 556, 118, 640, 360);
			scaler.layoutView(posterView, 556, 310, 112, 210);
			scaler.layoutView(directorNotesScroll, 85, 110, 445, 440);
		} else {
			scaler.setImageResource(bgView, R.drawable.instruction_screen43);
			scaler.layoutView(videoView, 565, 214, 530, 298);
			scaler.layoutView(posterView, 565, 344, 112, 210);
			scaler.layoutView(directorNotesScroll, 210, 210, 330, 390);
		}

		scaler.setImageResource(stopwatchView, R.drawable.stopwatch);
		// Square icons scaled from a 60-unit base, e.g. a scale of 1.5 gives 90 by 90 pixels.
		stopwatchView.getLayoutParams().width = stopwatchView.getLayoutParams().height = (int) (60 * scale);

		scaler.setImageResource(cameraView, R.drawable.camera);
		cameraView.getLayoutParams().width = cameraView.getLayoutParams().height = (int) (60 * scale);

		scaler.setScaledTextSize(expirationText, 30);
		scaler.setScaledTextSize(usesText, 30);
		scaler.setPresetButtonImage(clipsButton, R.drawable.mclips_small_norm, R.drawable.mclips_small_pres, 1);
		scaler.setPresetButtonImage(galleryButton, R.drawable.mgallery_small_norm, R.drawable.mgallery_small_pres, 2);
		scaler.setPresetButtonImage(nextButton, R.drawable.next_arrow_norm, R.drawable.next_arrow_pres, 3);

		//Listener for when video clip finishes playing
		videoView.setOnCompletionListener(this);

		//Listener for when GUI button is clicked
		clipsButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		// The progress overlay covers the screen until updateButtons hides it after the first
		// product arrives.
		progressLayout.setVisibility(View.VISIBLE);//starts as visible until updated

	}

	@Override
	public void onProductChanged(Product product, boolean isNewProduct) {

		// Values are stored before posting, so updateButtons and showProduct on the UI thread see
		// the product, time and use count from this call.
		this.isNewProduct = isNewProduct;
		this.product = product;
		finishTime = purchaseManager.getRemainingTime();
		purchaseCount = purchaseManager.getRemainingUses();

		// Views may only be touched on the UI thread, so the update is posted instead of run
		// directly in the callback.
		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					updateButtons();
				}
			});
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After showProduct has run, completions restart the clip from zero; before that, the
		// preview's first completion reveals the product details.
		if (posterShown) {
			//Loop the video from the start
			videoView.seekTo(0);
			videoView.start();
		} else {
			showProduct(product);
		}
	}

	@Override
	public void onClick(View v) {
		SoundPlayer.playClick();
		// Each button is disabled at once to block repeated taps; the clips and gallery buttons
		// leave the activity, while next is re-enabled by the ad and camera failure paths.
		if (v == nextButton) {
			nextButton.setEnabled(false);
			tryShowAd(false);
		} else if (v == clipsButton) {
			clipsButton.setEnabled(false);
			openStore();
		} else if (v == galleryButton) {
			galleryButton.setEnabled(false);
			openGallery();
		}
	}

	@Override
	protected void onResume() {

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Playback resumes only when the screen is on, so returning while the display is off does
		// not start the video.
		if (pm.isScreenOn()) {
			videoView.resume();

			// Seeks back to the position saved in onPause when resume alone did not restart
			// playback.
			if (!videoView.isPlaying()) {
				videoView.seekTo(savedPosition);
				videoView.start();
			}
		}

		super.onResume();
		AdColony.resume(this);
		vunglePub.onResume();

	}

	@Override
	protected void onPause() {
		// Position is read before pausing so onResume can continue from the same point.
		savedPosition = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
		AdColony.pause();
		vunglePub.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back always goes to the store and finishes this screen instead of returning to the
		// previous one.
		openStore();
	}

	//</editor-fold>

	//<editor-fold desc="Purchase Methods">

	private void setupPurchase() {

		purchaseManager.addListener(this);

		// Also called from the countdown's onFinish, so the tracker is queried again with the
		// progress overlay showing once the time runs out.
		purchaseManager.syncTime();
	}

	/*
	Format a time in milliseconds as hh:mm:ss
	 */
	private String formatTime(long timeInMilliseconds) {
		// Each field is the remainder after the larger units, e.g. 3,725,000 ms gives 1 hour, 62 -
		// 60 = 2 minutes and 3725 - 3720 = 5 seconds, printed as "01:02:05".
		return String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(timeInMilliseconds),
				TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliseconds)),
				TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds))
		);
	}

	/*
	Show remaining time
	 */
	private void showRemainingTime(long milliseconds) {

		//Show remaining time
		usesText.setText(formatTime(milliseconds));
	}

	/*
	Start countdown timer for remaining time of purchase
	 */
	private void startCountdown(long finishTime) {

		// Ticks once a second with the milliseconds still left, which showRemainingTime formats
		// into the uses label.
		new CountDownTimer(finishTime, 1000) {
			public void onTick(long millisUntilDone) {
				showRemainingTime(millisUntilDone);
			}

			public void onFinish() {

				// When time runs out, the overlay returns and setupPurchase registers with the
				// tracker and syncs again.
				progressLayout.setVisibility(View.VISIBLE);
				setupPurchase();
			}
		}.start();
	}

	private void updateButtons() {

		// A new product first plays its preview with next disabled, and onCompletion then calls
		// showProduct; a known product is shown at once with next enabled.
		if (isNewProduct) {
			posterShown = false;
			disableNextButton();
			playProductVideo();
		} else {
			showProduct(product);
			enableNextButton();
		}

		progressLayout.setVisibility(View.GONE);
	}

	private void enableNextButton() {
		nextButton.setEnabled(true);
	}

	private void disableNextButton() {
		nextButton.setEnabled(false);
	}

	private void playProductVideo() {
		// Reads the preview from AppConfig.cachedProduct rather than the product field; openCamera
		// is the only place shown that assigns it.
		videoView.setVideoURI(Uri.parse(AppConfig.cachedProduct.getPreviewClip()));
		videoView.start();
	}

	/*
	Show director notes, poster and video of a product
	 */
	private void showProduct(Product product) {
		String notes = "";
		// Movie templates and overlay templates get different notes; any other type leaves the
		// notes empty.
		TemplateType currentTemplate = product.getType();

		//Set template info and photos based on template type
		switch (currentTemplate) {
			case template_face_insert:
			case template_body_insert:
				notes = getString(R.string.text_director_notes_movie);
				break;
			case template_overlay_fx:
				notes = getString(R.string.text_director_notes_effects);
				break;
		}

		//Poster bitmap
		Bitmap posterBitmap = ToastHelper.loadBitmap(this, this.product.getStorePoster());
		posterView.setImageBitmap(posterBitmap);

		//Start countdown
		startCountdown((long) finishTime);

		//Remaining uses
		expirationText.setText("x" + Integer.toString(purchaseCount));

		//Show headings
		directorNotesTitle.setVisibility(View.VISIBLE);

		//Display director notes
		SpannableString htmlNotes = new SpannableString(notes);
		directorNotesText.setText(htmlNotes);

		//Show items on display
		cameraView.setVisibility(View.VISIBLE);
		stopwatchView.setVisibility(View.VISIBLE);

		//Play product video
		String url = product.getPreviewClip();

		// A bad preview address is reported as a toast with the exception message appended instead
		// of stopping the screen.
		try {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
		} catch (Exception e) {
			ToastHelper.showToast(this, this.getString(R.string.generic_error) + e.getMessage());
		}

		//Enable GUI buttons
		posterShown = true;
		enableNextButton();

	}
	//</editor-fold>

	//<editor-fold desc="Ad Methods">

	/*
	Initialize Ad Networks
	 */
	private void initAds() {
		// Only one network is initialised, matching the one tryShowAd later uses.
		if (useVungle)
			initVungle();
		else
			configureAdColony();
	}

	/*
	Initialize AdColony
	 */
	private void configureAdColony() {
		AdColony.configure(this, "version:1.6.0,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
	}

	///Show AdColony's ad
	private void showAdColonyAd(boolean isSecondAttempt) {

		AdColonyVideoAd ad = new AdColonyVideoAd().withListener(this);

		// If the ad is not ready on the first try, the wait-and-retry path runs once; on the retry
		// the user sees a toast and next is re-enabled.
		if (ad.isReady()) {
			ad.show();
		} else {
			if (isSecondAttempt) {
				ToastHelper.showToast(this, getString(R.string.free_ad_not_available));
				enableNextButton();
			} else {
				showAdWaitAndRetry();
			}
		}
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		//not needed
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// Records AdColony as the network used, then moves on to the camera.
		purchaseManager.setAdNetwork(purchaseManager.getAdNetwork().AdColony);
		openCamera();
	}

	/*
		Initialize Vungle
	 */
	private void initVungle() {
		vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
	}

	private void showVungleAd(boolean isSecondAttempt) {
		final AdConfig overrideConfig = new AdConfig();
		// Requests a rewarded ad; the listener is set before the playable check so callbacks from
		// this play reach it.
		overrideConfig.setIncentivized(true);
		vunglePub.setEventListeners(vungleListener);//set Listener first it seems

		if (vunglePub.isAdPlayable()) {
			vunglePub.playAd(overrideConfig);
		} else {
			if (isSecondAttempt) {
				ToastHelper.showToast(this, getString(R.string.free_ad_not_available));
				enableNextButton();
			} else {
				showAdWaitAndRetry();
			}
		}
	}

	private void showAdWaitAndRetry() {
		//wait ten seconds and try again
		progressLayout.setVisibility(View.VISIBLE);

		// The tick interval equals the total of 10 s, so only onFinish matters, and it retries
		// with isSecondAttempt true.
		new CountDownTimer(10000, 10000) {
			public void onTick(long millisUntilDone) {
			}

			public void onFinish() {
				hideProgress();
				tryShowAd(true);
			}
		}.start();
	}

	private void hideProgress() {
		progressLayout.setVisibility(View.GONE);
	}

	private final EventListener vungleListener = new EventListener() {
		@Override
		public void onAdStart() {
		}

		@Override
		public void onAdEnd(boolean wasSuccessfulView) {
			// Re-enables next whenever the ad closes; the camera opens only from onVideoView when
			// the view was completed.
			enableNextButton();
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {

		}

		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
			if (isCompletedView) {
				// Records Vungle as the network used, then moves on to the camera.
				purchaseManager.setAdNetwork(purchaseManager.getAdNetwork().Vungle);
				openCamera();
			}
		}

		@Override
		public void onAdUnavailable(String placementReferenceId) {

		}
	};

	/*
	=====================Other Methods=====================
	 */
	private void tryShowAd(boolean isSecondAttempt) {
		// Remaining uses are checked before any ad shows; at zero the user gets the expired
		// message and next is re-enabled.
		if (purchaseManager.getRemainingUses() > 0) {
			if (useVungle) {
				showVungleAd(isSecondAttempt);
			} else {
				showAdColonyAd(isSecondAttempt);
			}

		} else {
			ToastHelper.showToast(this, getString(R.string.free_expired_msg));
			enableNextButton();
		}
	}

	private void openCamera() {
		videoView.pause(); // Pause the video clip during camera load

		// Here we check if the android version is correct to play the clip selected

		boolean canStartCamera = true;
		// Template playback needs API 9, or API 11 when the product name contains "Space Wars";
		// below that a toast is shown and next is re-enabled.
		int minSDK = 9;
		if (product.getName().contains("Space Wars")) {
			minSDK = 11;
		}

		if (Build.VERSION.SDK_INT < minSDK) {
			canStartCamera = false;
		}

		if (!canStartCamera) {
			ToastHelper.showToast(FreeMovieActivity.this, getString(R.string.template_SDK_too_low));
			enableNextButton();
		} else if (purchaseManager.getRemainingUses() > 0) {


			// The product is stored globally for the camera screen, and the template ID is the
			// path plus "/template.xml", e.g. "abc" becomes "abc/template.xml".
			AppConfig.cachedProduct = product;

			String templatePath = AppConfig.cachedProduct.getTemplate();
			String templateId = templatePath + "/template.xml";
			Intent myIntent = new Intent(FreeMovieActivity.this, CameraActivity.class);
			myIntent.putExtra("TemplateID", templateId);
			myIntent.putExtra("TemplatePath", templatePath);
			myIntent.putExtra("FreeWithAds", true);
			// CLEAR_TOP together with finish keeps this screen off the back stack once the camera
			// opens.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			finish();
			System.gc();

		}
	}

	/**
	 * Starts the Upgrade screen. Only one Activity
	 * should be active ever. Finish the current one
	 * if you are moving to another.
	 */
	private void openStore() {
		Intent intent = new Intent();
		intent.setClass(FreeMovieActivity.this, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		System.gc();

	}

	/**
	 * Starts the GalleryActivity. Only one Activity
	 * should be active ever. Finish the current one
	 * if you are moving to another.
	 */
	private void openGallery() {
		Intent intent = new Intent();
		intent.setClass(FreeMovieActivity.this, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		System.gc();

	}
	//</editor-fold>

}
