/*
 * Reads and writes product rows in the products table through the shared database helper.
 * readProduct turns each row into a Product, and saveProduct turns a Product back into column
 * values. The two list queries and the sku lookup follow one pattern: query ordered by sort_order,
 * map the rows, log any exception, and close the cursor in finally. Exceptions raised while
 * querying or mapping are logged, not thrown, and show up as a null result, a partial list or
 * false. State and type are kept as enum names in text columns, so saving uses name() and reading
 * uses valueOf.
 */
package tv.evtario.movieridefx.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.evtario.movieridefx.db.ProductDatabase;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.model.TemplateType;

public class ProductStore {
	private static final String TAG = ProductStore.class.getName();
	private Context context;

	public ProductStore(Context ctx) {
		this.context = ctx;
	}
	
	/**
	 * Returns the rows whose active is 1, in sort_order. The result is null if the query throws,
	 * and holds only the rows read so far if mapping a later row throws. For example, three active
	 * rows where the second has an unknown state name give a one-element list.
	 */
	public List<Product> getActiveProducts() {
		ProductDatabase helper = ProductDatabase.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c = null;
		try {
			List<Product> products = null;
			try {
				String where = "active = 1";
				c = db.query("products", null, where, null, null, null, "sort_order");
				products = new ArrayList<Product>();
				while(c.moveToNext()) {
					Product p = readProduct(c);
					products.add(p);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "Could not load products from db.", e);
			}
			return products;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	
	/**
	 * Works like getActiveProducts but filters on free_with_ads = 1, the value saveProduct writes
	 * when isFreeWithAds is true.
	 */
	public List<Product> getFreeWithAdsProducts() {
		ProductDatabase helper = ProductDatabase.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c = null;
		try {
			List<Product> products = null;
			try {
				String where = "free_with_ads = 1";
				c = db.query("products", null, where, null, null, null, "sort_order");
				products = new ArrayList<Product>();
				while(c.moveToNext()) {
					Product p = readProduct(c);
					products.add(p);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "Could not load products from db.", e);
			}
			return products;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The sku is bound as a parameter. Because sku is UNIQUE, at most one row matches, and the
	 * result is null when no row matches or when the query or mapping fails.
	 */
	public Product getProductBySku(String sku) {
		Log.d(TAG, "Loading product with sku " + sku);
		ProductDatabase helper = ProductDatabase.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;
		try {
			Product p = null;
			try {
				String where = "sku = ?";
				String[] params = { sku };
				c = db.query("products", null, where, params, null, null, "sort_order");
				if (c.moveToNext()) {
					p = readProduct(c);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "Could not load product by sku from db.", e);
			}
			return p;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	
	/**
	 * Columns are found by name, so the query must select every column (a null projection), as all
	 * callers do. A SQL NULL in an int column reads as 0, so a missing
	 * next_episode_image_resource_id becomes 0.
	 */
	private Product readProduct(Cursor c) {
		long id = c.getLong(c.getColumnIndex("id"));
		String sku = c.getString(c.getColumnIndex("sku"));
		String name = c.getString(c.getColumnIndex("name"));
		int version = c.getInt(c.getColumnIndex("version"));
		String storePoster = c.getString(c.getColumnIndex("store_poster"));
		String previewClip = c.getString(c.getColumnIndex("preview_clip"));
		String template = c.getString(c.getColumnIndex("template"));
		boolean active = c.getInt(c.getColumnIndex("active")) != 0;
		int sortOrder = c.getInt(c.getColumnIndex("sort_order"));
		String stateStr = c.getString(c.getColumnIndex("state"));
		String typeStr = c.getString(c.getColumnIndex("type"));
		int freeWithAds = c.getInt(c.getColumnIndex("free_with_ads"));
		String nextEpisodeSku = c.getString(c.getColumnIndex("next_episode_sku"));
		int nextEpisodeImageResourceId = c.getInt(c.getColumnIndex("next_episode_image_resource_id"));
		Product p = new Product();
		p.setId(id);
		p.setSku(sku);
		p.setName(name);
		p.setVersion(version);
		p.setStorePoster(storePoster);
		p.setPreviewClip(previewClip);
		p.setTemplate(template);
		p.setActive(active);
		p.setSortOrder(sortOrder);
		p.setNextEpisodeSku(nextEpisodeSku);
		p.setNextEpisodeImageResourceId(nextEpisodeImageResourceId);
		
		// Only the exact value 1 counts as free with ads; any other stored number reads as false.
		p.setFreeWithAds(freeWithAds == 1);
		
		// valueOf throws on a null name or one that is not a constant, and the caller's catch
		// turns that into a missing product or a shortened list.
		Availability state = Availability.valueOf(stateStr);
		TemplateType type = TemplateType.valueOf(typeStr);
		
		if (state == null) {
			state = Availability.Unknown;
		}
		
		p.setState(state);
		p.setType(type);
		return p;
	}
	
	/**
	 * Relies on the UNIQUE sku: replace deletes any row with this sku and inserts a new one with
	 * the product's own id and all of its columns. Returns whether the row was written.
	 */
	public boolean saveProduct(Product p) {
		ProductDatabase helper = ProductDatabase.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			try {
				ContentValues values = new ContentValues();	
				values.put("id", p.getId());
				values.put("sku", p.getSku());
				values.put("name", p.getName());
				values.put("version", p.getVersion());
				values.put("store_poster", p.getStorePoster());
				values.put("preview_clip", p.getPreviewClip());
				values.put("template", p.getTemplate());
				// The boolean is bound as 1 or 0, which matches the != 0 check in readProduct.
				values.put("active", p.isActive());
				values.put("sort_order", p.getSortOrder());
				// State and type must be non-null here; a NullPointerException is caught below and
				// the method returns false.
				values.put("state", p.getState().name());
				values.put("type", p.getType().name());
				values.put("next_episode_sku", p.getNextEpisodeSku());
				values.put("free_with_ads", p.isFreeWithAds() ? 1 : 0);
				values.put("next_episode_image_resource_id", p.getNextEpisodeImageResourceId());
				
				// replace returns the new row id, or -1 when the write fails.
				return db.replace("products", null, values) != -1;
			} catch (Exception e) {
				Log.e(TAG, "Could not update product in db.", e);
				return false;
			}
		} finally {
		}	
	}
}
