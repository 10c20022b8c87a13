/*
 * Shows a product's looping preview clip and price and lets the user buy it through an in-app
 * billing helper or, for a product with an empty SKU, unlock it through a Facebook session. Every
 * step reads the product from the shared AppConfig.cachedProduct. onCreate starts billing setup;
 * onSetupFinished then queries the SKU, and onInventoryFinished fills in the price. The buy and
 * next buttons check a minimum API level and launch the purchase flow, whose result comes back
 * through onActivityResult into the helper and then onPurchaseFinished, which saves the product as
 * Purchased and navigates on. The playback position is saved in onPause and restored in onResume.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.billing.BillingHelper;
import tv.evtario.movieridefx.billing.IabResult;
import tv.evtario.movieridefx.billing.Inventory;
import tv.evtario.movieridefx.billing.Purchase;
import tv.evtario.movieridefx.billing.SkuDetails;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.setup.AndroidVersions;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.SoundPlayer;

public class PurchaseActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener, BillingHelper.PurchaseListener, BillingHelper.SetupListener, BillingHelper.InventoryListener{
    private static final String TAG = PurchaseActivity.class.getName();
    private ImageButton clipsButton;
	private ImageButton cameraButton;
	private VideoView videoView;
    private BillingHelper iabHelper;
    private ImageButton buyButton;
    private ImageButton unlockButton;
    private TextView priceView;
    private View progressView;
	/**
	 * Position in the clip in milliseconds, saved in onPause and used by onResume and
	 * restoreVideo.
	 */
	private int playbackPosition = 0;
    private TextView titleView;
    private boolean promoUnlock = false;

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase);

        // True only when the cached product's SKU is the empty string; that case shows the
        // Facebook unlock image and makes the unlock button act.
        promoUnlock = AppConfig.cachedProduct.getSku().equalsIgnoreCase("");

        // Analytics may not be initialised; the NullPointerException is swallowed so the screen
        // still opens.
        try {
            Analytics.getInstance().trackScreen("Purchase");
        }
        catch (NullPointerException e){
            //ignore
        }
        // Setup is asynchronous, so the price query waits for onSetupFinished.
        setupBilling();

        ImageView bgView = (ImageView) findViewById(R.id.bg);
        cameraButton = (ImageButton) findViewById(R.id.camera);
        clipsButton = (ImageButton) findViewById(R.id.clips);
        buyButton = (ImageButton) findViewById(R.id.buy);
        titleView = (TextView) findViewById(R.id.title);
        unlockButton = (ImageButton) findViewById(R.id.unlock);
        videoView = (VideoView) findViewById(R.id.video);
        priceView = (TextView) findViewById(R.id.tvPurchasePrice);
        progressView = findViewById(R.id.progressPurchase);

        progressView.setVisibility(View.GONE);

        String productName = AppConfig.cachedProduct.getName();
        titleView.setText(productName);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/americorps.ttf");
        titleView.setTypeface(typeface);

        ScreenScaler helper = new ScreenScaler(this);

        helper.setPresetButtonImage(clipsButton, R.drawable.back_button_norm, R.drawable.back_button_pres, 1);
        helper.setPresetButtonImage(cameraButton, R.drawable.next_arrow_green_norm, R.drawable.next_arrow_pres, 3);

        // In widescreen only the promo case gets an unlock image; on other screens non-promo
        // products get a separate unlock image.
        if(helper.isWidescreen()){
            helper.setImageResource(bgView, R.drawable.preview_screen);
            helper.setImageResourceAt(buyButton, R.drawable.buy_now_button, 606, 464, 374, 83);
            if(promoUnlock){
                helper.setImageResourceAt(unlockButton, R.drawable.fb_ublock_btn, 477, 96, 331, 80);
            }
            helper.layoutView(videoView, 310, 135, 640, 360);
            helper.layoutView(titleView, 0, 40, 1280, 60);
            helper.layoutView(priceView, 312, 502, 350, 40);
        }
        else{
            helper.setImageResource(bgView, R.drawable.preview_screen43);
            helper.setImageResourceAt(buyButton, R.drawable.buy_now_button, 652, 503, 374, 83);
            if(promoUnlock) {
                helper.setImageResourceAt(unlockButton, R.drawable.fb_ublock_btn, 480, 79, 331, 80);
            }
            else{
                helper.setImageResourceAt(unlockButton, R.drawable.video_unlock_button, 480, 79, 331, 80);
            }
            helper.layoutView(videoView, 271, 122, 749, 421);
            helper.layoutView(titleView, 0, 36, 1280, 60);
            helper.layoutView(priceView, 275, 545, 370, 42);
        }
        helper.setScaledTextSize(priceView, 30);
        helper.setScaledTextSize(titleView, 36);

        // Shown for every product, but onClick ignores it unless promoUnlock is set.
        unlockButton.setVisibility(View.VISIBLE);

        unlockButton.setOnClickListener(this);

        videoView.setOnCompletionListener(this);
        clipsButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);

        String fileName = AppConfig.cachedProduct.getPreviewClip();

        Log.d(getClass().getName(), fileName);

        // The preview clip string from the product is used directly as the video URI.
        videoView.setVideoURI(Uri.parse(fileName));
        videoView.start();

    }

	@Override
	public void onCompletion(MediaPlayer mp) {
        //Loop video
		videoView.seekTo(0);
		videoView.start();		

	}

    private void setupBilling(){
        // The helper is built with a public key string, and debug logging goes under this class's
        // tag.
        iabHelper = new BillingHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
        iabHelper.enableDebugLogging(true, TAG);
        iabHelper.startSetup(this);
    }
    
	@Override
	public void onClick(View v) {
        SoundPlayer.playClick();

        if (v == clipsButton) {
            // Disabled at once so repeat taps are ignored while the store screen opens.
            clipsButton.setEnabled(false);
            openStore();
        }
        else if(v == buyButton || v == cameraButton){
            // The minimum is API 9, or 11 for products whose name contains "Space Wars"; on an API
            // 10 device such a product shows the error instead of starting a purchase.
            int minSDK = 9;
            if(AppConfig.cachedProduct.getName().contains("Space Wars")){
                minSDK = 11;
            }
            if(Build.VERSION.SDK_INT < minSDK){
                showMinApiError(AndroidVersions.getAndroidVersionName(minSDK));
            }
            else{
                // Buy and next stay disabled during the purchase flow; only the OK button of
                // showMessage enables them again.
                disableButtons();
                launchPurchase();
            }
        }
        else if(v == unlockButton){
            if(promoUnlock){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.unlock_dialog).replace("template_x", ""));
                builder.setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With an open Facebook session it goes straight to the gallery with the
                        // promo flag; otherwise it opens the login screen.
                        if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()){
                            openGallery(true);
                        }
                        else{
                            openFbLogin();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.text_disagree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //just cancel
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
	}

    private void openFbLogin(){
        Intent myIntent = new Intent(PurchaseActivity.this, FBLoginBtnActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both flags are passed as the string "true", not as booleans.
        myIntent.putExtra("isPromoUnlock", "true");
        myIntent.putExtra("fromPurchaseScreen", "true");
        startActivity(myIntent);
        finish();
    }
    private void showMinApiError(String api){
        String mgs;

        // The API version name is formatted into the localized message.
        mgs = String.format(getString(R.string.min_api_dialog_msg), api);

        showMessage(mgs);
    }
    /**
     * The OK button re-enables buy and next, so each error path that uses showMessage restores
     * them.
     */
    private void showMessage(String message){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i) {
                        enableButtons();
                    }
                })
                .show();
    }

    private void openCamera(){

        videoView.pause();

        String templatePath = AppConfig.cachedProduct.getTemplate();
        // TemplateID is the path of the template's XML inside its directory; ProcessingActivity
        // later parses that path for the filename prefix.
        String templateID = templatePath + "/template.xml";

        Intent myIntent = new Intent(this, CameraActivity.class);
        myIntent.putExtra("TemplateID", templateID);
        myIntent.putExtra("TemplatePath", templatePath);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);

        finish();

        // System.gc only requests a collection.
        System.gc();

    }
    private void openStore(){

        Intent intent = new Intent();
        intent.setClass(this, StoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();

        System.gc();

    }
    private void openGallery(boolean isPromoUnlock){

        Intent intent = new Intent();
        intent.setClass(this, GalleryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(isPromoUnlock){
            intent.putExtra("isPromoUnlock", "true");
        }
        startActivity(intent);

        finish();

        System.gc();

    }
    @Override
    public void onBackPressed(){

        openStore();

    }

    private void launchPurchase(){

        String sku = AppConfig.cachedProduct.getSku();
        try {
            // Request code 1001 ties the result that comes back through onActivityResult to this
            // flow.
            iabHelper.launchPurchaseFlow(this, sku,1001, this);
        } catch (IllegalStateException e){
            // Both failure kinds show a message, which also re-enables the buttons; only the
            // message prefix differs.
            showMessage(getString(R.string.iab_async_fail_err)+e.getMessage());
        } catch (Exception e){
            showMessage(getString(R.string.iab_err) + e.getMessage());
        }

    }

    @Override
    public void onSetupFinished(IabResult result) {
        // The price is queried only after setup succeeds; a failed setup shows the helper's
        // message.
        if (result.isSuccess()) {
            String sku = AppConfig.cachedProduct.getSku();
            queryPrice(sku);
        }
        else{
            showMessage(result.getMessage());
        }
    }
    @Override
    public void onPurchaseFinished(IabResult result, Purchase info) {
        if (result.isSuccess()) {
            progressView.setVisibility(View.VISIBLE);
            // The product's state is set and stored before navigating; the ad-free SKU returns to
            // the store, any other SKU goes to the camera.
            AppConfig.cachedProduct.setState(Availability.Purchased);

            ProductStore dao = new ProductStore(this);
            dao.saveProduct(AppConfig.cachedProduct);

            try {
                Analytics.getInstance().sendEvent(AppConfig.cachedProduct.getName() + " Purchased");
            }
            catch (Exception e){
                //ignore
            }

            if(AppConfig.cachedProduct.getSku().equalsIgnoreCase("feature.ad_free")){
                showMessage(getString(R.string.ad_free_purchased));
                // openStore finishes this activity right after the message dialog is shown.
                openStore();
            }
            else{
                openCamera();
            }

        }
        else{
            showMessage(getString(R.string.text_purchase_err) + result.getMessage());
        }
    }
	
	@Override
	protected void onResume() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Playback resumes only while the screen is on, seeking to the saved position when the
        // clip is not already playing.
        if(pm.isScreenOn()){
	        videoView.resume();
	        if(!videoView.isPlaying()) {
	        	videoView.seekTo(playbackPosition);
		        videoView.start();
	        }
	        
        }
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The position must be read before pausing so onResume and restoreVideo can continue from
		// it.
		playbackPosition = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
	}

    private void disableButtons(){
        buyButton.setEnabled(false);
        cameraButton.setEnabled(false);
    }
    private void enableButtons(){
        buyButton.setEnabled(true);
        cameraButton.setEnabled(true);
    }

    private void restoreVideo(){
        String fileName = AppConfig.cachedProduct.getPreviewClip();

        Log.d(getClass().getName(), fileName);

        videoView.setVideoURI(Uri.parse(fileName));
        videoView.seekTo(playbackPosition);
        videoView.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The helper handles this result and reports to onPurchaseFinished; if it throws, the
            // preview clip is reloaded at the saved position.
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e){
            restoreVideo();
        }
    }

    private void queryPrice(String sku){

        List<String> moreSkus = new ArrayList<String>();
        moreSkus.add(sku);
        // Only this product's SKU is requested; the result arrives in onInventoryFinished.
        iabHelper.queryInventoryAsync(true, moreSkus, this);

    }

    @Override
    public void onInventoryFinished(IabResult result, Inventory inv){
        if(result.isFailure()){
            priceView.setText(getString(R.string.pricecheck_fail));
        }
        else{
            // When the inventory has no details for the SKU, the price view is left unchanged.
            if(inv.hasDetails(AppConfig.cachedProduct.getSku())){
                SkuDetails det = inv.getSkuDetails(AppConfig.cachedProduct.getSku());
                priceView.setText(det.getPrice());
            }
        }
    }
}
