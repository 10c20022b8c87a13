/*
 * Shows the user's recorded clips in a full-screen landscape cover flow and lets them play, share
 * or leave to the store. loadThumbnails reads the .jpg thumbnails, newest first, and keeps only
 * those whose .mp4 still exists. For each kept clip it builds a ready-made row view in thumbViews
 * and adds the video path to videoPaths at the same index, so a cover-flow position indexes both.
 * ThumbnailAdapter hands those prebuilt views straight to the cover flow. facebookHelper must
 * receive every lifecycle call and onActivityResult. A completed, non-cancelled share dialog can
 * raise the unlock count and show a delayed message.
 */
package tv.evtario.movieridefx.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.bralavo.pack.gallery.widget.GalleryFlowCover;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.UserSettings;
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
import tv.evtario.movieridefx.setup.UnlockPreferences.UnlockStatus;

@SuppressLint("NewApi")
public class GalleryActivity extends Activity implements OnClickListener, OnItemClickListener {
	private GalleryFlowCover coverFlow;
	private TextView emptyView;
	private ThumbnailAdapter adapter;
	private Vector<String> videoPaths = new Vector<String>();

	private ImageButton mainButton;
	private ImageButton storeButton;
	private ImageButton shareButton;

	private UiLifecycleHelper facebookHelper;
	private View[] thumbViews;
	private boolean shareStarted = false;
	private boolean unlockMessageShown = false;
	private String unlockMessage = "";
	private View progressView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.gallery);

		// InstructionActivity reads cachedProduct without a null check, so it must be set again
		// before that screen is opened.
		AppConfig.cachedProduct = null;

		setupAds();
		
		// The helper gets no session callback here; share results are handled by the callback
		// passed in onActivityResult.
		facebookHelper = new UiLifecycleHelper(this, null);
		facebookHelper.onCreate(savedInstanceState);
		
		progressView = findViewById(R.id.progressUnlock);
		progressView.setVisibility(View.GONE);
		
		// Only a NullPointerException from tracking is swallowed, so a missing tracker does not
		// stop the screen from opening; other exceptions still propagate.
		try
		{
			Analytics.getInstance().trackScreen("Gallery");
		}
		catch (NullPointerException e)
		{
		    // Do nothing.
		}

		ScreenScaler helper = new ScreenScaler(this);

		final ImageView backgroundView = (ImageView) findViewById(R.id.imageViewGalleryBack);
		final ImageView dashboardView = (ImageView) findViewById(R.id.dashboard);
		helper.setImageResource(backgroundView, R.drawable.gallery_screen);
		
		coverFlow = (GalleryFlowCover) findViewById(R.id.coverflow);
		// The base spacing of 15 is scaled and truncated: a scale of 0.5 gives 7.5, which becomes
		// 7.
		int s = (int) (15 * helper.getScale());
		coverFlow.setSpacing(s);
		coverFlow.setEffectType(0);
		
		UserSettings settings = new UserSettings(this);
		boolean isGalleryEffectsEnabled = settings.isGalleryEffect();
		// Reflections follow the user setting; the hardware-acceleration window flag is set only
		// when effects are off.
		if (isGalleryEffectsEnabled) {
			coverFlow.setReflected(true);
		}
		else {
			coverFlow.setReflected(false);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 
		
		}
		coverFlow.setOnItemClickListener(this);

		emptyView = (TextView) findViewById(R.id.tvEmptyVideo);

		this.mainButton = (ImageButton) findViewById(R.id.main_button);
		this.mainButton.setOnClickListener(this);

		this.storeButton = (ImageButton) findViewById(R.id.aux_button_1);
		this.storeButton.setOnClickListener(this);

		this.shareButton = (ImageButton) findViewById(R.id.aux_button_2);
		this.shareButton.setOnClickListener(this);

		// Widescreen and 4:3 screens each get their own background, dashboard and button
		// positions. With effects on, the cover flow starts 40 lower and is 50 (widescreen) or 60
		// (4:3) taller than with effects off.
		if (helper.isWidescreen()) {
			helper.setImageResource(backgroundView, R.drawable.background);
			helper.setImageResource(dashboardView, R.drawable.dash_fullscreen);

			helper.setPressableImage(storeButton, R.drawable.mclips_small_norm, R.drawable.mclips_small_pres, 57, 595, 110, 113);
			helper.setPressableImage(shareButton, R.drawable.mshare_small_norm, R.drawable.mshare_small_pres, 195, 595, 110, 113);

			helper.setPressableImage(mainButton, R.drawable.next_arrow_norm, R.drawable.next_arrow_pres, 1047, 506, 190, 190);

			if (!isGalleryEffectsEnabled) {
				helper.layoutView(coverFlow, 0, 0, 1280, 630);
			}
			else {
				helper.layoutView(coverFlow, 0, 40, 1280, 680);
			}
		}
		else {
			helper.setImageResource(backgroundView, R.drawable.background43);
			helper.setImageResource(dashboardView, R.drawable.dash_full_screen43);

			helper.setPressableImage(storeButton, R.drawable.mclips_small_norm, R.drawable.mclips_small_pres, 134, 683, 110, 113);
			helper.setPressableImage(shareButton, R.drawable.mshare_small_norm, R.drawable.mshare_small_pres, 271, 683, 110, 113);

			helper.setPressableImage(mainButton, R.drawable.next_arrow_norm, R.drawable.next_arrow_pres, 968, 600, 190, 190);

			if (!isGalleryEffectsEnabled) {
				helper.layoutView(coverFlow, 0, 0, 1280, 700);
			}
			else {
				helper.layoutView(coverFlow, 0, 40, 1280, 760);
			}
		}

		// This must run before the adapter is created, because getCount reads thumbViews. On
		// failure the exception message is shown in a toast and the screen still opens.
		try {
			loadThumbnails();
		}
		catch (Exception e1) {
			try {
				ToastHelper.show(this, getString(R.string.gallery_poster_error) + e1.getMessage());
			}
			catch (Exception e) {
			}
		}
		adapter = new ThumbnailAdapter(this);
		coverFlow.setAdapter(adapter);
		try {
			// galleryPosition holds the last selected position and restores it here; an out-of-range
			// value is ignored.
			coverFlow.setSelection(AppConfig.galleryPosition);
		}
		catch (Exception e) {			
		}
	}

	private static boolean promoChecked = false;

	/**
	 * Runs on every onResume when the intent carries isPromoUnlock. The two flags make the share
	 * dialog or the unlock toast happen at most once per instance, even though resume repeats, for
	 * example when returning from the dialog.
	 */
	private void handlePromoUnlock() {
		if (getIntent().hasExtra("isPromoUnlock")) {
			if (getIntent().hasExtra("videoFilePath")) {
				if (!shareStarted) {
					shareStarted = true;

					FacebookDialog shareDialog = new FacebookDialog.VideoShareDialogBuilder(this)
						.addVideoFile(new File(getIntent().getStringExtra("videoFilePath")))
						.build();
					// Tracking the pending call lets facebookHelper route the dialog's result back
					// through onActivityResult.
					facebookHelper.trackPendingDialogCall(shareDialog.present());
				}
			} else {
				if (!unlockMessageShown) {
					unlockMessageShown = true;

					ToastHelper.show(this, getString(R.string.unlock_continue).replace("template_x", ""));
				}
			}
		}
	}

	private void setupAds()
	{
		AdLoader.loadAd(this, this.findViewById(R.id.adViewGall));
	}

	@Override
	protected void onResume() {
		super.onResume();
		facebookHelper.onResume();
		handlePromoUnlock();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		facebookHelper.onPause();
	}

	/**
	 * Both the store button and the back button lead here; this activity finishes so it does not
	 * stay on the back stack.
	 */
	private void openStore() {
		Intent intent = new Intent();
		intent.setClass(this, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

    @Override
	public void onBackPressed() {
    	openStore();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		facebookHelper.onDestroy();
		System.gc();
	}

	private void loadThumbnails() {
		// Only names ending in .jpg, in any letter case, are accepted.
		File sdDir = new File(AppConfig.thumbsDir);
		FilenameFilter textFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String lowercaseName = name.toLowerCase();
				if (lowercaseName.endsWith(".jpg")) {
					return true;
				}
				return false;
			}
		};
		File[] sdDirFiles = sdDir.listFiles(textFilter);
		// Newest first
		if (sdDirFiles != null) {
	     Arrays.sort(sdDirFiles, new Comparator<Object>(){
	     public int compare(Object o1, Object o2) {

	         return compareByModified((File)o1, (File)o2);
	     }
	     public int compareByModified(File f1, File f2){
	     // Comparing f2 to f1 sorts in descending modification time: files stamped 200 and 100
	     // come out as 200, 100.
	     return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
	     }});
		}

		int picIndex = 0;
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (sdDirFiles != null) {
			// Sized for every .jpg found; picIndex counts the slots actually filled.
			thumbViews = new View[sdDirFiles.length];

			// The slots left empty are dropped in the finally block, also when a file fails.
			try {
			for (File singleFile : sdDirFiles) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// decodeFile returns null for a file it cannot decode, and that file is then
				// skipped.
				final Bitmap thumb = BitmapFactory.decodeFile(singleFile.getAbsolutePath(), options);

				if (thumb != null) {
					View row = vi.inflate(R.layout.gallery_thumb, null, false);

					final ImageView myImageView = (ImageView) row.findViewById(R.id.thumbIv);
					final TextView templateNameTv = (TextView) row.findViewById(R.id.templateNameTv);
					final TextView dateTimeTv = (TextView) row.findViewById(R.id.dateTimeTv);
					final View bg = (View) row.findViewById(R.id.bg);

					final ScreenScaler helper = new ScreenScaler(this);
					// Each row is laid out as 640 by 420: a title band of height 45, the image
					// from 45 to 380 (height 335), and the date from 380 to 420.
					helper.setViewSize(row, 640,420);
					helper.layoutView(templateNameTv, 0, 0, 640, 45);
					helper.layoutView(dateTimeTv, 0, 380, 640, 40);
					helper.layoutView(myImageView, 0, 45, 640, 335);
					helper.layoutView(bg, 0, 0, 640, 420);
					helper.setScaledTextSize(templateNameTv,30);
					helper.setScaledTextSize(dateTimeTv,30);

					myImageView.setScaleType(ScaleType.FIT_XY);
					myImageView.setImageBitmap(thumb);
					// The video name is the thumbnail name up to its first dot plus .mp4, appended
					// directly to appDir without a separator. For example, A_b_CT2.jpg maps to
					// appDir + A_b_CT2.mp4.
					File videoFile = new File(AppConfig.appDir + singleFile.getName().split("\\.")[0] + ".mp4");
					// Only thumbnails whose video still exists are shown
					if (videoFile.exists()) {
						bindThumbnailLabels(singleFile.getName(), new Date(singleFile.lastModified()), templateNameTv, dateTimeTv);
						// The row and its path are added together, which keeps thumbViews[i] and
						// videoPaths[i] describing the same clip.
						thumbViews[picIndex] = row;
						picIndex++;
						videoPaths.add(videoFile.getAbsolutePath());
					}
				}
			}
			} finally {
				// Drop the empty slots left by skipped files
				thumbViews = Arrays.copyOf(thumbViews, picIndex);
			}
		}

		if (thumbViews == null) {
			thumbViews = new ImageView[0];
		}

		if (thumbViews.length > 0) {
			emptyView.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The name before the first dot is split on underscores. Four parts give the product as parts
	 * 0 and 1 joined by a space, with part 3 as the count; any other count uses part 0 as the
	 * product and part 2 as the count. Fewer than three parts throw
	 * ArrayIndexOutOfBoundsException, which reaches the toast in onCreate.
	 */
	private void bindThumbnailLabels(String fileName, Date date, TextView templateNameTv, TextView dateTimeTv) {
		String[] names = fileName.split("\\.")[0].split("_");
		StringBuilder product = new StringBuilder();
		String countS;
		if (names.length == 4) {
			product.append(names[0] + " " + names[1]);
			countS = names[3];
		}
		else {
			product.append(names[0]);
			countS = names[2];
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd yyyy");

		// A count such as CT3 adds ",  Take 3", so Alpha_Beta_x_CT3 becomes "Alpha Beta,  Take 3".
		// A count without CT adds nothing.
		if (countS.contains("CT")) {
			product.append(",  Take " + countS.split("CT")[1]);
		}
		templateNameTv.setText(product.toString());
		dateTimeTv.setText(dateFormat.format(date));
	}

	/**
	 * Serves the prebuilt rows from thumbViews by position and ignores convertView, so no views
	 * are recycled. Positions match the indexes in videoPaths.
	 */
	class ThumbnailAdapter extends BaseAdapter {
		private final Context context;

		public ThumbnailAdapter(Context context) {
			this.context = context;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				try {
				super.unregisterDataSetObserver(observer);
				}
				catch (Exception e) {
					
				}
			}
		}
		
		public int getCount() {
			return thumbViews.length;
		}

		public Object getItem(int position) {
			return thumbViews[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			return thumbViews[position];
		}
	}

	@Override
	public void onClick(View v) {
		SoundPlayer.playClick();
		
		// The position is saved before any action, so coming back to this screen restores the same
		// clip in onCreate.
		saveSelectedPosition();
		
		if (v == mainButton) {
			playSelectedVideo();
		}
		else if (v == storeButton) {
			openStore();
		}
		else if (v == shareButton) {
			shareVideo();
		}
	}

	private void saveSelectedPosition()
	{
		try
		{
			int position = this.coverFlow.getSelectedItemPosition();
			AppConfig.galleryPosition = position;
		}
		catch (Exception e)		
		{
		}
	}


	private void shareVideo() {
		if (thumbViews.length > 0) {
			final int position = this.coverFlow.getSelectedItemPosition();
			// The selected cover-flow position indexes videoPaths, which matches because both
			// lists were filled in the same order.
			String pathToPlayFile = videoPaths.get(position);
			
			File videoFile = new File(pathToPlayFile);
			Uri videoUri = Uri.fromFile(videoFile);

			final ShareLauncher shareIntent = new ShareLauncher(this,
					"My MovieRideFX video",
					"- made with MovieRide FX - http://www.video-app.example/",
					videoUri,
					videoFile,
					facebookHelper);

			shareIntent.share();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Errors are ignored. Only a native dialog that completed with a gesture other than cancel
		// goes on to the product lookup.
		facebookHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(PendingCall pendingCall, Exception error, Bundle data) {
			}

			@Override
			public void onComplete(PendingCall pendingCall, Bundle data) {
				if (FacebookDialog.getNativeDialogDidComplete(data)) {
					if (FacebookDialog.getNativeDialogCompletionGesture(data) != null
							&& !"cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data))) {

						try {
							ProductStore s = new ProductStore(getApplicationContext());
							Product promoProduct = s.getProductBySku("");
							// The unlock step runs only while the product is not yet purchased.
							// Any failure in the lookup is logged instead of shown.
							if (promoProduct.getState() != Availability.Purchased)
							{
								showUnlockResult();
							}
						}
						catch (Exception e) {
							Log.e("PROMO UNLOCK", e.getMessage());
						}
					}
				}
			}
		});
	}

	/**
	 * Only a status that is not yet unlocked is counted up, and the status is then read again.
	 * Partial gives the partial message and unlocked gives the success message. Any other status
	 * leaves unlockMessage unchanged, which is empty the first time, and then nothing is shown.
	 */
	private void showUnlockResult() {
		UnlockPreferences t = new UnlockPreferences(getApplicationContext(), "");
		if (t.getUnlockStatus() != UnlockStatus.UNLOCK_UNLOCKED) {
			t.incrementUnlockCount();
			
			if (t.getUnlockStatus() == UnlockStatus.UNLOCK_PARTIAL) {
				unlockMessage = getString(R.string.unlock_partial).replace("template_x", "");
			} else if (t.getUnlockStatus() == UnlockStatus.UNLOCK_UNLOCKED) {
				unlockMessage = getString(R.string.unlock_success).replace("template_x", "");
			}

			if (unlockMessage.length() > 0) {
				progressView.setVisibility(View.VISIBLE);

                // The handler is created on the thread running onActivityResult. The progress view
                // stays visible for 3200 ms and is then hidden as the toast appears.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
	                public void run() {
	                	try {
	                		progressView.setVisibility(View.GONE);
	                		ToastHelper.show(GalleryActivity.this, unlockMessage);
	                	}
	                	catch (Exception e) {
	                	}                    
	                }
	            }, 3200);			
			}
		}
	}

	/**
	 * Plays only when a view is actually selected. Its position, also saved as galleryPosition, picks
	 * the path from videoPaths.
	 */
	private void playSelectedVideo() {
		if (thumbViews.length > 0) {
			View view = coverFlow.getSelectedView();
			if (view != null) {
				final int position = this.coverFlow.getSelectedItemPosition();
				AppConfig.galleryPosition = position;
				Intent myIntent = new Intent(GalleryActivity.this, VideoPlayerActivity.class);
				String pathToPlayFile = this.videoPaths.get(position);
				myIntent.putExtra("pathToPlayFile", pathToPlayFile);
				// The gallery extra is passed along with the path, and this activity finishes
				// after starting the player.
				myIntent.putExtra("gallery", "true");
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				GalleryActivity.this.finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only a tap on the item that is already selected plays it; taps on other items do nothing
		// here.
		if (position == parent.getSelectedItemPosition()) {
			playSelectedVideo();
		}
	}
}
