package tv.evtario.movieridefx.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vungle.publisher.VunglePub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.setup.SoundPlayer;
import tv.evtario.movieridefx.setup.UsageTracker;
import tv.evtario.movieridefx.testing.SntpResponder;
import tv.evtario.movieridefx.testing.TestFiles;

@RunWith(RobolectricTestRunner.class)
public class FreeWithAdsTest {

    private static final long DAY = UsageTracker.FREE_PERIOD_MILLIS;
    private final Context context = RuntimeEnvironment.getApplication();
    private SntpResponder sntp;
    private List<Product> freeProducts;

    @Before
    public void serverTime() throws Exception {
        SoundPlayer.init(context);
        VunglePub.getInstance().setAdPlayable(false);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(UsageTracker.NTP_HOST_KEY, "127.0.0.1");
        freeProducts = new ProductStore(context).getFreeWithAdsProducts();
        // the store hands over its free-with-ads poster
        AppConfig.cachedProduct = new ProductStore(context).getProductBySku("service.free_with_ads");
        // day 20000 of the epoch, one hour in
        sntp = new SntpResponder(20000 * DAY + 3600000L);
    }

    @After
    public void stopServer() {
        sntp.close();
    }

    private FreeMovieActivity open() throws Exception {
        final FreeMovieActivity screen = Robolectric.buildActivity(FreeMovieActivity.class).setup().get();
        TestFiles.waitFor(() -> screen.findViewById(R.id.freeProgress).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void firstSyncPicksTheDaysProductWithFullUsesAndTimeAndAnAdOpensTheCamera() throws Exception {
        FreeMovieActivity screen = open();
        Product expected = freeProducts.get(20000 % freeProducts.size());
        screen.onCompletion(null);
        assertEquals("x" + UsageTracker.MAX_USES, ((TextView) screen.findViewById(R.id.freetxtExpiration)).getText().toString());
        // each icon stands beside its text, the time above the uses
        shadowOf(Looper.getMainLooper()).idle();
        View stopwatch = screen.findViewById(R.id.freeStopwatch);
        View cameraIcon = screen.findViewById(R.id.freeCamera);
        View time = screen.findViewById(R.id.freetxtUses);
        View uses = screen.findViewById(R.id.freetxtExpiration);
        assertTrue(time.getLeft() >= stopwatch.getRight() && time.getTop() == stopwatch.getTop());
        assertTrue(uses.getLeft() >= cameraIcon.getRight() && uses.getTop() == cameraIcon.getTop());
        assertTrue(cameraIcon.getTop() >= stopwatch.getBottom() && cameraIcon.getTop() >= time.getBottom());

        UsageTracker tracker = new UsageTracker(context);
        assertEquals(expected.getId(), new tv.evtario.movieridefx.UserSettings(context).getFreeProduct());
        long remaining = 20001 * DAY - (20000 * DAY + 3600000L);
        tracker.syncTime();
        TestFiles.waitFor(() -> tracker.getRemainingTime() > 0);
        assertEquals(remaining, tracker.getRemainingTime(), 5000);

        VunglePub.getInstance().setAdPlayable(true);
        screen.findViewById(R.id.freecamerabtn).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("FreeWithAds", false));
        assertEquals(expected.getTemplate() + "/template.xml", camera.getStringExtra("TemplateID"));
        assertEquals(UsageTracker.AdNetwork.Vungle, tracker.getAdNetwork());
    }

    @Test
    public void aPeriodThatEndsOnScreenBringsInTheNextProductAndListenersAreToldOnce() throws Exception {
        sntp.setTime(20001 * DAY - 3000);
        FreeMovieActivity screen = open();
        screen.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView time = (TextView) screen.findViewById(R.id.freetxtUses);
        assertTrue(time.getText().toString().startsWith("00:00:0"));

        sntp.setTime(20001 * DAY + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestFiles.waitFor(() -> screen.findViewById(R.id.freeProgress).getVisibility() == View.GONE);
        View next = screen.findViewById(R.id.freecamerabtn);
        assertFalse(next.isEnabled());
        // the next product's video ends: its poster, time and uses follow
        screen.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.isEnabled());
        assertTrue(time.getText().toString().startsWith("23:59:5"));
        assertEquals(freeProducts.get(20001 % freeProducts.size()).getId(), new tv.evtario.movieridefx.UserSettings(context).getFreeProduct());

        UsageTracker tracker = new UsageTracker(context);
        AtomicInteger told = new AtomicInteger();
        UsageTracker.ProductListener listener = (product, isNew) -> told.incrementAndGet();
        tracker.addListener(listener);
        tracker.addListener(listener);
        tracker.syncTime();
        TestFiles.waitFor(() -> told.get() > 0);
        Thread.sleep(200);
        assertEquals(1, told.get());
    }

    @Test
    public void usedUpOrExpiredShowsTheExpiredMessage() throws Exception {
        FreeMovieActivity screen = open();
        UsageTracker tracker = new UsageTracker(context);
        for (int i = 0; i < UsageTracker.MAX_USES; i++) {
            tracker.incrementUsage();
        }
        VunglePub.getInstance().setAdPlayable(true);
        screen.findViewById(R.id.freecamerabtn).performClick();
        assertEquals(context.getString(R.string.free_expired_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(VunglePub.getInstance().isAdPlayable());

        // a new day's product starts with its uses again, until its day is over
        sntp.setTime(20001 * DAY + 1000);
        FreeMovieActivity tomorrow = open();
        ShadowToast.reset();
        ShadowSystemClock.advanceBy(Duration.ofHours(24));
        tomorrow.findViewById(R.id.freecamerabtn).performClick();
        assertEquals(context.getString(R.string.free_expired_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAdTheSecondTryReportsNoAd() throws Exception {
        FreeMovieActivity screen = open();
        screen.findViewById(R.id.freecamerabtn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.freeProgress).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(context.getString(R.string.free_ad_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(screen).getNextStartedActivity() != null);
    }

    @Test
    public void withoutServerTimeTheScreenWaits() throws Exception {
        sntp.close();
        FreeMovieActivity screen = Robolectric.buildActivity(FreeMovieActivity.class).setup().get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.freeProgress).getVisibility());
        assertEquals(0, new UsageTracker(context).getRemainingUses());
    }
}
