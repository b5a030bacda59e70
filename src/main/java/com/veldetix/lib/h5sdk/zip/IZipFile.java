package com.veldetix.lib.h5sdk.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * A zip of game resources that H5Sdk answers the page's requests from.
 */
public interface IZipFile {
    ZipEntry getEntry(String name);

    InputStream getInputStream(ZipEntry entry) throws IOException;

    void close() throws IOException;
}
