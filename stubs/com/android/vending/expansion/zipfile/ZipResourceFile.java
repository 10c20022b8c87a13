/*
 * Replacement for the store's expansion-file zip reader, on java.util.zip. Entries of a later
 * (patch) file replace entries of the same name from an earlier one.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mFileName;
        final ZipFile mZipFile;
        final ZipEntry mEntry;

        ZipEntryRO(ZipFile zipFile, ZipEntry entry) {
            mZipFile = zipFile;
            mEntry = entry;
            mFileName = entry.getName();
        }
    }

    private final Map<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();
    private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

    ZipResourceFile() {
    }

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(new File(zipFileName));
    }

    void addPatchFile(File file) throws IOException {
        ZipFile zip = new ZipFile(file);
        zipFiles.add(zip);
        Enumeration<? extends ZipEntry> all = zip.entries();
        while (all.hasMoreElements()) {
            ZipEntry entry = all.nextElement();
            if (!entry.isDirectory()) {
                entries.put(entry.getName(), new ZipEntryRO(zip, entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.values().toArray(new ZipEntryRO[0]);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = entries.get(assetPath);
        return entry == null ? null : entry.mZipFile.getInputStream(entry.mEntry);
    }
}
