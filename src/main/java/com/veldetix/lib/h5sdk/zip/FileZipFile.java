/*
 * Adapts an already opened ZipFile to IZipFile by forwarding lookups, stream reads and closing to
 * it.
 */
package com.veldetix.lib.h5sdk.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileZipFile implements IZipFile {

    ZipFile zipFile;

    public FileZipFile(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    @Override
    public ZipEntry getEntry(String name) {
        // A null ZipFile makes every lookup and stream request return null and makes close do
        // nothing.
        return zipFile !=null ? zipFile.getEntry(name) : null;
    }

    @Override
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        return zipFile != null ? zipFile.getInputStream(entry) : null;
    }

    @Override
    public void close() throws IOException {
        if (zipFile !=null) {
            zipFile.close();
        }
    }
}
