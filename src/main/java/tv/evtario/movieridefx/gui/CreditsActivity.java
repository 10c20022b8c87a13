/*
 * Builds an info screen with navigation back to the store and gallery screens, outbound links
 * (social pages, email, website, app rating) and a Facebook connect toggle. onCreate inflates the
 * layout, records the screen view, loads an ad, looks up ten buttons, positions them with
 * layoutButtons and registers the activity as their single click listener. onClick tells the
 * buttons apart by reference and calls the matching private helper. onResume runs layoutButtons
 * again, so the connect image follows session changes made on the login screen.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;

import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.AdLoader;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.SoundPlayer;

public class CreditsActivity extends Activity implements OnClickListener {

	/**
	 * Navigation buttons. Every button field is assigned in onCreate before layoutButtons runs,
	 * because that method positions all of them.
	 */
	private ImageButton clipsButton;
	private ImageButton rateButton;
	private ImageButton homeButton;
	private ImageButton galleryButton;

	/**
	 * Link buttons. Each one starts an implicit VIEW or SENDTO intent handled by another app.
	 */
	private ImageButton facebookButton;
	private ImageButton youtubeButton;
	private ImageButton twitterButton;
	private ImageButton emailButton;
	private ImageButton websiteButton;
	
	/**
	 * Shows a connect or disconnect image depending on whether a Facebook session is open. A tap
	 * opens FBLoginBtnActivity in either case.
	 */
	private ImageButton fbConnectButton;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);

		try {
			Analytics.getInstance().trackScreen("Info");
		} catch (Exception e) {
			// analytics failures are ignored
		}

		loadAds();

		// Lookups must follow setContentView. An id missing from the layout gives null here, and
		// the listener registration below would then throw.
		clipsButton = (ImageButton) findViewById(R.id.clips);
		homeButton = (ImageButton) findViewById(R.id.home);
		galleryButton = (ImageButton) findViewById(R.id.gallery);

		facebookButton = (ImageButton) findViewById(R.id.facebook);
		youtubeButton = (ImageButton) findViewById(R.id.youtube);
		twitterButton = (ImageButton) findViewById(R.id.twitter);
		fbConnectButton = (ImageButton) findViewById(R.id.imgButton_FBConnect);
		emailButton = (ImageButton) findViewById(R.id.imgButton_email);
		websiteButton = (ImageButton) findViewById(R.id.imgButton_web);
		rateButton = (ImageButton) findViewById(R.id.imgButton_rate);
		// Runs after all lookups, because layoutButtons touches every button field.
		layoutButtons();

		// One listener serves every button; onClick compares the view against each field.
		clipsButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);

		facebookButton.setOnClickListener(this);
		youtubeButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		fbConnectButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		websiteButton.setOnClickListener(this);
		rateButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on resume, so returning from FBLoginBtnActivity shows the current connect or
		// disconnect image.
		layoutButtons();
	}

	private void loadAds() {
		AdLoader.loadAd(this, findViewById(R.id.adViewCred));
	}

	private void layoutButtons() {

		// Starts from the connect image and switches to disconnect only when a session exists and
		// is open.
		int fbConnectImgId = R.drawable.fb_connect;
		// With no active session yet, the SDK tries to restore one from its cached token without
		// showing UI. This lets an earlier login count here.
		if (Session.getActiveSession() == null)
			Session.openActiveSessionFromCache(this);
		// The null check is still needed because the cache may hold no token, leaving no active
		// session.
		if ((Session.getActiveSession() != null) && Session.getActiveSession().isOpened()) {
			fbConnectImgId = R.drawable.fb_disconnect;
		}

		ImageView backgroundView = (ImageView)findViewById(R.id.bg);
		// The three navigation buttons get the same images in both branches. Only the background
		// and the remaining buttons depend on isWidescreen.
		ScreenScaler helper = new ScreenScaler(this);
		helper.setPresetButtonImage(homeButton, R.drawable.mclips_small_norm, R.drawable.mclips_small_pres, 1);
		helper.setPresetButtonImage(galleryButton, R.drawable.mgallery_small_norm, R.drawable.mgallery_small_pres, 2);
		helper.setPresetButtonImage(clipsButton, R.drawable.mclips_big_norm, R.drawable.mclips_big_pres, 3);

		// The branches use different backgrounds. The icon row's second value is 430 versus 480
		// (435 versus 485 for the connect button), and the email and website entries change in
		// both of their first two values.
		if(helper.isWidescreen()) {
			helper.setImageResource(backgroundView, R.drawable.info_screen);
			helper.setImageResourceAt(rateButton, R.drawable.rate_icon, 219, 430, 67, 67);
			helper.setImageResourceAt(facebookButton, R.drawable.facebook_icon, 348, 430, 67, 68);
			helper.setImageResourceAt(youtubeButton, R.drawable.youtube_icon, 477, 430, 67, 68);
			helper.setImageResourceAt(twitterButton, R.drawable.twitter_icon, 612, 430, 67, 68);
			helper.setImageResourceAt(fbConnectButton, fbConnectImgId, 747, 435, 208, 56);
			helper.setPressableImage(emailButton, R.drawable.email_button_norm, R.drawable.email_button_pres, 700, 290, 455, 39);
			helper.setPressableImage(websiteButton, R.drawable.websit_button_norm, R.drawable.websit_button_pres, 730, 371, 393, 39);
		}
		else {
			helper.setImageResource(backgroundView, R.drawable.info_screen43);
			helper.setImageResourceAt(rateButton, R.drawable.rate_icon, 219, 480, 67, 67);
			helper.setImageResourceAt(facebookButton, R.drawable.facebook_icon, 348, 480, 67, 68);
			helper.setImageResourceAt(youtubeButton, R.drawable.youtube_icon, 477, 480, 67, 68);
			helper.setImageResourceAt(twitterButton, R.drawable.twitter_icon, 612, 480, 67, 68);
			helper.setImageResourceAt(fbConnectButton, fbConnectImgId, 747, 485, 208, 56);
			helper.setPressableImage(emailButton, R.drawable.email_button_norm, R.drawable.email_button_pres, 649, 310, 455, 39);
			helper.setPressableImage(websiteButton, R.drawable.websit_button_norm, R.drawable.websit_button_pres, 684, 395, 393, 39);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a request to the runtime to collect garbage after the activity is torn down.
		System.gc();
	}

	private void openStore() {
		// CLEAR_TOP brings an existing StoreActivity forward and closes the activities above it.
		// finish also removes this screen, so back does not return here.
		Intent intent = new Intent();
		intent.setClass(this, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Same pattern as openStore, targeting GalleryActivity.
	 */
	private void openGallery() {
		Intent intent = new Intent();
		intent.setClass(this, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Back always leads to the store screen instead of popping to the previous activity.
	 */
	@Override
	public void onBackPressed() {
		openStore();
	}

	@Override
	public void onClick(final View v) {
		// The click sound plays for every view before dispatch, so SoundPlayer.init must already
		// have run, or soundPool is null.
		SoundPlayer.playClick();
		// Performs the same store navigation as homeButton, written inline.
		if (v == clipsButton) {
			Intent intent = new Intent();
			intent.setClass(this, StoreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else if (v == homeButton) {
			openStore();
		}
		else if (v == galleryButton) {
			openGallery();
		}
		else if (v == facebookButton) {
			openFacebookPage();
		}
		else if (v == youtubeButton) {
			openYoutube();
		}
		else if (v == twitterButton) {
			openTwitter();
		}
		else if (v == emailButton) {
			sendEmail();
		}
		else if (v == websiteButton) {
			openWebsite();
		}
		else if (v == fbConnectButton) {
			openFacebookLogin();
		}
		else if (v == rateButton) {
			rateApp();
		}
	}

	private void rateApp()
	{
		// First tries the store app's market scheme with this app's package name. If no activity
		// handles it, the same details page opens over http.
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
		}
	}

	/**
	 * This activity is not finished, so when the login screen closes, onResume here refreshes the
	 * connect image.
	 */
	private void openFacebookLogin()
	{
		Intent myIntent = new Intent(this, FBLoginBtnActivity.class);
		
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
	}
	
	private void sendEmail() {
		// SENDTO with a mailto URI restricts targets to mail handlers. If starting the chooser
		// throws ActivityNotFoundException, a short toast is shown instead.
		Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@examplestudio.example"));
			try {
				startActivity(Intent.createChooser(intent, "Send mail..."));
			} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(this, getString(R.string.text_no_email_apps), Toast.LENGTH_SHORT).show();
			}
	}
	
	private void openWebsite() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.examplestudio.example"));
		startActivity(intent);
	}

	private void openFacebookPage() {
		Intent intent;
		try {
			// open the page in the Facebook app when it is installed
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
		} 
		catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplestudio"));
		}

		startActivity(intent);
	}

	private void openYoutube() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/examplestudio"));
		startActivity(intent);
	}

	private void openTwitter() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/examplestudio"));
		startActivity(intent);
	}
}
