/*
 * Robolectric tests of the store and the screens around it. The store's cover flow gets one poster
 * per active product, with coming-soon and lock overlays by availability. Tapping a poster leads
 * to the preview, the purchase screen or an internet warning. The settings switches are stored,
 * and the store reads the poster effect as its item spacing. The preview's director's notes depend
 * on the template type. openStore ends the intro and waits for the posters to load.
 */
package tv.evtario.movieridefx.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.UserSettings;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.model.TemplateType;
import tv.evtario.movieridefx.testing.TestFiles;

@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * introFinished and storePosition are static AppConfig fields that outlive a test, so each
     * test starts the store with its intro and at the first poster.
     */
    @Before
    public void freshStart() {
        AppConfig.introFinished = false;
        AppConfig.storePosition = 0;
    }

    /** Opens the store, ends its intro and waits for the posters. */
    static StoreActivity openStore() throws Exception {
        final StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Ends the intro by hand, as if its media had finished.
        store.onCompletion(null);
        final PatchedGalleryFlowCover cover = (PatchedGalleryFlowCover) store.findViewById(R.id.coverflow);
        // Posters load off the main thread; this polls until the adapter has items, then runs the
        // looper so posted UI updates land.
        TestFiles.waitFor(() -> cover.getAdapter().getCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /**
     * Robolectric's bitmap description records how a bitmap was drawn, including the overlay
     * resources, so overlays are checked by substring such as "poster_lock".
     */
    private static String posterDescription(PatchedGalleryFlowCover cover, int position) {
        View poster = cover.getAdapter().getView(position, null, null);
        Bitmap bmp = ((BitmapDrawable) ((android.widget.ImageView) poster).getDrawable()).getBitmap();
        return shadowOf(bmp).getDescription();
    }

    /**
     * Selects the poster, lets the selection settle, then calls onItemClick directly. It returns
     * the screen started, or null when the tap opened nothing.
     */
    private static Intent tapPoster(StoreActivity store, int position) {
        PatchedGalleryFlowCover cover = (PatchedGalleryFlowCover) store.findViewById(R.id.coverflow);
        cover.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        store.onItemClick(cover, cover.getSelectedView(), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(store).getNextStartedActivity();
    }

    /**
     * Finds a product's position in getActiveProducts order, which the test takes as the adapter's
     * order; throws an AssertionError naming the missing SKU.
     */
    private static int indexOf(List<Product> products, String sku) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getSku().equals(sku)) {
                return i;
            }
        }
        throw new AssertionError(sku);
    }

    @Test
    public void storeShowsActiveProductsWithTheirOverlaysAndOpensWhatTheirAvailabilitySays() throws Exception {
        ProductStore db = new ProductStore(context);
        Product promo = db.getProductBySku("template.love_song");
        // The promo gets an empty SKU and sort order 2 before the list is read, so the expected
        // list and the store see it the same way.
        promo.setSku("");
        promo.setSortOrder(2);
        db.saveProduct(promo);
        List<Product> products = db.getActiveProducts();

        StoreActivity store = openStore();

        // The first open shows the EULA and stores dontShowAgain; the main layout is visible once
        // the intro ends.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(eula);
        assertEquals(context.getString(R.string.eula_text), shadowOf(eula).getMessage());
        assertTrue(new UserSettings(context).isDontShowAgain());
        assertEquals(View.VISIBLE, store.findViewById(R.id.main).getVisibility());

        PatchedGalleryFlowCover cover = (PatchedGalleryFlowCover) store.findViewById(R.id.coverflow);
        // One poster per active product.
        assertEquals(products.size(), cover.getAdapter().getCount());
        String deep = posterDescription(cover, indexOf(products, "deep"));
        assertTrue(deep, deep.contains("coming_soon"));
        String locked = posterDescription(cover, indexOf(products, ""));
        assertTrue(locked, locked.contains("poster_lock"));
        String free = posterDescription(cover, indexOf(products, "template.iron_man"));
        // A free product gets none of the three overlays.
        assertFalse(free, free.contains("coming_soon") || free.contains("poster_lock") || free.contains("poster_free"));

        // Free with its template on the device: the preview
        new File(products.get(indexOf(products, "template.iron_man")).getTemplate()).mkdirs();
        Intent preview = tapPoster(store, indexOf(products, "template.iron_man"));
        assertEquals(InstructionActivity.class.getName(), preview.getComponent().getClassName());
        // The tapped product is left in AppConfig.cachedProduct for the preview screen.
        assertEquals("template.iron_man", AppConfig.cachedProduct.getSku());

        // Each tap leaves the store, so a new store is opened before the next tap.
        store = openStore();
        // Per the test name, this product's availability leads to the purchase screen rather than
        // the preview.
        Intent purchase = tapPoster(store, indexOf(products, "template.dino_chase"));
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());

        store = openStore();
        // With no active network, tapping the free-with-ads service starts nothing and shows
        // enable_internet.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(tapPoster(store, indexOf(products, "service.free_with_ads")));
        assertEquals(context.getString(R.string.enable_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreStoredAndTheStoreReadsThePosterEffect() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch poster = (Switch) settings.findViewById(R.id.switchPosterEffect);
        Switch hq = (Switch) settings.findViewById(R.id.switchHqVideo);
        // The poster effect is off by default.
        assertFalse(poster.isChecked());
        // Turning HQ on is stored at once; the video profile read back becomes "19".
        hq.performClick();
        assertTrue(AppConfig.isHqVideo(context));
        assertEquals("19", AppConfig.getVideoProfile(context));

        StoreActivity flat = openStore();
        // Without the poster effect the spacing is (int)(45 * 0.75f) = (int)33.75 = 33.
        assertEquals((int) (45 * 0.75f), spacing(flat));

        poster.performClick();
        assertTrue(new UserSettings(context).isPosterEffect());
        // With the effect on, a new store reads it: (int)(35 * 0.75f) = (int)26.25 = 26.
        StoreActivity turned = openStore();
        assertEquals((int) (35 * 0.75f), spacing(turned));

        // Back from settings goes to the store.
        settings.onBackPressed();
        assertEquals(StoreActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** The cover flow's item spacing, which the poster effect chooses. */
    private static int spacing(StoreActivity store) throws Exception {
        // Gallery keeps its spacing in a private field with no getter, so it is read by reflection
        // on the framework class that declares it.
        java.lang.reflect.Field f = android.widget.Gallery.class.getDeclaredField("mSpacing");
        f.setAccessible(true);
        return f.getInt(store.findViewById(R.id.coverflow));
    }

    /**
     * Loads a free product, changes only its type and puts it in cachedProduct, which the preview
     * screen shows when it is built.
     */
    private String notesFor(TemplateType type) {
        Product p = new ProductStore(context).getProductBySku("template.iron_man");
        p.setType(type);
        AppConfig.cachedProduct = p;
        InstructionActivity preview = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        return ((TextView) preview.findViewById(R.id.txtDirectorNotes)).getText().toString();
    }

    @Test
    public void previewPicksDirectorsNotesByTemplateType() {
        assertEquals(context.getString(R.string.text_director_notes_effects), notesFor(TemplateType.template_overlay_fx));
        assertEquals(context.getString(R.string.text_director_notes_movie), notesFor(TemplateType.template_face_insert));
        // A service product gets no notes at all.
        assertEquals("", notesFor(TemplateType.service));
    }
}
