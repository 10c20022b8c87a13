/*
 * Shows a storefront that can first play a splash video and then lists products from the local
 * database in a cover-flow carousel. Products load in a background task, and each becomes a
 * prebuilt poster image whose overlay reflects its availability. After loading, a license check
 * runs, then an inventory query that marks owned products as purchased and saves them. Tapping the
 * centered poster or the main button routes the product, by state, to purchase, preview, a
 * free-movie screen or a template download. The chosen product travels through the static
 * AppConfig.cachedProduct, and the carousel position through AppConfig.storePosition.
 */
package tv.evtario.movieridefx.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.UserSettings;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.billing.BillingHelper;
import tv.evtario.movieridefx.billing.IabResult;
import tv.evtario.movieridefx.billing.Inventory;
import tv.evtario.movieridefx.download.DownloadListener;
import tv.evtario.movieridefx.download.TemplateDownloader;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.setup.AdLoader;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.util.NetworkChecker;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.SoundPlayer;
import tv.evtario.movieridefx.setup.ToastHelper;
import tv.evtario.movieridefx.setup.UnlockPreferences;

/**
 * The activity is its own listener for video, click, carousel, billing and download callbacks, so
 * onClick compares the source view to decide what to do.
 */
public class StoreActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, BillingHelper.LicenseListener,
        BillingHelper.InventoryListener, DownloadListener {

    private static final String TAG = StoreActivity.class.getName();
    private static boolean introPlayed = false;
    private VideoView videoView;
    private RelativeLayout mainLayout;
    private RelativeLayout settingsPopup;
    private RelativeLayout settingsPopupBack;
    private Button settingsOkButton;
    private ImageButton mainButton;
    private ImageButton infoButton;
    private ImageButton galleryButton;
    private ImageButton settingsButton;
    private RelativeLayout storeParent;
    private PatchedGalleryFlowCover coverFlow;
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate through loadProducts and cancelled in finish, which dereferences it
     * without a null check.
     */
    private ProductLoadTask loadTask;
    private BillingHelper licenseChecker;
    /**
     * Set only by onInventoryFinished; until then it is null, and markPurchasedProducts swallows
     * the exception this causes.
     */
    private Inventory purchaseInventory;
    /**
     * Parallel to the adapter's product list: index i holds the poster for product i, and
     * ProductAdapter.getView returns these views directly.
     */
    private ImageView[] posterViews;
    private View progressView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // While AppConfig.introFinished is false, the splash video plays, the buttons have no
        // listeners and ads stay hidden. onCompletion and onError set it to true, and because it
        // is static it then holds for later visits in the same process.
        setContentView(R.layout.store);

        SoundPlayer.init(this);

        storeParent = (RelativeLayout) findViewById(R.id.rlStoreParent);
        mainLayout = (RelativeLayout) findViewById(R.id.main);
        // Hidden until the intro ends; the else branch below shows it again at once when the intro
        // already finished earlier in this process.
        mainLayout.setVisibility(View.GONE);

        videoView = (VideoView) findViewById(R.id.vid);
        // Only the completion listener is attached to the VideoView here.
        videoView.setOnCompletionListener(this);

        if (!AppConfig.introFinished) {
            playSplashVideo();
        } else {
            videoView.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            showAds();
        }

        // Tracking failures are swallowed so they cannot stop the screen from being built.
        try {
            Analytics.getInstance().trackScreen("Clips");
        } catch (Exception e) {
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageView background = (ImageView) findViewById(R.id.background);
        ImageView dash = (ImageView) findViewById(R.id.dashboard);

        ScreenScaler scaler = new ScreenScaler(this);

        coverFlow = (PatchedGalleryFlowCover) findViewById(R.id.coverflow);
        coverFlow.setReflected(false);

        coverFlow.setEffectType(0);

        UserSettings settings = new UserSettings(this);
        boolean posterEffect = settings.isPosterEffect();

        // The poster-effect setting picks a tilted or flat carousel. With a scale of 1.5, the
        // tilted spacing is (int)(35 * 1.5) = 52 and the flat spacing is (int)(45 * 1.5) = 67.
        // Only the flat mode requests hardware acceleration.
        if (posterEffect) {
            coverFlow.setMaxRotationAngle(-15);
            coverFlow.setSpacing((int) (35 * scaler.getScale()));

        } else {
            coverFlow.setMaxRotationAngle(0);
            coverFlow.setSpacing((int) (45 * scaler.getScale()));
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        }

        settingsButton = (ImageButton) findViewById(R.id.settings_button);
        mainButton = (ImageButton) findViewById(R.id.main_button);
        infoButton = (ImageButton) findViewById(R.id.aux_button_1);
        galleryButton = (ImageButton) findViewById(R.id.aux_button_2);
        settingsOkButton = (Button) findViewById(R.id.buttonSettingsOK);
        settingsPopup = (RelativeLayout) findViewById(R.id.SettingsPopup);
        settingsPopupBack = (RelativeLayout) findViewById(R.id.SettingsPopupBack);

        // During the intro no listeners are attached, so taps do nothing until onCompletion or
        // onError calls registerClickListeners.
        if (AppConfig.introFinished) {
            registerClickListeners();
        }

        progressView = findViewById(R.id.progress);

        // Widescreen and other screens use different background art and different placement values
        // for the popup and buttons, all passed through ScreenScaler.
        if (scaler.isWidescreen()) {
            scaler.setImageResource(background, R.drawable.background);
            scaler.setImageResource(dash, R.drawable.dash_storefront);
            scaler.setViewMargins(settingsPopup, 65, 132);
            scaler.setPressableImage(settingsButton, R.drawable.settings_btn,
                    R.drawable.settings_btn, 57, 41, 93, 95);
            scaler.setPressableImage(infoButton, R.drawable.info_small_norm,
                    R.drawable.info_small_pres, 57, 595, 110, 113);
            scaler.setPressableImage(galleryButton, R.drawable.mgallery_small_norm,
                    R.drawable.mgallery_small_pres, 195, 595, 110, 113);
            scaler.setPressableImage(mainButton, R.drawable.mpreview_big_norm,
                    R.drawable.mpreview_big_pres, 1047, 506, 190, 190);
        } else {
            scaler.setImageResource(background, R.drawable.background43);
            scaler.setImageResource(dash, R.drawable.dash_storefront43);
            scaler.setViewMargins(settingsPopup, 150, 125);
            scaler.setPressableImage(settingsButton, R.drawable.settings_btn,
                    R.drawable.settings_btn, 134, 41, 93, 95);
            scaler.setPressableImage(infoButton, R.drawable.info_small_norm,
                    R.drawable.info_small_pres, 134, 683, 110, 113);
            scaler.setPressableImage(galleryButton, R.drawable.mgallery_small_norm,
                    R.drawable.mgallery_small_pres, 271, 683, 110, 113);
            scaler.setPressableImage(mainButton, R.drawable.mpreview_big_norm,
                    R.drawable.mpreview_big_pres, 968, 600, 190, 190);
        }

        // The adapter starts with an empty list, so getCount is 0 and getView is not asked for
        // views before posterViews exists.
        ProductAdapter adapter = new ProductAdapter(this);

        coverFlow.setAdapter(adapter);
        // Starts the asynchronous load; the carousel is filled later in onProductsLoaded on the UI
        // thread.
        loadProducts();

        coverFlow.setOnItemSelectedListener(this);
    }

    private void showAds() {
        View adView = findViewById(R.id.adViewStore);
        AdLoader.loadAd(this, adView);
    }

    /**
     * Sets the "don't show again" flag to true if it is not already set; otherwise it does
     * nothing.
     */
    private void markIntroSeen() {

        UserSettings settings = new UserSettings(this);
        boolean userDontShowAgain = !settings.isDontShowAgain();
        if (userDontShowAgain) {
            settings.setDontShowAgain(true);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open settings popup; only when none is showing does it leave the
        // store.
        if (settingsPopup.getVisibility() == View.VISIBLE) {
            hideSettingsPopup(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Only while the intro is still running does pausing stop the video; after the intro
        // nothing is done here.
        if (!AppConfig.introFinished) {
            if (videoView != null) {
                videoView.stopPlayback();
            }

            saveSelectedPosition();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The video is restarted from the beginning only when the screen is on, so a resume behind
        // a dark screen does not start playback. This is also where the first playback begins,
        // since playSplashVideo only sets the URI.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            if (!AppConfig.introFinished && videoView != null) {
                videoView.seekTo(0);
                videoView.start();
            }
        }
    }

    /**
     * Called either from onCreate or at the end of the intro; setting the same listeners again
     * just replaces them.
     */
    private void registerClickListeners() {
        coverFlow.setOnItemClickListener(this);
        mainButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        settingsOkButton.setOnClickListener(this);
    }

    private void showEula() {
        EulaDialog eula = new EulaDialog(this);
        eula.show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The flag is set first so that later onPause and onResume calls stop touching the video.
        // The store is then revealed, listeners are attached, and the EULA and ads are shown.
        AppConfig.introFinished = true;
        videoView.setVisibility(View.GONE);
        registerClickListeners();
        mainLayout.setVisibility(View.VISIBLE);
        storeParent.invalidate();
        showEula();
        markIntroSeen();
        showAds();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Runs the same steps as onCompletion, so a video that cannot play still leads into the
        // store.
        AppConfig.introFinished = true;
        videoView.setVisibility(View.GONE);
        registerClickListeners();
        mainLayout.setVisibility(View.VISIBLE);
        storeParent.invalidate();
        showEula();
        markIntroSeen();
        showAds();
        return false;
    }

    /**
     * Sets the splash URI only; playback starts in onResume.
     */
    private void playSplashVideo() {

        // Alternates between the two splash videos on each start
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.store;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On the first run the stored value defaults to 1, so store2 plays and 2 is saved. The
        // next run reads 2, plays store and saves 1.
        int lastVideo = prefs.getInt("lastSplashVideo", 1);

        if (lastVideo == 1) {
            lastVideo = 2;
            videoPath = "android.resource://" + getPackageName() + "/" + R.raw.store2;
        } else {
            lastVideo = 1;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastSplashVideo", lastVideo);
        // commit writes synchronously, so the choice is stored before the video is set.
        editor.commit();

        videoView.setVideoURI(Uri.parse(videoPath));
    }

    /**
     * Runs once the products are on screen. The license result arrives in onLicenseResult, which
     * starts the inventory query.
     */
    private void initLicenseChecker() {
        String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        licenseChecker =
                new BillingHelper(getApplicationContext(), publicKey);
        licenseChecker.checkLicense(true, TAG);
        licenseChecker.setLicenseListener(this);
    }

    @Override
    public void onLicenseResult(IabResult result) {
        // Only a successful license check queries purchases; a failure shows its message and
        // leaves product states as loaded from the database.
        if (result.isSuccess()) {
            queryInventory();
        } else {
            ToastHelper.showToast(this, result.getMessage());
        }
    }

    private void queryInventory() {
        try {
            // Any exception from the query is swallowed, so products keep their stored states. The
            // result comes back through onInventoryFinished.
            licenseChecker.queryInventory(false, this);
        } catch (NullPointerException npe) {
            // Ignore
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onInventoryFinished(IabResult result, Inventory inv) {
        purchaseInventory = inv;
        markPurchasedProducts();
    }

    private void loadProducts() {
        loadTask = new ProductLoadTask(this);
        loadTask.execute(new Void[0]);
    }

    /**
     * Builds one ImageView per product, in list order, so posterViews matches the adapter index
     * for index. Bitmaps come from the products' poster paths. The three overlay images are loaded
     * once and scaled to each poster's own size.
     */
    private void showPosters(List<Product> products) {

        Log.d(TAG, "Loading posters");

        posterViews = new ImageView[products.size()];

        Bitmap bmpComingSoon = ToastHelper.loadBitmap(this, R.drawable.coming_soon);
        Bitmap bmpFree = ToastHelper.loadBitmap(this, R.drawable.poster_free);
        Bitmap bmpUnlock = ToastHelper.loadBitmap(this, R.drawable.poster_lock);

        ScreenScaler scaler = new ScreenScaler(this);

        for (int i = 0; i < products.size(); i++) {

            Product p = products.get(i);

            ImageView iv = new ImageView(this.getApplicationContext());
            scaler.setViewSize(iv, 260, 506);

            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            String filename = p.getStorePoster();
            Log.d(TAG, filename);

            Bitmap bmp = null;

            // Coming-soon products always get the coming-soon overlay, whatever their SKU.
            if (p.getState() == Availability.ComingSoon) {

                Bitmap orig = ToastHelper.loadPoster(this, filename);
                Bitmap bmpOver =
                        Bitmap.createScaledBitmap(bmpComingSoon, orig.getWidth(), orig.getHeight(),
                                false);
                bmp = overlayBitmaps(orig, bmpOver);

            } else {
                // Only products with an empty SKU get a lock or free overlay. If purchased, the
                // plain file is shown; if the unlock status is unlocked, the free overlay is used;
                // otherwise the lock overlay is used. Products with any other SKU always show the
                // plain decoded file.
                if (p.getSku().equalsIgnoreCase("")) {
                    UnlockPreferences prefs = new UnlockPreferences(getApplicationContext(), "");
                    if (p.getState() == Availability.Purchased) {
                        // BitmapFactory.decodeFile returns null when the file cannot be decoded,
                        // which leaves this poster blank.
                        bmp = BitmapFactory.decodeFile(filename);
                    } else if (prefs.getUnlockStatus() == UnlockPreferences.UnlockStatus.UNLOCK_UNLOCKED) {
                        Bitmap orig = ToastHelper.loadPoster(this, filename);
                        Bitmap bmpOver =
                                Bitmap.createScaledBitmap(bmpFree, orig.getWidth(), orig
                                        .getHeight(), false);
                        bmp = overlayBitmaps(orig, bmpOver);
                    } else {
                        Bitmap orig = ToastHelper.loadPoster(this, filename);
                        Bitmap bmpOver =
                                Bitmap.createScaledBitmap(bmpUnlock, orig.getWidth(),
                                        orig.getHeight(), false);
                        bmp = overlayBitmaps(orig, bmpOver);
                    }
                } else {
                    bmp = BitmapFactory.decodeFile(filename);
                }
            }

            iv.setImageBitmap(bmp);
            posterViews[i] = iv;
        }
    }

    /**
     * Marks each adapter product whose SKU is in the inventory as purchased and saves it through
     * ProductStore. Any exception, including a null inventory, ends the loop early and is ignored.
     */
    private void markPurchasedProducts() {
        try {
            ProductStore dao = new ProductStore(getApplicationContext());
            ProductAdapter adapter = (ProductAdapter) coverFlow.getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    Product p = (Product) adapter.getItem(i);
                    if (purchaseInventory.hasPurchase(p.getSku())) {
                        p.setState(Availability.Purchased);
                        dao.saveProduct(p);
                    }
                }

                // Refreshes the carousel, but getView still returns the poster views built
                // earlier.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Returns a new bitmap with bmp1's size and config. bmp1 is drawn first and bmp2 is drawn over
     * it from the top-left corner, so any part of bmp2 beyond bmp1's bounds is clipped. Callers
     * scale bmp2 to bmp1's size first, so the overlay covers the poster exactly.
     */
    public static Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay =
                Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);

        return bmOverlay;
    }

    /**
     * The database read runs in doInBackground off the UI thread. The pre- and post-execute steps
     * run on the UI thread and can touch views.
     */
    class ProductLoadTask extends AsyncTask {

        private Context context;

        public ProductLoadTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadProductsFromDb((Void[]) params);
        }

        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(Object result) {
            onProductsLoaded((List) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner while the database is read; onProductsLoaded fades or hides it.
            progressView.setVisibility(View.VISIBLE);
        }

        protected List<Product> loadProductsFromDb(Void... params) {
            Log.d(TAG, "Loading products.");

            ProductStore productDao = new ProductStore(getApplicationContext());
            List<Product> products = productDao.getActiveProducts();
            Log.d(TAG, "Number of products in local db: " + products.size());
            return products;
        }

        @SuppressLint("NewApi")
        protected void onProductsLoaded(List<Product> result) {
            super.onPostExecute(result);

            List<Product> products = result;

            // For ad-free users, the first product with the ad-free SKU is removed. If that
            // product is at index 3 of 5, i stops at 3 and it is removed. If there is none, i ends
            // at 5, equal to the size, and nothing is removed.
            if (AppConfig.isAdFree(context)) {

                int i = 0;
                for (Product p : products) {
                    if (p.getSku().equalsIgnoreCase("feature.ad_free")) {
                        break;
                    }
                    i++;
                }

                if (i < products.size()) {
                    products.remove(i);
                }
            }

            // Posters must be built before the adapter gets the list, because getView indexes
            // posterViews by position. Setting the adapter again makes the carousel rebuild from
            // the new list.
            showPosters(products);
            ProductAdapter adapter = (ProductAdapter) coverFlow.getAdapter();
            adapter.setProducts(products);
            coverFlow.setAdapter(adapter);

            // The license check, and then the inventory query, begin only after the adapter holds
            // the products that markPurchasedProducts walks through.
            initLicenseChecker();

            // On newer platforms the spinner fades out over the system's short animation time and
            // is then removed; on older ones it is hidden at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                progressView.animate().setDuration(shortAnimTime).alpha(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                progressView.setVisibility(View.GONE);
                            }
                        });
            } else {
                progressView.setVisibility(View.GONE);
            }

            try {
                // Restores the saved position. The exception guard covers a stored index that no
                // longer fits, e.g. after the ad-free item was removed.
                coverFlow.setSelection(AppConfig.storePosition);
            } catch (Exception ex) {
                // ignore
            }

            // After the intro, ads load once the products are shown.
            if (AppConfig.introFinished) {
                showAds();
            }
        }
    }

    /**
     * Serves products from a list that loading replaces through setProducts. Views come from the
     * activity's prebuilt posterViews array instead of being inflated.
     */
    class ProductAdapter extends BaseAdapter {

        List<Product> products = new ArrayList<Product>();
        private final Context context;

        public ProductAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Ignores null observers and swallows the exception DataSetObservable throws for an
            // observer that is not registered.
            if (observer != null) {
                try {
                    super.unregisterDataSetObserver(observer);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        public void setProducts(List<Product> products) {
            // Keeps the caller's list itself, so later changes to that list are seen by the
            // adapter.
            this.products = products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return products.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored; each position always gets the same prebuilt view, and an
            // index past posterViews throws.
            return posterViews[position];
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
        // Only a tap on the item that is already selected opens it; other taps do nothing here.
        if (position == parent.getSelectedItemPosition()) {
            openSelectedProduct();
        }
    }

    @Override
    public void onClick(View v) {
        // Each navigation button saves the carousel position before leaving. Gallery, info and
        // settings open their activity with CLEAR_TOP and finish this one, so the store is rebuilt
        // later and restores storePosition.
        if (v == mainButton) {
            SoundPlayer.playClick();
            saveSelectedPosition();

            openSelectedProduct();
        } else if (v == galleryButton) {
            SoundPlayer.playClick();

            saveSelectedPosition();

            Intent myIntent = new Intent();
            myIntent.setClass(this, GalleryActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        } else if (v == infoButton) {
            SoundPlayer.playClick();
            saveSelectedPosition();

            Intent myIntent = new Intent();
            myIntent.setClass(this, CreditsActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        } else if (v == settingsButton) {
            SoundPlayer.playClick();
            saveSelectedPosition();

            Intent myIntent = new Intent();
            myIntent.setClass(this, SettingsActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        } else if (v == settingsOkButton) {
            hideSettingsPopup(true);
        }
    }

    /**
     * Records that the popup was dismissed, hides both the popup and its backdrop, and attaches
     * the settings button listener again.
     */
    private void hideSettingsPopup(boolean dontShowAgain) {

        UserSettings settings = new UserSettings(this);
        settings.setSettingsPopupDismissed(true);

        settingsPopup.setVisibility(View.GONE);
        settingsPopupBack.setVisibility(View.GONE);
        settingsButton.setOnClickListener(this);
    }

    /**
     * Routing by state works like this. Available with an empty SKU goes to preview or download
     * when the unlock status is unlocked, and to purchase otherwise. Available with any other SKU
     * goes to purchase. Purchased goes to preview or download, except for the ad-free item.
     * FreeWithAdsPromo goes to the free movie screen. Free goes to preview or download. Any other
     * state, or no selected view, does nothing.
     */
    private void openSelectedProduct() {
        View view = coverFlow.getSelectedView();
        if (view != null) {
            Product product = (Product) coverFlow.getSelectedItem();
            if (product.getState() == Availability.Available) {
                if (product.getSku().contentEquals("")) {
                    UnlockPreferences t = new UnlockPreferences(getApplicationContext(), "");
                    if (t.getUnlockStatus() == UnlockPreferences.UnlockStatus.UNLOCK_UNLOCKED) {
                        openPreviewOrDownload();
                    } else {
                        openPurchase();
                    }

                } else {
                    openPurchase();
                }
            } else if (product.getState() == Availability.Purchased
                    && !product.getSku().equalsIgnoreCase("feature.ad_free")) {
                openPreviewOrDownload();
            } else if (product.getState() == Availability.FreeWithAdsPromo) {
                openFreeMovie();
            } else if (product.getState() == Availability.Free) {
                openPreviewOrDownload();
            }
        }
    }

    private void openFreeMovie() {

        // The free movie screen is opened only with a network connection; offline, a toast asks
        // the user to enable internet.
        if (NetworkChecker.isOnline(this)) {
            Product product = (Product) coverFlow.getSelectedItem();
            // The next activity reads the product from this static field.
            AppConfig.cachedProduct = product;

            Intent myIntent = new Intent(StoreActivity.this, FreeMovieActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            StoreActivity.this.startActivity(myIntent);

            finish();
        } else {
            ToastHelper.showToast(this, getString(R.string.enable_internet));
        }
    }

    /**
     * A template already on disk opens the preview at once. Otherwise it is downloaded first, and
     * onSuccess opens the preview.
     */
    private void openPreviewOrDownload() {

        Product product = (Product) coverFlow.getSelectedItem();

        if (hasTemplate(product)) {
            openPreview();
        } else {
            downloadTemplate(product);
        }
    }

    private void openPreview() {

        Log.d(TAG, "Showing Preview");

        Product product = (Product) coverFlow.getSelectedItem();
        AppConfig.cachedProduct = product;

        Intent myIntent = new Intent(StoreActivity.this, InstructionActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        StoreActivity.this.startActivity(myIntent);
        finish();
    }

    private void openPurchase() {
        Log.d(TAG, "Showing Purchase Screen");

        Product product = (Product) coverFlow.getSelectedItem();
        AppConfig.cachedProduct = product;

        Intent myIntent = new Intent(StoreActivity.this, PurchaseActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        StoreActivity.this.startActivity(myIntent);
        finish();
    }

    /**
     * The template counts as present only if its path exists and is a directory; a plain file at
     * that path counts as missing.
     */
    public boolean hasTemplate(Product product) {
        boolean templateExists = false;

        File folder = new File(product.getTemplate());
        if (folder.exists() && folder.isDirectory()) {
            templateExists = true;
        }

        Log.d(TAG, "Template exists: " + templateExists);
        return templateExists;
    }

    /**
     * The spinner cannot be cancelled by the user; it stays until onSuccess or onFailure, which
     * the downloader calls because this activity is passed as its listener.
     */
    private void downloadTemplate(Product product) {
        Log.d(TAG, "Downloading template.");

        progressDialog = new ProgressDialog(StoreActivity.this);
        progressDialog.setMessage("Downloading template");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        TemplateDownloader downloader = new TemplateDownloader();
        downloader.download(this, product, StoreActivity.this);
    }

    @Override
    public void onSuccess() {
        // Download callbacks may come on another thread, so the dialog and navigation work is
        // posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog.dismiss();
                openPreview();
            }
        });
    }

    @Override
    public void onFailure() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // hide leaves the dialog object in place; the next download creates a new
                // ProgressDialog.
                progressDialog.hide();
                ToastHelper.showToast(StoreActivity.this, getString(R.string.text_download_err));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {

        // Cancelling the load task means AsyncTask will not call onPostExecute, so
        // onProductsLoaded will not touch views after the activity is finishing.
        loadTask.cancel(true);
        super.finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

        // Every selection change stores the position, so the store reopens at the last selected
        // poster.
        saveSelectedPosition();
    }

    private void saveSelectedPosition() {
        try {
            int pos = coverFlow.getSelectedItemPosition();
            // getSelectedItemPosition returns -1 (INVALID_POSITION) when nothing is selected, so
            // the last valid position is kept.
            if (pos != -1) {
                AppConfig.storePosition = pos;
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
