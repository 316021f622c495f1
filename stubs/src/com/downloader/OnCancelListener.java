// Stands in for PRDownloader's OnCancelListener. Written for this project from its caller, ContentDownloader.
package com.downloader;

public interface OnCancelListener {

    void onCancel();
}
