/*
 * Unpacks a zip archive into a folder beside it that takes the archive's name, and deletes a file
 * or a whole folder tree. Both methods work on plain paths and keep no state between calls.
 * extractZip opens the archive before it creates anything on disk, then streams every entry out
 * through one reused buffer. deleteFile works depth first, so each folder is emptied before its
 * own delete is attempted.
 */
package tv.evtario.movieridefx.setup;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip extraction and file deletion for templates and rendered videos.
 */
public class ZipUtils {

	private static final String logTag = ZipUtils.class.getName();

	/**
	 * Extracts the zip next to itself, into a folder named after it: "a/IronMan.zip" goes to
	 * "a/IronMan/". Returns false when the zip cannot be read or written out.
	 */
	public boolean extractZip(String zipPath) {
		File zipFile = new File(zipPath);
		String name = zipFile.getName();
		int dot = name.lastIndexOf('.');
		// The extension is cut at the last dot only when that dot is not the first character, so
		// "a/b.c.zip" extracts to "a/b.c" and a file named ".zip" keeps its whole name as the
		// folder name.
		File target = new File(zipFile.getParentFile(), dot > 0 ? name.substring(0, dot) : name);
		ZipFile zip = null;
		try {
			// ZipFile refuses what is not a readable zip before any folder is made
			zip = new ZipFile(zipFile);
			// Nothing already in the target is cleared first; files whose names match entries are
			// overwritten and all other files stay.
			target.mkdirs();
			byte[] buffer = new byte[8192];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(target, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// A file entry can come before its folder entry, or with no folder entry at all,
				// so each file's parent folder is made here.
				out.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
				try {
					int len;
					while ((len = in.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
				} finally {
					// Closing the buffered stream flushes its last bytes to the file, so it is
					// closed even when the copy throws.
					os.close();
					in.close();
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(logTag, "Could not extract " + zipPath, e);
			// Entries written before the failure stay on disk; the caller only learns that
			// extraction did not finish.
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it. A missing path is left as it is.
	 */
	public static void deleteFile(String path) {
		deleteRecursive(new File(path));
	}

	private static void deleteRecursive(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion; the
		// delete that follows does nothing for a path that does not exist.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
