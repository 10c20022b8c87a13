/*
 * Runs a test screen for in-app billing: a text field takes a sku, and three buttons buy it, query
 * the inventory or open the store screen. The billing helper is built and its setup started in
 * onCreate, so every later click and the forwarded activity result go through that one instance. A
 * purchase ends in onPurchaseFinished, which shows success or the failure message in a toast;
 * setup and inventory errors are reported the same way.
 */
package tv.evtario.movieridefx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tv.evtario.movieridefx.billing.BillingException;
import tv.evtario.movieridefx.billing.BillingHelper;
import tv.evtario.movieridefx.billing.IabResult;
import tv.evtario.movieridefx.billing.Inventory;
import tv.evtario.movieridefx.billing.Purchase;
import tv.evtario.movieridefx.gui.StoreActivity;
import tv.evtario.movieridefx.setup.ToastHelper;

public class MovieRideFXActivity extends Activity implements View.OnClickListener, BillingHelper.PurchaseListener {
	private static final String TAG = MovieRideFXActivity.class.getName();
	
	private EditText skuInput;
	private Button purchaseButton, showButton, coverFlowButton;
	private BillingHelper billing;
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movieride_main);
        
        skuInput = (EditText)findViewById(R.id.sku);
        purchaseButton = (Button)findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(this);

        showButton = (Button)findViewById(R.id.show);
        showButton.setOnClickListener(this);
        
        coverFlowButton = (Button)findViewById(R.id.coverflow);
        coverFlowButton.setOnClickListener(this);

        billing = new BillingHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
        billing.enableDebugLogging(true, TAG);
        // Only a failed setup is shown to the user; a successful one gives no feedback.
        billing.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    ToastHelper.show(MovieRideFXActivity.this, result.getMessage());
                }
            }
        });
    }
    
	@Override
	public void onClick(View v) {
		// Buttons are told apart by reference identity against the fields stored in onCreate, so
		// clicks from any other view do nothing.
		if (v == purchaseButton) {
			purchaseSku();	
		} else if (v == showButton) {
			showInventory();
		} else if (v == coverFlowButton) {
			openCoverFlow();
		}
		
		
	}
	
	private void purchaseSku() {
		String sku = skuInput.getText().toString();
		// The typed text is passed as is, so an empty field sends an empty sku; this activity is
		// the listener that receives the outcome in onPurchaseFinished.
		billing.launchPurchaseFlow(this, sku, 1001, this);

	}
	
	private void showInventory() {
		try {
			// The query runs on the calling thread, and a BillingException from it or from the
			// lookups ends in a toast with its message.
			Inventory inv = billing.queryInventory(false, null);
			
			inv.getPurchase("test.product.1");
			inv.getPurchase("test.product.2");
		} catch (BillingException e) {
			ToastHelper.show(this, e.getMessage());
		}
	}


	
	private void openCoverFlow() {
		startActivity(new Intent(this, StoreActivity.class));
	}
	
	@Override
	public void onPurchaseFinished(IabResult result, Purchase info) {
		if (result.isSuccess()) {
			
			String message = "Successfully purchased " + info.getSku();
			ToastHelper.show(this, message);
		} else {
			ToastHelper.show(this, "Could not purchase. " + result.getMessage());
				
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, is handed to the billing helper.
		billing.handleActivityResult(requestCode, resultCode, data);
	}
}
