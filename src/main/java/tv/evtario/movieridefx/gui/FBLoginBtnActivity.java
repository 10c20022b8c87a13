/*
 * Hosts the Facebook SDK login button for logging in or out. onCreate records the screen, logs the
 * app's signing key hashes, restores a cached session and notes whether it was already open. The
 * button's status callback toasts and calls navigateAfterLogin when the session is open, or when
 * it is closed after having been open on entry. navigateAfterLogin then reopens GalleryActivity if
 * the launch intent carries the promo extra, and finishes. onActivityResult forwards results to
 * the active session so the SDK can complete a login run in another activity.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.ToastHelper;

public class FBLoginBtnActivity extends Activity
{
	private String mainTag = "MainActivity";

	protected Context appContext;
	/**
	 * Set once in onCreate, it lets the callback treat a closed state as a logout only when the
	 * session was open on entry.
	 */
	protected boolean wasSessionOpened = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fblogin_btn);

		try {
			Analytics.getInstance().trackScreen("FacebookLogin");
		} catch (Exception e) {
			// analytics failures are ignored
		}
		printKeyHash();
		if (Session.getActiveSession() == null)
			Session.openActiveSessionFromCache(this);

		if (Session.getActiveSession() != null)
			wasSessionOpened = Session.getActiveSession().isOpened();
							
		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);		
		authButton.setOnErrorListener(new LoginButton.OnErrorListener() {
			@Override
			public void onError(FacebookException error) {
				ToastHelper.showToast(FBLoginBtnActivity.this, getString(R.string.facebookLoginErr) + " " + error.getMessage());
			}
		});

		// Base context used for the toasts shown from the callback.
		appContext = getBaseContext();
		authButton.setSessionStatusCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// An open session toasts success. A non-open state toasts logout only if the
				// session had been open, so closed states seen before any login are ignored. Both
				// paths end the screen through navigateAfterLogin.
				if (session.isOpened()) {
					Toast.makeText(appContext, getString(R.string.facebookLoginSuccess), Toast.LENGTH_LONG).show();
					navigateAfterLogin();
				}
				else if (wasSessionOpened) {
					Toast.makeText(appContext, getString(R.string.facebookLogoutSuccess), Toast.LENGTH_LONG).show();
					navigateAfterLogin();
				}
			}
		});

	}

	/**
	 * Extras are tested only for presence; their values are never read. videoFilePath is copied
	 * only when present, and closeScreen runs in both cases.
	 */
	public void navigateAfterLogin () {
		// after a promo-unlock login, go back to the gallery screen
		if (getIntent().hasExtra("isPromoUnlock")){
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
			intent.putExtra("isPromoUnlock", "true");
			if (getIntent().hasExtra("videoFilePath"))
				intent.putExtra("videoFilePath", getIntent().getStringExtra("videoFilePath"));
			startActivity(intent);			
		}
		closeScreen();
	}

	public void closeScreen() {
		finish();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the SDK finish a login flow that returned through this activity. It expects an
		// active session to exist.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// fromPurchaseScreen leads to SplashActivity and fromGalleryScreen to GalleryActivity.
		// With both extras, both are started; with neither, the screen just finishes.
		boolean isRunningFromSplashScreen = getIntent().hasExtra("fromPurchaseScreen");
		if(isRunningFromSplashScreen){
			Intent intent = new Intent();
			intent.setClass(this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			startActivity(intent);
		}
		boolean isRunningFromGalleryScreen = getIntent().hasExtra("fromGalleryScreen");
		if (isRunningFromGalleryScreen) {
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity(intent);
		}
		closeScreen();
	}
	
	/**
	 * Print key hash in LogCat
	 */
	private void printKeyHash() {
		PackageInfo info;
		try {
		    // Each signing certificate is hashed with the "SHA" digest and Base64-encoded into one
		    // debug log line. A missing package or algorithm logs nothing.
		    info = getPackageManager().getPackageInfo("tv.evtario.movieridefx", PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		    }
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}
}
