// Stands in for PRDownloader's OnProgressListener. Written for this project from its caller, ContentDownloader.
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
