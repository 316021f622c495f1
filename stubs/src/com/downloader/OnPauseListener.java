// Stands in for PRDownloader's OnPauseListener. Written for this project from its caller, ContentDownloader.
package com.downloader;

public interface OnPauseListener {

    void onPause();
}
