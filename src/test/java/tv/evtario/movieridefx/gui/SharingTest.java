/*
 * Robolectric tests of sharing a finished take. Picking an app in the gallery's share chooser
 * sends the video to it, or falls back to a plain send when the native Facebook app is missing. A
 * Facebook pick without a session goes through FBLoginBtnActivity and back to the gallery.
 * Completed Facebook shares unlock the promo product in two steps, and the purchase and credits
 * screens follow the session. The @Before method installs two fake share apps, one video with its
 * thumbnail and an available promo product. The @After method clears the static Facebook state
 * again.
 */
package tv.evtario.movieridefx.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.setup.SoundPlayer;
import tv.evtario.movieridefx.setup.UnlockPreferences;
import tv.evtario.movieridefx.testing.TestFiles;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * The Robolectric application; the package manager, the files and the product store used below
     * all come from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File video;

    private void addVideoApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        info.nonLocalizedLabel = label;
        // The component is also added as an activity so that starting the chosen app resolves to
        // it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Share"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), info);
    }

    @Before
    public void videoAndApps() throws Exception {
        // Needed here because these tests build screens directly and skip the splash screen, which
        // otherwise creates the sound pool.
        SoundPlayer.init(context);
        // an installed app is signed
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new android.content.pm.Signature[] { new android.content.pm.Signature("0a0b0c") };
        // Session and native-app flag are static, so state from earlier tests is cleared; native
        // app absent is the default the first test relies on.
        Session.setActiveSession(null);
        FacebookDialog.setNativeAppInstalled(false);
        // Mail is registered before Facebook, yet the first test expects Facebook at index 0 of
        // the chooser.
        addVideoApp("com.example.mail", "Mail");
        addVideoApp("com.facebook.katana", "Facebook");
        // The thumbnail carries the video's base name with .jpg, so the gallery lists this one
        // take; the video's single byte only makes the file exist.
        new File(AppConfig.thumbsDir).mkdirs();
        video = new File(AppConfig.appDir, "Moon_Race_2026010_101CT1.mp4");
        TestFiles.write(video, new byte[] { 1 });
        tv.evtario.movieridefx.testing.TemplateMaker.png(new File(AppConfig.thumbsDir, "Moon_Race_2026010_101CT1.jpg"), 32, 18, java.awt.Color.GRAY);
        // the promo product unlocked by sharing has no SKU
        ProductStore store = new ProductStore(context);
        // The promo is re-keyed to an empty SKU and made Available; the purchase test and the
        // UnlockPreferences in the unlock test reach it through that same SKU.
        Product promo = store.getProductBySku("template.love_song");
        promo.setSku("");
        promo.setState(tv.evtario.movieridefx.model.Availability.Available);
        store.saveProduct(promo);
    }

    /**
     * Resets the static Facebook state so a session or native-app flag set by one test does not
     * carry into later tests.
     */
    @After
    public void noSession() {
        Session.setActiveSession(null);
        FacebookDialog.setNativeAppInstalled(false);
    }

    /**
     * Opens the share chooser from a screen's aux_button_2. The title check makes sure the latest
     * dialog really is the chooser, not an older dialog.
     */
    private AlertDialog chooser(Activity screen) {
        screen.findViewById(R.id.aux_button_2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share with...", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Clicks a chooser row and then runs the main looper, so the started activity and any toast
     * are posted before the caller asserts.
     */
    private static void pick(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooserListsVideoAppsAndSendsToThePickedOneOrFallsBackWithoutFacebook() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        AlertDialog dialog = chooser(gallery);
        ListView items = dialog.getListView();
        // Exactly the two apps registered in @Before.
        assertEquals(2, items.getAdapter().getCount());
        // The row view is built through the adapter, and its textViewShareName holds the app
        // label.
        TextView first = (TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.textViewShareName);
        assertEquals("Facebook", first.getText().toString());

        // Index 1 is Mail. The sent intent names its Share activity and carries the video as a
        // stream Uri whose path is the file's absolute path.
        pick(dialog, 1);
        Intent sent = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.example.mail.Share", sent.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // A new chooser is opened for the second pick.
        pick(chooser(gallery), 0);
        // With the native Facebook app absent, the Facebook pick shows facebookAppNeededError and
        // still sends the video to Facebook's Share activity as a plain send.
        assertEquals(context.getString(R.string.facebookAppNeededError), ShadowToast.getTextOfLatestToast());
        assertEquals("com.facebook.katana.Share", shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookPickWithoutASessionLogsInAndATestOpenedSessionReachesTheGallery() {
        // With the native app present and no active session, a Facebook pick must log in first.
        FacebookDialog.setNativeAppInstalled(true);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        pick(chooser(gallery), 0);
        Intent login = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FBLoginBtnActivity.class.getName(), login.getComponent().getClassName());
        // Both extras are strings, so the flag is compared with "true" and not read as a boolean.
        assertEquals("true", login.getStringExtra("isPromoUnlock"));
        assertEquals(video.getAbsolutePath(), login.getStringExtra("videoFilePath"));

        FBLoginBtnActivity screen = Robolectric.buildActivity(FBLoginBtnActivity.class, login).setup().get();
        // Under Robolectric the login button cannot complete. It shows a toast starting with
        // facebookLoginErr and starts no screen.
        screen.findViewById(R.id.authButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.facebookLoginErr)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Opening a session on the test side is what the login screen waits for. It then returns
        // to the gallery, keeps isPromoUnlock and finishes itself.
        Session session = new Session(context);
        Session.setActiveSession(session);
        session.open();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("true", back.getStringExtra("isPromoUnlock"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds the result data FacebookDialog hands back: completion true plus a gesture; "cancel"
     * must not count as a share, while "post" does.
     */
    private static Intent shareResult(String gesture) {
        Intent data = new Intent();
        data.putExtra(FacebookDialog.EXTRA_DID_COMPLETE, true);
        data.putExtra(FacebookDialog.EXTRA_COMPLETION_GESTURE, gesture);
        return data;
    }

    @Test
    public void completedSharesUnlockStepByStepAndACancelledOneDoesNot() {
        FacebookDialog.setNativeAppInstalled(true);
        Session session = new Session(context);
        Session.setActiveSession(session);
        session.open();
        // Built before the gallery and read after each result, so the status checks see what the
        // gallery stored.
        UnlockPreferences unlock = new UnlockPreferences(context, "");
        Intent promo = new Intent(context, GalleryActivity.class);
        promo.putExtra("isPromoUnlock", "true");
        promo.putExtra("videoFilePath", video.getAbsolutePath());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, promo).setup().get();

        // A cancelled share leaves the promo locked.
        gallery.onActivityResult(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK, shareResult("cancel"));
        assertEquals(UnlockPreferences.UnlockStatus.UNLOCK_LOCKED, unlock.getUnlockStatus());

        // Each counted share follows a Facebook pick in the chooser, as on a device.
        pick(chooser(gallery), 0);
        gallery.onActivityResult(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK, shareResult("post"));
        assertEquals(UnlockPreferences.UnlockStatus.UNLOCK_PARTIAL, unlock.getUnlockStatus());
        // The unlock toast appears after a delay; 3300 ms of looper time lets it show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        // The expected text is the unlock_partial resource with its template_x placeholder
        // removed.
        assertEquals(context.getString(R.string.unlock_partial).replace("template_x", ""), ShadowToast.getTextOfLatestToast());

        pick(chooser(gallery), 0);
        gallery.onActivityResult(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK, shareResult("post"));
        // A second completed post moves PARTIAL to UNLOCKED, and unlock_success is shown after the
        // same delay.
        assertEquals(UnlockPreferences.UnlockStatus.UNLOCK_UNLOCKED, unlock.getUnlockStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertEquals(context.getString(R.string.unlock_success).replace("template_x", ""), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseScreensUnlockButtonLogsInFirst() {
        // PurchaseActivity shows AppConfig.cachedProduct, so the promo is put there before the
        // screen is built.
        AppConfig.cachedProduct = new ProductStore(context).getProductBySku("");
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.unlock).performClick();
        // The unlock button first asks for confirmation; only the positive button leads on to the
        // login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(purchase).getNextStartedActivity();
        assertEquals(FBLoginBtnActivity.class.getName(), login.getComponent().getClassName());
        // fromPurchaseScreen marks where the login was started from, as isPromoUnlock does for the
        // gallery.
        assertEquals("true", login.getStringExtra("fromPurchaseScreen"));
    }

    /**
     * Reads which drawable resource the connect button shows, through the shadow's
     * createdFromResId.
     */
    private static int connectImage(CreditsActivity info) {
        ImageButton connect = (ImageButton) info.findViewById(R.id.imgButton_FBConnect);
        return shadowOf(connect.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void infoScreensConnectImageFollowsTheSession() {
        CreditsActivity info = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        assertEquals(R.drawable.fb_connect, connectImage(info));
        Session session = new Session(context);
        Session.setActiveSession(session);
        session.open();
        // A new credits screen is built after the session opens, and it shows the disconnect
        // image.
        assertEquals(R.drawable.fb_disconnect, connectImage(Robolectric.buildActivity(CreditsActivity.class).setup().get()));
    }
}
