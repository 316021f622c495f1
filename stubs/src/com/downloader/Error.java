// Stands in for PRDownloader's Error. Written for this project from its caller, ContentDownloader,
// which only receives it; the message says what failed.
package com.downloader;

public class Error {

    private final String message;

    Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
