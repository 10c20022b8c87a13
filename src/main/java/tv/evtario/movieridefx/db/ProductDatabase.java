/*
 * Opens the app's SQLite product database through one shared helper and defines the products
 * table. On first creation it builds the table and passes the open database to the content
 * installer to seed rows. On any version change it drops the table and builds it again, so the
 * stored rows, including purchase states, are replaced by the seeded ones.
 */
package tv.evtario.movieridefx.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import tv.evtario.movieridefx.setup.ContentInstaller;

public class ProductDatabase extends SQLiteOpenHelper {

	
	private static final String TAG = ProductDatabase.class.getName();
	private static ProductDatabase instance;

	private Context appContext;
	
	/**
	 * The application context is kept so the shared instance does not hold on to the calling
	 * activity.
	 */
	public static ProductDatabase getInstance(Context ctx) {
		if (instance == null) {
			instance = new ProductDatabase(ctx.getApplicationContext());
		}
		return instance;
	}
	
	private ProductDatabase(Context context) {
		// Raising the version number 30 makes onUpgrade run on devices whose database file has an
		// older version.
		super(context, "movieridefx", null, 30);
		appContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE products (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"sku VARCHAR(45) NOT NULL UNIQUE, " +
				"name VARCHAR(45) NULL, " +
				"version INT NULL, " +
				"store_poster VARCHAR(45) NULL, " +
				"preview_clip VARCHAR(45) NULL, " +
				"template VARCHAR(45) NULL, " +
				"active TINYINT(1) NULL, " +
				"sort_order INT NULL, "+
				"state VARCHAR(20) NULL, " +
				"type VARCHAR(25) NULL, " +
				"free_with_ads INT NULL, "+
				"next_episode_sku VARCHAR(45) NULL, " +
				"next_episode_image_resource_id INT NULL" +
				")";
		Log.d(TAG, sql);
		db.execSQL(sql);
		ContentInstaller ci = new tv.evtario.movieridefx.setup.ContentInstaller(appContext);
		// Seeding uses the db passed in, because SQLiteOpenHelper refuses a recursive
		// getWritableDatabase call made from inside onCreate.
		ci.seedProducts(db);
		
		ci.upgradeBundledContent();

	}

	@Override	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database.");
		db.execSQL("drop table if exists products"); 
		onCreate(db);
	}
}
