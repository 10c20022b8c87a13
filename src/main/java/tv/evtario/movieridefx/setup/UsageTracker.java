/*
 * Tracks which free-with-ads product is current and how many uses remain, keeping the choice,
 * expiry and use count in UserSettings. syncTime fetches server time on a new thread and stores it
 * with an uptime mark. updateFreeProduct then picks the product for the current period and
 * notifies listeners from that thread. Remaining time and uses compare those settings with server
 * time extended by SystemClock.elapsedRealtime, and both report zero until the first sync
 * succeeds.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.evtario.movieridefx.UserSettings;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.model.Product;

/**
 * Keeps the free-with-ads offer: one product flagged free_with_ads is free for each period of
 * server time, in turn, for a limited number of takes. Time comes only from the SNTP server named
 * in the manifest meta-data, never from the device clock.
 */
public class UsageTracker {

	public interface ProductListener {
		void onProductChanged(Product product, boolean isNewProduct);
	}

	public enum AdNetwork {
		Vungle,
		AdColony
	}

	public static final String NTP_HOST_KEY = "tv.evtario.movieridefx.NTP_HOST";
	/** Length of one free period. */
	public static final long FREE_PERIOD_MILLIS = 24L * 60 * 60 * 1000;
	/** Takes allowed for the free product in one period. */
	public static final int MAX_USES = 3;
	private static final int NTP_TIMEOUT_MILLIS = 5000;
	private static final String logTag = UsageTracker.class.getName();

	private final Context context;
	private final UserSettings settings;
	/**
	 * Copied before each notification, so a listener may add listeners from its callback without
	 * breaking the loop.
	 */
	private final List<ProductListener> listeners = new ArrayList<ProductListener>();
	/**
	 * Written last in syncTime, after both times; because the fields are volatile, a reader that
	 * sees true also sees the matching times.
	 */
	private volatile boolean synced = false;
	private volatile long serverTimeAtSync;
	private volatile long uptimeAtSync;

	public UsageTracker(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.settings = new UserSettings(this.context);
	}

	public void addListener(ProductListener listener) {
		// Duplicates are ignored, so each listener is told once per update.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private String getNtpHost() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			return meta == null ? null : meta.getString(NTP_HOST_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Gets the time from the SNTP server on a worker thread, settles the current free product and
	 * tells the listeners from that thread. Without a server time nobody is told.
	 */
	public void syncTime() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String host = getNtpHost();
				NtpClient client = new NtpClient();
				// A missing meta-data host or a failed sync leaves earlier sync values in place
				// and tells nobody.
				if (host == null || !client.syncWithServer(host, NTP_TIMEOUT_MILLIS)) {
					Log.w(logTag, "No time from " + host + "; the free product stays unknown.");
					return;
				}
				serverTimeAtSync = client.getTime();
				uptimeAtSync = client.getUptime();
				synced = true;
				updateFreeProduct();
			}
		}).start();
	}

	private long currentServerTime() {
		// Current server time is the server time at sync plus the elapsedRealtime since then,
		// which device clock changes do not affect; uptimeAtSync must share that base.
		return serverTimeAtSync + (SystemClock.elapsedRealtime() - uptimeAtSync);
	}

	private synchronized void updateFreeProduct() {
		List<Product> products = new ProductStore(context).getFreeWithAdsProducts();
		if (products == null || products.isEmpty()) {
			return;
		}
		// For example, server time 1,000,000,000,000 ms is period 11574; with three products,
		// 11574 % 3 = 0 picks the first, which expires at 1,000,080,000,000.
		long period = currentServerTime() / FREE_PERIOD_MILLIS;
		// The choice depends on list position, so adding or reordering products changes which one
		// a period gets.
		Product product = products.get((int) (period % products.size()));
		long expiry = (period + 1) * FREE_PERIOD_MILLIS;
		// A re-sync within the same period matches both stored values, so the use count survives;
		// a new product or period resets it to 0.
		boolean isNew = settings.getFreeProduct() != (int) product.getId() || settings.getFreeProductExpDtm() != expiry;
		if (isNew) {
			settings.setFreeProduct((int) product.getId());
			settings.setFreeProductExpDtm(expiry);
			settings.setFreeProdUsages(0);
		}
		// Every sync notifies, with isNew false when nothing changed; the callbacks run on the
		// sync thread.
		for (ProductListener listener : new ArrayList<ProductListener>(listeners)) {
			listener.onProductChanged(product, isNew);
		}
	}

	/**
	 * Milliseconds of server time left on the free product; 0 before a sync or after expiry.
	 */
	public long getRemainingTime() {
		if (!synced) {
			return 0;
		}
		return Math.max(0, settings.getFreeProductExpDtm() - currentServerTime());
	}

	/**
	 * Takes left on the free product; 0 before a sync, once expired, or when all are used.
	 */
	public int getRemainingUses() {
		if (getRemainingTime() <= 0) {
			return 0;
		}
		// Clamped at 0: with 5 uses recorded the answer is 0, and with 1 it is 2.
		return Math.max(0, MAX_USES - settings.getFreeProdUsages());
	}

	public void incrementUsage() {
		// Counts past MAX_USES too; getRemainingUses clamps the result.
		settings.setFreeProdUsages(settings.getFreeProdUsages() + 1);
	}

	/**
	 * The network of the last ad watched, or null when none was recorded.
	 */
	public AdNetwork getAdNetwork() {
		String name = settings.getLastVideoAdNet();
		if (name == null || name.length() == 0) {
			return null;
		}
		// An unknown stored name gives null instead of throwing.
		try {
			return AdNetwork.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public void setAdNetwork(AdNetwork network) {
		settings.setLastVideoAdNet(network.name());
	}
}
