// Stands in for PRDownloader's OnDownloadListener. Written for this project from its caller,
// ContentDownloader.
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
