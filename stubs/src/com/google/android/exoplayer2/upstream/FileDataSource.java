// Stands in for ExoPlayer 2's FileDataSource (written for this project from its callers; no
// decoding): open() really opens the local file (read-only) and keeps it open until close();
// a missing or unreadable file throws FileDataSourceException.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

    private RandomAccessFile file;
    private Uri uri;

    public FileDataSource() {
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            uri = dataSpec.uri;
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                throw new FileDataSourceException(e);
            } finally {
                file = null;
            }
        }
    }

    public static final class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
