/*
 * Reads a zip archive packaged in assets, where only sequential reading is possible. The
 * constructor scans the archive once to map each non-directory entry name to its entry. Each
 * stream request then reopens the asset and scans forward to the entry with the same name.
 */
package com.veldetix.lib.h5sdk.zip;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class Desc : 打包到 asset 目录下的文件的 zip 读取类，只能走顺序的读取
 */
public class AssetZipFile implements IZipFile {
    Map<String, ZipEntry> entries;
    String assetRes;
    AssetManager assetManager;
    public AssetZipFile(AssetManager assetManager, String assetRes) throws IOException {
        this.assetRes = assetRes;
        this.assetManager = assetManager;
        ZipInputStream zip = new ZipInputStream(assetManager.open(assetRes));
        entries = new LinkedHashMap<>();
        ZipEntry zipEntry;
        while ((zipEntry = zip.getNextEntry()) != null) {
            if (zipEntry.isDirectory()) {
                continue;
            }
            // A repeated name keeps only its last entry, while the map order stays that of its
            // first appearance.
            entries.put(zipEntry.getName(), zipEntry);
        }
        zip.close();
    }

    @Override
    public ZipEntry getEntry(String name) {
        return entries.get(name);
    }

    @Override
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        ZipInputStream zip = new ZipInputStream(assetManager.open(assetRes));
        ZipEntry zipEntry;
        while ((zipEntry = zip.getNextEntry()) != null) {
            if (zipEntry.isDirectory()) {
                continue;
            }
            if (zipEntry.getName().equals(entry.getName())) {
                // The stream is left positioned at this entry's data, and closing it closes the
                // asset stream.
                return zip;
            }
        }
        zip.close();
        return null;
    }

    @Override
    public void close() throws IOException {

    }
}
