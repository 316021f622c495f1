// Stands in for PRDownloader's Progress. Written for this project from its caller,
// ContentDownloader, which reads the two fields.
package com.downloader;

public class Progress {

    public long currentBytes;
    /** From Content-Length; -1 when the server does not send it. */
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
