// Stands in for PRDownloader's DownloadRequest. Written for this project from its caller,
// ContentDownloader. It does the real download: HttpURLConnection on a background thread into
// dirPath/fileName (through fileName + ".temp", renamed on success), with every callback posted
// on the main thread. It never pauses or cancels.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * start runs each download on its own new thread. The bytes go to fileName.temp under dirPath,
 * which is renamed to fileName only after the whole body is read. Every listener call is posted to
 * the main looper's Handler, including onError after the temp file is deleted.
 */
public class DownloadRequest {

    private static final AtomicInteger lastId = new AtomicInteger();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /** Kept for the call chain; this request never pauses. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    /** Kept for the call chain; this request is never cancelled. */
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Starts the download on a new thread and returns its id. */
    public int start(final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(listener);
            }
        }).start();
        // The id comes from a process-wide counter, is returned before the download has begun, and
        // is never used by this class again.
        return lastId.incrementAndGet();
    }

    private void download(final OnDownloadListener listener) {
        if (onStartOrResumeListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStartOrResumeListener.onStartOrResume();
                }
            });
        }
        File dir = new File(dirPath);
        File temp = new File(dir, fileName + ".temp");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            URLConnection opened = new URL(url).openConnection();
            if (!(opened instanceof HttpURLConnection))
                throw new IOException("Not an HTTP URL: " + url);
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + url);
            final long totalBytes = connection.getContentLengthLong();
            long currentBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    currentBytes += read;
                    if (onProgressListener != null) {
                        final Progress progress = new Progress(currentBytes, totalBytes);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onProgressListener.onProgress(progress);
                            }
                        });
                    }
                }
            }
            if (!temp.renameTo(new File(dir, fileName)))
                throw new IOException("Cannot rename " + temp + " to " + fileName);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete();
                }
            });
        } catch (IOException e) {
            temp.delete();
            final Error error = new Error(e.toString());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
