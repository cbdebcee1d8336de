package com.raltevik.crt.ext.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file downloaded to a path.
 */
public class FileResourceEntry extends Downloader.ResourceEntry {
    private final String _destPath;

    /**
     * size is the expected download length, used for the progress only when the server sends no
     * length (0: unknown); md5 is not checked.
     */
    public FileResourceEntry(String url, String destPath, int size, String md5) {
        super(url, size);
        _destPath = destPath;
    }

    @Override
    void store(InputStream in) throws IOException {
        // Runs on the download thread. On a retry, FileOutputStream truncates the file, so it is
        // written again from the start.
        Downloader.copyToFile(in, new File(_destPath));
    }
}
