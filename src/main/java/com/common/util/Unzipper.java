/*
 * Extracts every entry of a zip stream under a destination directory, creating folders as needed.
 * unzip builds a one-shot instance that holds the directory. Entries are read in stream order, and
 * each is written straight from the ZipInputStream to its file before the next one is fetched. An
 * entry whose canonical path falls outside the directory stops extraction with an IOException, and
 * files written before it remain.
 */
package com.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {

    public static void unzip(File destDir, InputStream inputStream) throws IOException, FileNotFoundException {
        new Unzipper(destDir).unzipStream(inputStream);
    }

    private File destDir;

    private Unzipper(File destDir) {
        this.destDir = destDir;
    }

    private void unzipStream(InputStream inputStream) throws IOException, FileNotFoundException {
        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                unzipEntry(zis, entry);
            }
        } finally {
            // Closing the ZipInputStream also closes the caller's inputStream, whether extraction
            // ends normally or by an exception.
            zis.close();
        }
    }

    private void unzipEntry(ZipInputStream zis, ZipEntry entry) throws FileNotFoundException, IOException {
        String filename = entry.getName();
        File destPath = new File(destDir, filename);
        // reject entries that would be written outside the destination directory
        String destDirPath = destDir.getCanonicalPath();
        String entryPath = destPath.getCanonicalPath();
        // The separator is appended so that a sibling such as /data/outx is not taken as inside
        // /data/out. The equals test lets through an entry that resolves to the directory itself.
        // Under /data/out, the entry "../x" resolves to /data/x and is rejected.
        if (!entryPath.equals(destDirPath) && !entryPath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + filename);
        }
        if (entry.isDirectory()) {
            if (!destPath.isDirectory()) {
                // mkdirs makes every missing level, so the order of directory entries does not matter.
                destPath.mkdirs();
            }
        } else {
            // An existing file at this path is overwritten. Missing parent folders are made first.
            destPath.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            try {
                int count;
                // zis.read returns -1 at the end of the current entry, not at the end of the whole
                // archive.
                while ((count = zis.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        }
    }
}
