// Stands in for PRDownloader's OnStartOrResumeListener. Written for this project from its caller, ContentDownloader.
package com.downloader;

public interface OnStartOrResumeListener {

    void onStartOrResume();
}
