package com.lanlaza.nexplayerunityplugin;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;

/**
 * The entries of one or more expansion zips; an entry of a later (patch) file replaces one of the
 * same name in an earlier (main) file. Only stored entries can be opened, as their bytes lie in the
 * zip as they are.
 */
public class ZipResourceFile {
    private final HashMap<String, File> mEntryFiles = new HashMap<String, File>();
    private final HashMap<String, ZipArchiveEntry> mEntries = new HashMap<String, ZipArchiveEntry>();

    void addPatchFile(File file) throws IOException {
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                mEntryFiles.put(entry.getName(), file);
                mEntries.put(entry.getName(), entry);
            }
        }
    }

    /**
     * Returns null when the entry is missing or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        ZipArchiveEntry entry = mEntries.get(assetPath);
        if (entry == null || entry.getMethod() != ZipEntry.STORED) {
            return null;
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mEntryFiles.get(assetPath), ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getSize());
    }
}
