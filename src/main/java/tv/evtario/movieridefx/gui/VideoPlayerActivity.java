/*
 * Plays one local video full screen in landscape, with a control bar that slides out of view
 * during playback and comes back on a tap, a pause or the end of the clip. onCreate reads the file
 * path and a gallery flag from the launching intent, wires all six buttons to onClick, lays out
 * the controls through ScreenScaler and starts playback. onPrepared then sets the seek bar range
 * and starts the 100 ms progress loop. When the clip ends, either a sales panel for the next
 * episode or a banner ad appears, and the buttons lead to purchase, sharing, deletion, or back to
 * the gallery or store. Shared AppConfig statics carry the current product and gallery position
 * between screens, and the Facebook lifecycle helper receives the lifecycle calls so share results
 * can count toward an unlock.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdView;

import java.io.File;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.setup.AdLoader;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.ShareLauncher;
import tv.evtario.movieridefx.setup.SoundPlayer;
import tv.evtario.movieridefx.setup.ToastHelper;
import tv.evtario.movieridefx.setup.UnlockPreferences;
import tv.evtario.movieridefx.setup.ZipUtils;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, View.OnClickListener {
	private ImageButton playButton;
	private ImageButton rewindButton;
	private ImageButton shareButton;
	private ImageButton buyNowButton;
	private ImageButton deleteButton;
	private ImageButton homeButton;
	private WebView webView;
	private VideoView videoView;
	private SeekBar seekBar;
	/**
	 * Pixels the control bar is shifted down when hidden, set in layoutControls as 250 design
	 * units times the screen scale and rounded up, so a scale of 0.75 gives 188.
	 */
	private int slideDistance;
	private String videoPath;
	/**
	 * Playback position in milliseconds, captured in onPause and sought back to in onResume; it is
	 * 0 until the first pause.
	 */
	private int savedPosition;
	private String shareLabel;
	private RelativeLayout salesDialog;
	private RelativeLayout controlsLayout;
	private UiLifecycleHelper facebookHelper;
	private View unlockProgress;
	private AdView adView;
	/**
	 * Next episode of the cached product, or null when there is none; at the end of the clip it
	 * decides between the sales panel and the ad.
	 */
	private Product nextProduct;
	private boolean playbackStarted = false;
	/**
	 * Becomes false once layoutControls slides the bar away, and gates clicks and seeking, since
	 * an animated view keeps its touch area at its unmoved position.
	 */
	private boolean controlsVisible = true;
	/**
	 * True when the launching intent carried a gallery extra; decides whether back and delete
	 * return to the gallery or the store.
	 */
	private boolean fromGallery = false;
	private boolean adsEnabled = false;
	private String unlockMessage = "";

	/**
	 * Moves the seek bar to the current position and reposts itself every 100 ms only while the
	 * video plays, so the loop stops on pause or completion and every path that restarts playback
	 * must post it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null) {
				seekBar.setProgress(videoView.getCurrentPosition());
			}
			if (videoView.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 100);
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.videoplayer);
		adView = (AdView) findViewById(R.id.adViewVid);
		// The ad is requested once here and hidden at once, so it is ready to show when a clip
		// ends without a next episode.
		loadAd();
		hideAd();
		facebookHelper = new UiLifecycleHelper(this, null);
		facebookHelper.onCreate(savedInstanceState);
 		unlockProgress = findViewById(R.id.progressUnlockVid);
 		unlockProgress.setVisibility(View.GONE);
		try  {
			Analytics analytics = Analytics.getInstance();
			analytics.trackScreen("Player");
		} catch (Exception e) { }
		Bundle extras = getIntent().getExtras();
		// Only the presence of a gallery extra matters, not its value.
		fromGallery = extras.getString("gallery") != null;
		// A start from anywhere but the gallery resets the stored gallery position to the first
		// item.
		if (!fromGallery) {
			AppConfig.galleryPosition = 0;
		}
		videoPath = extras.getString("pathToPlayFile");
		videoView = (VideoView) findViewById(R.id.videoView1);
		videoView.setVideoPath(videoPath);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		// A press on the video pauses it and brings the controls back; returning true consumes
		// every touch.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					videoView.pause();
					showControls();
					showWebView();
				}
				return true;
			}
		});
		controlsLayout = (RelativeLayout) findViewById(R.id.controlsLayout);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags made while the bar is on screen seek; updates from
				// progressUpdater also arrive here, with fromUser false, and must not seek.
				if (fromUser && controlsVisible) {
					hideSalesDialog();
					videoView.seekTo(progress);
				}
			}
		});
		SoundPlayer.init(this);
		webView = (WebView) findViewById(R.id.webView1);
		// Two titles, matched by a substring of the file path, get a bundled HTML page shown over
		// the paused video; other videos load nothing into the web view.
		if (videoPath.contains("Khumba")) {
			webView.loadUrl("file:///android_asset/khumba.html");
		} else if (videoPath.contains("School Spirits")) {
			webView.loadUrl("file:///android_asset/schoolspirits.html");
			// Intercepts every link in the page: http and https links are logged under a store
			// label and opened by an external ACTION_VIEW intent, and returning true means the web
			// view itself never navigates.
			WebViewClient htmlPopupClient = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url!=null && (url.startsWith("http://") || 
							          url.startsWith("https://"))) {
				    	// Checks run in order, so a later match overwrites an earlier one; a URL
				    	// matching none is opened without an analytics event.
				    	String analyticsEventName = "";
				    	if (url.contains("itunes"))
				    		analyticsEventName = "iTunes";
				    	if (url.contains("google"))
				    		analyticsEventName = "Google Play";
				    	if (url.contains("amazon"))
				    		analyticsEventName = "Amazon";
				    	if (url.contains("vudu"))
				    		analyticsEventName = "Vudu";
				    	if (url.contains("schoolspiritsfilm"))
				    		analyticsEventName = "Website";
						if (!analyticsEventName.isEmpty()) {
							try  {
								Analytics analytics = Analytics.getInstance();
								analytics.trackEvent("School Spirits Campaign", "Link clicked", analyticsEventName, analyticsEventName);
							} catch (Exception e) { }
						}
				        	view.getContext().startActivity(
				            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				    }
				    return true;
				}
			};
			webView.setWebViewClient(htmlPopupClient);
		}
		homeButton = (ImageButton) findViewById(R.id.imageButtonHome);
		homeButton.setOnClickListener(this);
		deleteButton = (ImageButton) findViewById(R.id.imageButtonDel);
		deleteButton.setOnClickListener(this);
		rewindButton = (ImageButton) findViewById(R.id.imageButtonRew);
		rewindButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
		playButton.setOnClickListener(this);
		salesDialog = (RelativeLayout) findViewById(R.id.salesDialog);
		buyNowButton = (ImageButton) findViewById(R.id.imageButtonBuyNow);
		buyNowButton.setOnClickListener(this);
		shareButton = (ImageButton) findViewById(R.id.imageButtonShare);
		shareButton.setOnClickListener(this);
		// Must follow the lookups above, since it positions those buttons and the seek bar and
		// slides the controls away before playback starts.
		layoutControls();
		videoView.start();
		loadNextProduct();
	}

	private void loadAd() {
		AdLoader.loadAd(this, adView);
	}
	
	private void showAd() {
		adView.setEnabled(true);
		adView.setVisibility(View.VISIBLE);
	}
	
	private void hideAd() {
		adView.setEnabled(false);
		adView.setVisibility(View.GONE);
	}
	
	/**
	 * Converts a pixel width to a WebView initial-scale percentage against a 640-wide page: 1280
	 * gives 200 and 960 gives 150.
	 */
	private int scaleToPercent(float value) {
		double val = value / 640.0;
		return (int) (val * 100.0);
	}

	@Override
	public void onClick(View view) {
		// While the controls are slid away, any tap only brings them back, so a hidden button
		// cannot fire.
		if (controlsVisible) {
			SoundPlayer.playClick();
			if (view == shareButton) {
				shareVideo();
			} else if (view == rewindButton) {
				// Rewind restarts from 0, hides the ad and the controls, and reposts the progress
				// loop that stopped when playback ended or paused.
				hideAd();
				videoView.seekTo(0);
				videoView.start();
				hideControls();
				seekBar.postDelayed(progressUpdater, 100);
			} else if (view == playButton) {
				// Play toggles: pausing keeps the controls up and shows the web page, while
				// playing hides both and reposts the progress loop.
				if (videoView.isPlaying()) {
					videoView.pause();
					showWebView();
				} else {
					hideAd();
					videoView.start();
					hideWebView();
					hideControls();
					seekBar.postDelayed(progressUpdater, 100);
				}
			} else if (view == buyNowButton) {
				openPurchase();
			} else if (view == deleteButton) {
				confirmDelete();
			} else if (view == homeButton) {
				goToStore();
			}
		} else {
			showControls();
		}
	}

	/**
	 * nextProduct stays null when there is no cached product or it has no next-episode SKU.
	 */
	private void loadNextProduct() {
		if (AppConfig.cachedProduct != null) {
			String nextEpisodeSku = AppConfig.cachedProduct.getNextEpisodeSku();
			if (nextEpisodeSku != null) {
				ProductStore dao = new ProductStore(this);
				nextProduct = dao.getProductBySku(nextEpisodeSku);
			}
		}
	}

	private void openPurchase() {
		// The next product is handed on through the shared AppConfig.cachedProduct before the
		// purchase screen opens and this activity finishes.
		AppConfig.cachedProduct = nextProduct;
		Intent myIntent = new Intent(this, PurchaseActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		this.finish();
	}

	@SuppressWarnings("deprecation")
	private void layoutControls() {
		ScreenScaler helper = new ScreenScaler(this);
		slideDistance = (int) Math.ceil(250 * helper.getScale());
		ImageView vidControls = (ImageView) findViewById(R.id.imageViewVidPlayerControls);
		Bitmap buyNowButtonBmp = ToastHelper.loadBitmap(getApplicationContext(), R.drawable.buynow_btn);
		buyNowButton.setImageBitmap(buyNowButtonBmp);
		// Both branches place the same controls from fixed design coordinates scaled by the
		// helper; only the artwork and the coordinates differ.
		if (helper.isWidescreen()) {
			helper.setImageResource(vidControls, R.drawable.dash_fullscreen_player);
			helper.setImageResourceAt(rewindButton, R.drawable.player_back_button,
          			388, 622, 73, 74);
			helper.setImageResourceAt(playButton, R.drawable.player_play_button,
          			813, 622, 73, 74);
         	// Load thumb bitmap directly into seekBar
		    Bitmap bmpThumb = ScreenScaler.decodeScaledBitmap(R.drawable.player_position_button);
		    // The thumb is resized to 49 design units square, the same height as the bar itself.
		    Bitmap bmpThumbScaled = Bitmap.createScaledBitmap(bmpThumb,
		    		(int) (49 * helper.getScale()),
		    		(int) (49 * helper.getScale()),
		    		true);
		    seekBar.setThumb(new BitmapDrawable(getResources(), bmpThumbScaled));
		    seekBar.setThumbOffset(0);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (374 * helper.getScale()), //width
                    (int) (49 * helper.getScale())); //height
			params.setMargins(0,0,0,0);
			// Centres the 49-unit bar in the 74-unit button row, then divides the top back by the
			// scale: at 1.5, (111 - 73) / 2 = 19, top = 933 + 19 = 952, passed as 634.
			int totalHeight = (int) (74 * helper.getScale());
			int seekHeight = (int) (49 * helper.getScale());
			int diffHeight = (totalHeight - seekHeight) / 2;
			int top = (int) (622 *  helper.getScale() + diffHeight);
			seekBar.setLayoutParams(params);
		    helper.setViewPosition(seekBar, 446, (int) (top / helper.getScale()));
		} else {
			helper.setImageResource(vidControls, R.drawable.dash_full_screen_player43);
			helper.setImageResourceAt(rewindButton, R.drawable.player_back_button,
          			436, 699, 73, 74);
			helper.setImageResourceAt(playButton, R.drawable.player_play_button,
          			854, 699, 73, 74);
		    Bitmap bmpThumb = ScreenScaler.decodeScaledBitmap(R.drawable.player_position_button);
		    Bitmap bmpThumbScaled = Bitmap.createScaledBitmap(bmpThumb,
		    		(int) (49 * helper.getScale()),
		    		(int) (49 * helper.getScale()),
		    		true);
			seekBar.setThumb(new BitmapDrawable(getResources(), bmpThumbScaled));
		    seekBar.setThumbOffset(0);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (331 * helper.getScale()), 
                    (int) (49 * helper.getScale())); 
			params.setMargins(0,0,0,0);
			seekBar.setLayoutParams(params);
			int totalHeight = (int) (74 * helper.getScale());
			int seekHeight = (int) (49 * helper.getScale());
			int diffHeight = (totalHeight - seekHeight) / 2;
      		// Same centring on the 699 row; at scale 1.0 the gap is (74 - 49) / 2 = 12, so the bar
      		// is placed at 711.
      		int top = (int) (699 *  helper.getScale() + diffHeight);
			int spacing = (int) (480 * helper.getScale());
			helper.setViewPosition(seekBar, 516, (int) (top / helper.getScale()));
		}
		helper.setPresetButtonImage(homeButton, R.drawable.mclips_small_norm, R.drawable.mclips_small_pres, 1);
		helper.setPresetButtonImage(deleteButton, R.drawable.delete_small_norm, R.drawable.delete_small_pres, 2);
		helper.setPresetButtonImage(shareButton, R.drawable.mshare_big_norm, R.drawable.mshare_big_pres, 3);
		helper.layoutView(salesDialog, 305, 5, 671, 577);
		helper.setImageResourceAt(buyNowButton, R.drawable.buynow_btn, 108, 450, 471, 132);
		// The sales panel background is the next-episode image of the cached product; without a
		// cached product it is left as laid out.
		if (AppConfig.cachedProduct != null) {
			Bitmap salesImage = ToastHelper.loadBitmap(getApplicationContext(), AppConfig.cachedProduct.getNextEpisodeImageResourceId());
			salesDialog.setBackgroundDrawable(new BitmapDrawable(getApplicationContext().getResources(), salesImage));
		}
		// Fits the page to the scaled 1280-wide design, so scale 1.0 gives 200 percent.
		webView.setInitialScale(scaleToPercent(helper.getScale() * 1280));
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollbarFadingEnabled(true);
		// System click sounds are off because onClick plays its own click through SoundPlayer.
		homeButton.setSoundEffectsEnabled(false);
		deleteButton.setSoundEffectsEnabled(false);
		shareButton.setSoundEffectsEnabled(false);
		rewindButton.setSoundEffectsEnabled(false);
		playButton.setSoundEffectsEnabled(false);
		// Slide the controls out of view to start with
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, slideDistance);
		anim.setDuration(1200);
		// Fill after keeps the bar drawn at the shifted position once the animation ends; the view
		// itself is not moved.
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		controlsLayout.startAnimation(anim);
		// Set at once, although the slide lasts 1.2 seconds, so a tap during the slide only calls
		// showControls.
		controlsVisible = false;
	}

	private void goToGallery() {
		Intent intent = new Intent();
		intent.setClass(VideoPlayerActivity.this, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void goToStore() {
		Intent intent = new Intent();
		intent.setClass(VideoPlayerActivity.this, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (fromGallery) {
			goToGallery();
		} else {
			goToStore();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		facebookHelper.onDestroy();
	}

	public void onPrepared(MediaPlayer mp) {
		// The range is the duration in milliseconds, so progress values are positions seekTo
		// accepts directly.
		seekBar.setMax(videoView.getDuration());
		seekBar.postDelayed(progressUpdater, 100);
	}

	/**
	 * The controls return, then the sales panel shows if the next episode is available, otherwise
	 * the ad; showWebView then hides the ad again for the two titles with an HTML page.
	 */
	public void onCompletion(MediaPlayer mp) {
		showControls();
		if (nextProduct != null && nextProduct.getState() == Availability.Available) {
			showSalesDialog();
		} else {
			showAd();
		}
		showWebView();
	}

	private void showControls() {
		if (!controlsVisible) {
			// A zero-distance animation without fill replaces the held slide-out, so the bar is
			// drawn back at its layout position.
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
			anim.setDuration(750);
			controlsLayout.startAnimation(anim);
			controlsVisible = true;
			controlsLayout.invalidate();
		}
	}

	private void hideControls() {
		hideSalesDialog();
		// The sales panel is always hidden, but the bar slides away only while the video plays, so
		// a paused video keeps its controls.
		if (controlsVisible && videoView.isPlaying()) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, slideDistance);
			anim.setDuration(500);
			anim.setFillAfter(true);
			anim.setFillBefore(true);
			controlsLayout.startAnimation(anim);
			controlsVisible = false;
			controlsLayout.invalidate();
		}
	}

	private void deleteVideo() {
		try {
			ZipUtils.deleteFile(videoPath);
			// The thumbnail path comes from the video path: appDir plus clip.mp4 becomes thumbsDir
			// plus clip.jpg.
			ZipUtils.deleteFile(videoPath.replace(".mp4", ".jpg")
					.replace(AppConfig.appDir, AppConfig.thumbsDir));
			
			Toast.makeText(getApplicationContext(), getString(R.string.vid_del_success),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		if (fromGallery) {
			AppConfig.galleryPosition = 0;
			goToGallery();
		} else {
			goToStore();
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookHelper.onSaveInstanceState(outState);
    }
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// With the screen off, the video stays paused here.
		if (pm.isScreenOn()) {
			videoView.resume();
			if (!videoView.isPlaying()) {
				// Seek back to where playback was paused
				videoView.seekTo(savedPosition);
				videoView.start();
			}
		}
		// The web page is hidden whenever the activity returns to the front, while the controls
		// are left as they were.
		hideWebView();
		super.onResume();
		facebookHelper.onResume();
	}

	@Override
	protected void onPause() {
		// Save current playing position
		savedPosition = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
		facebookHelper.onPause();
	}

	private void confirmDelete() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Only Yes deletes; the dialog is not cancelable, so back cannot dismiss it.
				case DialogInterface.BUTTON_POSITIVE:
					deleteVideo();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.del_video_dialog))
				.setPositiveButton(getString(R.string.text_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.text_no), dialogClickListener).show();
	}

	private void shareVideo() {
		String pathToPlayFile = getIntent().getExtras().getString("pathToPlayFile");  
		File videoFile = new File(pathToPlayFile);
		Uri videoUri = Uri.fromFile(videoFile);
		// ShareLauncher is given the Facebook helper, which onActivityResult then uses to read the
		// share result.
		ShareLauncher shareIntent = new ShareLauncher(this, 
				getString(R.string.text_my_movie),
				" - " + getString(R.string.text_made_with) + " - http://www.clipmaker.example/", 
				videoUri, videoFile, facebookHelper);
		shareIntent.share();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (videoPath.contains("School Spirits")) {
				try {
					Analytics analytics = Analytics.getInstance();
					analytics.trackEvent("School Spirits Campaign", "Clip shared", shareLabel, shareLabel);
				} catch (Exception e) { }
			}
		}
        // Only a completed native share whose gesture is present and is not cancel counts toward
        // an unlock.
        facebookHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                if (FacebookDialog.getNativeDialogDidComplete(data) &&
                		FacebookDialog.getNativeDialogCompletionGesture(data) != null &&
                		!"cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data))) 
                {
                	checkUnlock();
                }
            }
        });
	}

	/**
	 * Unless already unlocked, each counted share increments the unlock count, and the status is
	 * read again afterwards to pick the partial or success message.
	 */
	private void checkUnlock() {
		UnlockPreferences unlockPreferences = new UnlockPreferences(getApplicationContext(), "");
		if (unlockPreferences.getUnlockStatus() != UnlockPreferences.UnlockStatus.UNLOCK_UNLOCKED) {
			unlockPreferences.incrementUnlockCount();
			if (unlockPreferences.getUnlockStatus() == UnlockPreferences.UnlockStatus.UNLOCK_PARTIAL) {
				unlockMessage = getString(R.string.unlock_partial);
				unlockMessage = unlockMessage.replace("template_x", "");
			} else if (unlockPreferences.getUnlockStatus() == UnlockPreferences.UnlockStatus.UNLOCK_UNLOCKED) {
				unlockMessage = getString(R.string.unlock_success);
				unlockMessage = unlockMessage.replace("template_x", "");
			}
			// When a message is set, a progress view shows for 3.2 seconds before the toast, and
			// exceptions in the delayed runnable are swallowed.
			if (unlockMessage.length() > 0) {
				unlockProgress.setVisibility(View.VISIBLE);
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		           public void run() {
		        	   try {
		        		    unlockProgress.setVisibility(View.GONE);
		        		    ToastHelper.showToast(VideoPlayerActivity.this, unlockMessage);
		        	   } catch (Exception e) {}
		           }
		        }, 3200);
			}
		}
	}
	
	private void showSalesDialog() {
		salesDialog.setVisibility(View.VISIBLE);
		buyNowButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding the panel also hides the web page, so hideControls and seeking clear both.
	 */
	private void hideSalesDialog() {
		salesDialog.setVisibility(View.INVISIBLE);
		buyNowButton.setVisibility(View.INVISIBLE);
		hideWebView();
	}

	private void hideWebView() {
		// Only the two titles with an HTML page use the web view; for them both this method and
		// showWebView hide the ad, so the ad shown in onCompletion does not stay visible.
		if (videoPath.contains("Khumba") || 
			videoPath.contains("School Spirits")) {
			hideAd();
			webView.setVisibility(View.INVISIBLE);
		}
	}

	private void showWebView() {
		if (videoPath.contains("Khumba") ||
			videoPath.contains("School Spirits")	) {
			hideAd();
			webView.setVisibility(View.VISIBLE);
		}
	}
	
}
