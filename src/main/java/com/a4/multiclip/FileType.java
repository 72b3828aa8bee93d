package com.a4.multiclip;

import android.content.ContentResolver;
import android.net.Uri;

import com.common.android.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class FileType {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_MOVIE   = 1;
    public static final int TYPE_PDF     = 2;
    public static final int TYPE_IMAGE   = 3;

    public static List<String> imageExtensions = Arrays.asList(
            "tiff",
            "",
            "gif",
            "jpeg", "jpg",
            "png",
            "bmp"
    );

    public static List<String> movieExtensions = Arrays.asList(
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    );

    /**
     * Get type of file by URI.
     *
     * @param uri	the URI
     * @return type of file
     */
    static public int fileTypeOfUri(Uri uri) {
        int fileType = TYPE_UNKNOWN;

        final String basename = uri.getLastPathSegment();
        if (null != basename) {
            final int extPos = basename.lastIndexOf('.');
            if (extPos > 0) {
                final String ext = basename.substring(extPos + 1);

                if ("pdf".equals(ext)) {
                    fileType = TYPE_PDF;
                } else if (movieExtensions.contains(ext)) {
                    fileType = TYPE_MOVIE;
                } else if (imageExtensions.contains(ext)) {
                    fileType = TYPE_IMAGE;
                }
            }
        }

        return fileType;
    }

    private static boolean bytesCompare(byte[] a, byte[] b) {
        if (a.length < b.length) {
            return false;
        }
        for (int i = 0, n = b.length; i < n; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get path extension from a byte array specifying the file header.
     *
     * @param data
     * @return a path extension, or null if failed to determine.
     */
    private static String pathExtensionForImageRepresentation(byte[] data) {
        if (bytesCompare(data, new byte[] {})) {
            return "jpg";
        }
        if (bytesCompare(data, new byte[] {})) {
            return "png";
        }
        if (bytesCompare(data, new byte[] {}) ||
                bytesCompare(data, new byte[] {})) {
            return "tiff";
        }
        if (bytesCompare(data, new byte[] {})) {
            return "gif";
        }
        if (bytesCompare(data, new byte[] {})) {
            return "bmp";
        }
        return null;
    }

    /**
     * Get path extension for an image file.
     *
     * @param imagePath the image file
     * @return a path extension, or null if failed to determine
     */
    public static String pathExtensionForImageFile(File imagePath) {
        byte[] data = null;
        try {
            final FileInputStream inputStream = new FileInputStream(imagePath);
            final long n = 8;
            data = MiscUtil.bytesWithContentsOfInputStream(inputStream, n);
        } catch (FileNotFoundException e) {
            return null;
        }
        return pathExtensionForImageRepresentation(data);
    }

    /**
     * Get path extension for an image.
     *
     * @param uri an URI that specifies an image resource
     * @param cr Content Resolver
     * @return a path extension suitable for the image URI, or null if failed to determine.
     */
    public static String pathExtensionForImageAtUri(Uri uri, ContentResolver cr) {
        final long n = 8;
        byte[] data = MiscUtil.bytesWithContentsOfUri(uri, n, cr);
        return pathExtensionForImageRepresentation(data);
    }
}
