// Stands in for PRDownloader's PRDownloader entry point. Written for this project from its caller,
// ContentDownloader; it needs no initialize().
package com.downloader;

public class PRDownloader {

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
