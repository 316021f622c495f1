/*
 * Serializable pair of a file's display name and its download URL, read by ContentDownloader.
 */
package com.melvovan.avsignapp.utilities.ContentDownloadUtils;

import java.io.Serializable;

public class DownloadFileInfo implements Serializable {
    private String FILE_NAME;
    private String FILE_URL;

    public DownloadFileInfo(String FILE_NAME, String FILE_URL) {
        this.FILE_NAME = FILE_NAME;
        this.FILE_URL = FILE_URL;
    }

    // File name without its extension
    String getFILE_NAME() {
        // Cuts at the last dot, so "promo.v2.mp4" gives "promo.v2"; a name with no dot is returned
        // unchanged.
        if (this.FILE_NAME.contains("."))
            return this.FILE_NAME.substring(0, this.FILE_NAME.lastIndexOf('.'));
        else
            return this.FILE_NAME;
    }

    String getFILE_URL() {
        return this.FILE_URL;
    }
}
