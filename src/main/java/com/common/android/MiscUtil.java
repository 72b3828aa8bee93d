package com.common.android;

import android.content.ContentResolver;
import android.net.Uri;

import com.common.android.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class MiscUtil {
    /**
     * Longest name in UTF-8 bytes: file systems take 255, and the download's temporary file adds
     * a suffix to the name.
     */
    private static final int MAX_FILENAME_BYTES = 200;

    public static byte[] bytesWithContentsOfInputStream(InputStream srcStream) {
        // Forwards the arguments unchanged to StreamUtil.
        return StreamUtil.bytesWithContentsOfInputStream(srcStream);
    }

    public static byte[] bytesWithContentsOfInputStream(InputStream srcStream, long maxLen) {
        return StreamUtil.bytesWithContentsOfInputStream(srcStream, maxLen);
    }

    /**
     * Reads at most maxLen bytes of the content at uri. Returns null when it cannot be read.
     */
    public static byte[] bytesWithContentsOfUri(Uri uri, long maxLen, ContentResolver cr) {
        InputStream in = null;
        try {
            in = cr.openInputStream(uri);
            return in == null ? null : StreamUtil.bytesWithContentsOfInputStream(in, maxLen);
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Replaces the characters that common file systems refuse in a name (path separators,
     * ":*?\"<>|" and control characters) with "_", and shortens the name, keeping its extension,
     * to fit MAX_FILENAME_BYTES. directoryPath is the folder the file goes in; these rules hold for
     * every volume the app writes to.
     */
    public static String makeFilenameFileSystemSafe(String filename, String directoryPath) {
        String name = filename.replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_");
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "_" + name;
        }

        int dot = name.lastIndexOf('.');
        String extension = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
        String base = name.substring(0, name.length() - extension.length());
        Charset utf8 = Charset.forName("UTF-8");
        while (base.length() > 1 && (base + extension).getBytes(utf8).length > MAX_FILENAME_BYTES) {
            base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
        }
        return base + extension;
    }
}
