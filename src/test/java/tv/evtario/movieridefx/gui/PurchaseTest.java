package tv.evtario.movieridefx.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.MovieRideFXActivity;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.setup.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ProductStore store;

    @Before
    public void unpaidService() {
        InAppBillingService.reset();
        store = new ProductStore(context);
        AppConfig.introFinished = false;
        // the launcher has set up the click sound
        SoundPlayer.init(context);
    }

    private PurchaseActivity open(String sku) {
        AppConfig.cachedProduct = store.getProductBySku(sku);
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void buy(Activity screen) {
        screen.findViewById(R.id.buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidServiceFailsThePriceCheckAndThePurchase() {
        PurchaseActivity screen = open("template.dino_chase");
        assertEquals(context.getString(R.string.pricecheck_fail),
                ((TextView) screen.findViewById(R.id.tvPurchasePrice)).getText().toString());

        buy(screen);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(context.getString(R.string.text_purchase_err)));
        assertEquals(Availability.Available, store.getProductBySku("template.dino_chase").getState());
        assertFalse(screen.findViewById(R.id.buy).isEnabled());
    }

    @Test
    public void recordedPurchaseMarksTheProductAndOpensTheCamera() {
        InAppBillingService.recordPrice("template.dino_chase", "1.99");
        InAppBillingService.recordPurchase("template.dino_chase");
        PurchaseActivity screen = open("template.dino_chase");
        assertEquals("1.99", ((TextView) screen.findViewById(R.id.tvPurchasePrice)).getText().toString());

        buy(screen);
        assertEquals(Availability.Purchased, store.getProductBySku("template.dino_chase").getState());
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getStringExtra("TemplateID").endsWith("/Dinochase/template.xml"));
    }

    @Test
    public void adFreePurchaseReturnsToTheStoreWithoutAds() {
        assertFalse(AppConfig.isAdFree(context));
        InAppBillingService.recordPurchase("feature.ad_free");
        PurchaseActivity screen = open("feature.ad_free");
        buy(screen);
        assertTrue(AppConfig.isAdFree(context));
        assertEquals(StoreActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeShowsTheLicenceRefusalAndKeepsTheStoredAvailability() throws Exception {
        InAppBillingService.recordPurchase("template.dino_chase");
        StoreScreensTest.openStore();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This copy of the app is not licensed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Availability.Available, store.getProductBySku("template.dino_chase").getState());
    }

    @Test
    public void billingTestScreenBuysATypedSkuShowsTheInventoryAndOpensTheCoverFlow() {
        MovieRideFXActivity screen = Robolectric.buildActivity(MovieRideFXActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.sku)).setText("test.product.1");
        screen.findViewById(R.id.purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not purchase."));

        InAppBillingService.recordPurchase("test.product.1");
        screen.findViewById(R.id.purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Successfully purchased test.product.1", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.show).performClick();
        screen.findViewById(R.id.coverflow).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
