package com.raltevik.crt.ext.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip that is downloaded and unpacked into a folder as it arrives.
 */
public class ZipResourceEntry extends Downloader.ResourceEntry {
    private final String _destDir;

    /**
     * size is the expected download length, used for the progress only when the server sends no
     * length (0: unknown); unpackedSize is not checked.
     */
    public ZipResourceEntry(String url, String destDir, int size, int unpackedSize) {
        super(url, size);
        _destDir = destDir;
    }

    @Override
    void store(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        // Files are written as the body streams in. A failure part way leaves the earlier files,
        // and a retry writes them again over the top.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            File file = new File(_destDir, entry.getName());
            if (entry.isDirectory()) {
                // Folders are made here. Files make their own folder in copyToFile.
                file.mkdirs();
            } else {
                Downloader.copyToFile(zip, file);
            }
        }
    }
}
