/*
 * Callbacks for a resource zip download: progress, the saved file path, or failure.
 */
package com.veldetix.lib;

/**
 * Hears how GameUpdate.downloadResZip goes.
 */
public interface IDownloadListener {
    void onDownloadSuccess(String filePath);

    void onDownloading(int progress);

    void onDownloadFailed();
}
