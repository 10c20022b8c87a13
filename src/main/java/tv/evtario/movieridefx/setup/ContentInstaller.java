/*
 * Fills a products table with a fixed catalogue and installs the files that catalogue points to.
 * seedProducts inserts one row per item, building each poster and template path under the app's
 * files directory and each preview clip as an android.resource URI from a raw resource id.
 * upgradeBundledContent deletes and recreates the templates directory, copies every entry of the
 * APK expansion zip into it, then copies the bundled poster assets into store_posters. Both copy
 * helpers unzip any copied .zip in place. The "/templates" and "/store_posters" directories they
 * fill are the same ones the seeded rows reference. Nothing here forces the rows to be seeded
 * before or after the files are installed.
 */
package tv.evtario.movieridefx.setup;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.model.TemplateType;

public class ContentInstaller {

    /**
     * Fully qualified class name, used as the tag for every debug line this class logs.
     */
    private static final String logTag = ContentInstaller.class.getName();
	
	/**
	 * Supplies the files directory, the package name for preview URIs, the asset manager and the
	 * expansion zip lookup; every method depends on it.
	 */
	private Context context;
	
	public ContentInstaller(Context context) {
		this.context = context;
	}
    
    /**
     * Inserts 21 rows into products, one per literal block, through the caller's database. No
     * transaction is opened here. The return value of each insert is ignored, so a row rejected by
     * a constraint is skipped silently while the rest are still inserted. The numbers stay
     * consistent because each sort_order is unique, running from 1 up to 200.
     */
    public void seedProducts(SQLiteDatabase db) {
    	Log.d(logTag, "Importing initial data into db.");
    	
    	// The trailing slash lets each template value be a plain concatenation. For example,
    	// "IronMan" gives <filesDir>/templates/IronMan, the same directory upgradeBundledContent
    	// writes into.
    	String destPath = context.getFilesDir() + "/templates/";
    	String postersPath = context.getFilesDir() + "/store_posters/";
    	
    	// A fresh ContentValues is built for every row. Columns set for one item, such as
    	// next_episode_sku, therefore never leak into the following insert.
    	ContentValues cv = null;

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Iron Man");
    	cv.put("sku", "template.iron_man");
    	cv.put("sort_order", 1);
    	cv.put("store_poster", postersPath + "iron_man_poster_refl.png");
    	// The URI embeds the integer id from R.raw, so the stored string points at a resource of
    	// the build that ran the seeding.
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.iron_man_preview_480);
    	cv.put("template", destPath + "IronMan");
    	cv.put("version", 2);
    	// Availability and TemplateType are stored by constant name. Renaming an enum constant
    	// changes the text written here and breaks matches against rows already stored.
    	cv.put("state", Availability.Free.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	// free_with_ads is written explicitly as a boolean on every row, even where it is false.
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);
    	
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "School spirits");
    	cv.put("sku", "template.school_spirits");
    	cv.put("sort_order", 5);
    	cv.put("store_poster", postersPath + "school_spirits_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.school_spirits_preview_480);
    	cv.put("template", destPath + "SchoolSpirits");
    	cv.put("version", 1);
    	cv.put("state", Availability.Free.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);
    	
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Space Walk");
    	cv.put("sku", "template.spacewalk1");
    	cv.put("sort_order", 10);
    	cv.put("store_poster", postersPath + "spacewalk_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.spacewalk_preview_480);
    	cv.put("template", destPath + "Spacewalk");
    	cv.put("version", 3);
    	cv.put("state", Availability.Free.name());
    	cv.put("type", TemplateType.template_face_insert.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);
    	
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Thunder Bolt");
    	cv.put("sku", "template.thunder_bolt");
    	cv.put("sort_order", 20);
    	cv.put("store_poster", postersPath + "thunderbolt_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.thunderbolt_preview_480);
    	cv.put("template", destPath + "Thunderbolt");
    	cv.put("version", 1);
    	cv.put("state", Availability.Free.name());
    	cv.put("type", TemplateType.template_overlay_fx.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);
    	
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Dino Chase");
    	cv.put("sku", "template.dino_chase");
    	cv.put("sort_order", 30);
    	cv.put("store_poster", postersPath + "dino_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.dino_chase_preview_480);
    	cv.put("template", destPath + "Dinochase");
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);
    	
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Spell Caster");
    	cv.put("sku", "template.spell_caster");
    	cv.put("sort_order", 40);
    	cv.put("store_poster", postersPath + "spell_caster_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.spell_caster_preview_480);
    	cv.put("template", destPath + "SpellCaster");
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_overlay_fx.name());
    	// This is the first row with free_with_ads set to true; it is paired with state Available
    	// rather than Free.
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Transpod Splat");
    	cv.put("sku", "template.transpod_splat");
    	cv.put("sort_order", 50);
    	cv.put("store_poster", postersPath + "transpod_splat_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.transpod_splat_preview_480);
    	cv.put("template", destPath + "Transpod2");
    	cv.put("version", 2);
    	cv.put("state", Availability.Free.name());
    	// Links to another row only by sku text. "template.transpod_giant" is inserted further
    	// down with sort_order 120, so the target row does not exist yet when this one is written.
    	cv.put("next_episode_sku", "template.transpod_giant");
    	cv.put("type", TemplateType.template_body_insert.name());
    	// Stores a raw drawable resource id as an integer. Like the preview URIs, it is only
    	// meaningful for the build that seeded it.
    	cv.put("next_episode_image_resource_id", R.drawable.transpod_end_poster2);
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Lazerblade Battle");
    	cv.put("sku", "template.lazerblade_battle");
    	cv.put("sort_order", 60);
    	cv.put("store_poster", postersPath + "lazerblade_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.lazerblade_preview_480);
    	cv.put("template", destPath + "Lazerblade");
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_face_insert.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	// Service rows, this one and "feature.ad_free", put no template column. Their template
    	// value is whatever the table gives an omitted column.
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Free with video ads");
    	cv.put("sku", "service.free_with_ads");
    	cv.put("sort_order", 70);
    	cv.put("store_poster", postersPath + "free_movie_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.free_with_ads_promo);
    	cv.put("version", 1);
    	// This is the only row using the FreeWithAdsPromo state; its type is service rather than a
    	// template type.
    	cv.put("state", Availability.FreeWithAdsPromo.name());
    	cv.put("type", TemplateType.service.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);
    	
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Master of Storms");
    	cv.put("sku", "template.master_of_storms");
    	cv.put("sort_order", 80);
    	cv.put("store_poster", postersPath + "master_of_storms_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.master_of_storms_preview_480);
    	cv.put("template", destPath + "MasterofStorms");
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_overlay_fx.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Fairy Dust");
    	cv.put("sku", "template.fairy_dust");
    	cv.put("sort_order", 90);
    	cv.put("store_poster", postersPath + "fairy_dust_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.fairy_dust_preview_480);
    	cv.put("template", destPath + "FairyDust");
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_overlay_fx.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);
    	
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Khumba");
    	cv.put("sku", "template.khumba");
    	cv.put("sort_order", 100);
    	cv.put("store_poster", postersPath + "khumba_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.khumba_preview_480);
    	cv.put("template", destPath + "Khumba");
    	cv.put("version", 2);
    	cv.put("state", Availability.Free.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Splat Gun");
    	cv.put("sku", "template.splat_gun");
    	cv.put("sort_order", 110);
    	cv.put("store_poster", postersPath + "splat_gun_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.splat_gun_preview_480);
    	cv.put("template", destPath + "Splatgun");
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_overlay_fx.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Transpod Giant");
    	cv.put("sku", "template.transpod_giant");
    	cv.put("sort_order", 120);
    	cv.put("store_poster", postersPath + "transpod_giant_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.transpod_giant_preview_480);
    	// The template folder name differs from the sku: "template.transpod_giant" maps to
    	// Transpod1, while Transpod Splat maps to Transpod2.
    	cv.put("template", destPath + "Transpod1");
    	cv.put("version", 2);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Love Song");
    	cv.put("sku", "template.love_song");
    	cv.put("sort_order", 130);
    	cv.put("store_poster", postersPath + "love_song_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.love_song_preview_480);
    	cv.put("template", destPath + "Lovesong");
    	cv.put("version", 2);
    	cv.put("state", Availability.Free.name());
    	cv.put("type", TemplateType.template_face_insert.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Tactical Strike");
    	cv.put("sku", "template.tac_strike");
    	cv.put("sort_order", 140);
    	cv.put("store_poster", postersPath + "tacstrike_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.tacstrike_preview_480);
    	cv.put("template", destPath + "Tacstrike");
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_overlay_fx.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Go Ad Free");
    	cv.put("sku", "feature.ad_free");
    	cv.put("sort_order", 150);
    	cv.put("store_poster", postersPath + "ad_free_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.go_ad_free_preview);
    	cv.put("version", 1);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.service.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Space Wars (Extended Edition)");
    	cv.put("sku", "template.spacewars1");
    	cv.put("sort_order", 160);
    	cv.put("store_poster", postersPath + "spacewars_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.spacewars_preview_480);
    	cv.put("template", destPath + "Spacewars");
    	cv.put("version", 2);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "M Racer");
    	cv.put("sku", "template.m_racer");
    	cv.put("sort_order", 170);
    	cv.put("store_poster", postersPath + "m_racer_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.mracer_preview_480);
    	cv.put("template", destPath + "MRacer");
    	cv.put("version", 2);
    	cv.put("state", Availability.Available.name());
    	cv.put("type", TemplateType.template_face_insert.name());
    	cv.put("free_with_ads", true);
    	db.insert("products", null, cv);

    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Transpod Christmas");
    	cv.put("sku", "template.transpod_xmas");
    	cv.put("sort_order", 180);
    	cv.put("store_poster", postersPath + "transpod_xmas_poster_refl.png");
    	cv.put("preview_clip", "android.resource://" + context.getPackageName() + "/" + R.raw.transpod_xmas_preview_480);
    	cv.put("template", destPath + "TranspodXmas");
    	cv.put("version", 1);
    	cv.put("state", Availability.Free.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);

    	// The last row has no preview_clip and no template, carries the bare sku "deep" with no
    	// prefix, and is marked ComingSoon.
    	cv = new ContentValues();
    	cv.put("active", true);
    	cv.put("name", "Deep Adventure");
    	cv.put("sku", "deep");
    	cv.put("sort_order", 200);
    	cv.put("store_poster", postersPath + "deep_poster_refl.png");
    	cv.put("version", 1);
    	cv.put("state", Availability.ComingSoon.name());
    	cv.put("type", TemplateType.template_body_insert.name());
    	cv.put("free_with_ads", false);
    	db.insert("products", null, cv);
    }

	/**
	 * Replaces the template files wholesale but only overwrites posters. Old template files are
	 * removed before the copy; existing poster files stay and are replaced only where a bundled
	 * asset has the same name.
	 */
	public void upgradeBundledContent() {
    	Log.d(logTag, "Upgrading bundled content.");
    	
    	// No trailing slash here: both copy helpers add "/" before each file name.
    	String destPath = context.getFilesDir() + "/templates";
    	
    	// delete the old template files
    	ZipUtils.deleteFile(destPath);
    	
    	// The directory must exist again after the delete, because FileOutputStream cannot create
    	// missing parent directories. The mkdirs result is not checked.
    	File destinationDirectory = new File(destPath);
    	destinationDirectory.mkdirs();

    	// Errors during the expansion copy are caught and printed inside the helper. The poster
    	// copy below still runs even if no template was installed.
    	copyExpansionFiles(destPath);
    	
    	// copy the poster assets
    	
    	destPath = context.getFilesDir() + "/store_posters";
    	
    	// Created before copying because each poster is opened as a file directly inside this
    	// folder.
    	File posterFolder = new File(destPath);
    	posterFolder.mkdirs();
    	 
    	copyAssets("bundled/posters", destPath);
	}
    
    /**
     * Lists one level of the given asset folder and copies each entry to a file of the same name
     * under toPath. A single try wraps the whole loop, so the first exception stops every later
     * file from being copied. An empty listing copies nothing.
     */
    private void copyAssets(String fromPath, String toPath) {
        Log.d(logTag, "Copying assets from " + fromPath + " to " + toPath);
        
        try {
            String[] sourceFiles = context.getAssets().list(fromPath);
            
            for (String filename : sourceFiles) {
            	// Asset paths are relative to the assets root and use "/" as separator, matching
            	// the list call above.
            	String sourceFile = fromPath + "/" + filename;
            	String destinationFile = toPath + "/" + filename;
            	
            	Log.d(logTag, sourceFile + " -> " + destinationFile);
            	
                InputStream in = context.getAssets().open(sourceFile);
                FileOutputStream out = new FileOutputStream(destinationFile);
                // Streams the asset in 1 KB chunks, writing only the len bytes read each time,
                // until read reports no more data.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
                
    			// A copied .zip is handed to ZipUtils.extractZip. The archive is deleted only when
    			// extraction reports true, so a failed extraction leaves the .zip in the
    			// destination folder.
    			if (destinationFile.endsWith(".zip")) {
                	Log.d(logTag, "Unzipping " + destinationFile);
					ZipUtils ze = new ZipUtils();
    				boolean unzipSuccess = ze.extractZip(destinationFile);
    				if (unzipSuccess) {
    					ZipUtils.deleteFile(destinationFile);
    				}
    			}
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * Same copy-then-unzip loop as copyAssets, with the expansion zip as the source. Each entry's
     * mFileName is used both as the lookup key and as the destination name.
     */
    private void copyExpansionFiles(String toPath) {
        Log.d(logTag, "Copying assets from expansion files to " + toPath);
        
        try {
            // The arguments are the main expansion file version (64) and the patch version (0).
            // Entries are read from whatever expansion zip the library resolves for these
            // versions.
            ZipResourceFile apkExtensionFiles = APKExpansionSupport.getAPKExpansionZipFile(context, 64, 0);
            // Every entry is processed as a file. There is no check for directory entries or for
            // the type of file inside the expansion zip.
            ZipResourceFile.ZipEntryRO [] zipEntries = apkExtensionFiles.getAllEntries();
            
            for (ZipResourceFile.ZipEntryRO zipEntry: zipEntries) {
                InputStream in = apkExtensionFiles.getInputStream(zipEntry.mFileName);
            	// The entry name is appended verbatim. A name containing subfolders needs those
            	// folders to exist under toPath already; otherwise opening the output throws and
            	// the loop ends there.
            	String destinationFile = toPath + "/" + zipEntry.mFileName;
                FileOutputStream out = new FileOutputStream(destinationFile);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
                
    			// As with assets, a .zip from the expansion file is extracted and then deleted
    			// only on success. The expanded template folders come from this step.
    			if (destinationFile.endsWith(".zip")) {
                	Log.d(logTag, "Unzipping " + destinationFile);
					ZipUtils ze = new ZipUtils();
    				boolean unzipSuccess = ze.extractZip(destinationFile);
    				if (unzipSuccess) {
    					ZipUtils.deleteFile(destinationFile);
    				}
    			}
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
