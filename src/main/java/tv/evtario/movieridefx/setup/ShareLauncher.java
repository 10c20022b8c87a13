package tv.evtario.movieridefx.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.gui.FBLoginBtnActivity;

public class ShareLauncher {
	
	/**
	 * Cast to Activity in share and startFacebookLogin, so callers must pass an Activity.
	 */
	private Context context;
	private String subject;
	private String body;
	private Uri stream;
	/**
	 * Attached to the native share dialog; its absolute path is also handed to the login screen.
	 */
	private File videoFile;
	/**
	 * Supplied by the caller; used here only to register the presented share dialog so the
	 * caller's helper receives its result.
	 */
	private UiLifecycleHelper uiHelper;

	public ShareLauncher (Context context, String subject, String body, Uri stream, File videoFile, UiLifecycleHelper uiHelper) {
		this.context = context;
		this.subject = subject;
		this.body = body;
		this.stream = stream;
		this.videoFile = videoFile;
		this.uiHelper = uiHelper;
	}
	
	public void share () {
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("video/*");

		final PackageManager pm = context.getPackageManager();
		final ArrayList<ResolveInfo> activities = (ArrayList<ResolveInfo>) context.getPackageManager().queryIntentActivities(sendIntent, 0);

		// Labels are loaded from the package manager on each comparison and compared ignoring
		// case, so "apple" sorts before "Banana".
		Collections.sort(activities, new Comparator<ResolveInfo>() {
			public int compare(final ResolveInfo o1, final ResolveInfo o2) {
				return compareLabels(o1, o2);
			}

			int compareLabels(final ResolveInfo first, final ResolveInfo second) {
				return first.loadLabel(pm).toString().compareToIgnoreCase(second.loadLabel(pm).toString());
			}

		});

		// The black theme fixes the dialog's style regardless of the caller's theme.
		ContextThemeWrapper ctw = new ContextThemeWrapper( context, android.R.style.Theme_Black);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle("Share with...");

		// The adapter receives the sorted array, so the dialog position pos indexes that same
		// order.
		final ShareListAdapter adapter = new ShareListAdapter ((Activity)context, R.layout.custom_share_list, activities.toArray());

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dlg, final int pos) {
				final ResolveInfo info = (ResolveInfo)adapter.getItem(pos);
				
				// Matches by substring, so any package name containing "facebook" takes this
				// branch.
				if(info.activityInfo.packageName.contains("facebook")) {
					// The native dialog needs a Facebook app able to share video; without one, the
					// else branch toasts and sends normally.
					if (FacebookDialog.canPresentShareDialog((Activity)context, FacebookDialog.ShareDialogFeature.VIDEO)) {
						
						// Restoring a cached session lets an earlier login be reused without UI.
						if (Session.getActiveSession() == null)
							Session.openActiveSessionFromCache(context);
						
						if ((Session.getActiveSession() != null) && Session.getActiveSession().isOpened()) {
							FacebookDialog shareDialog = new FacebookDialog.VideoShareDialogBuilder((Activity)context)
										.addVideoFile(videoFile).build();
							uiHelper.trackPendingDialogCall(shareDialog.present());
						}
						else {
							// With no open session, the login screen starts and this activity
							// finishes.
							startFacebookLogin();
						}
					}
					else {
						ToastHelper.showToast(context, context.getString(R.string.facebookAppNeededError));
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						intent.setType("video/*");
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
						intent.putExtra(Intent.EXTRA_TEXT, body);
						intent.putExtra(Intent.EXTRA_STREAM, stream);
						((Activity)context).startActivityForResult(intent, 1);
						
					}
				}
				else {
					// An explicit component taken from the chosen entry, so no second chooser
					// appears.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, body);
					intent.putExtra(Intent.EXTRA_STREAM, stream);
					((Activity)context).startActivityForResult(intent, 1);
				}
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Extras read by FBLoginBtnActivity: isPromoUnlock makes it open GalleryActivity after login,
	 * fromGalleryScreen does the same on back, and videoFilePath is forwarded to the gallery.
	 */
	private void startFacebookLogin() {
		Intent myIntent = new Intent(context, FBLoginBtnActivity.class);
		
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("isPromoUnlock", "true");
        myIntent.putExtra("fromGalleryScreen", "true");
        myIntent.putExtra("videoFilePath", videoFile.getAbsolutePath());
        
        context.startActivity(myIntent);
        ((Activity)context).finish();
	}
}
