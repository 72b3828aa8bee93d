/*
 * Writes a multipart/form-data body to any OutputStream, one part at a time. Each part is framed
 * as "--boundary", CRLF, headers, a blank line, the raw data and CRLF. finish appends the closing
 * "--boundary--" line, so it must come after the last part. Field names and file names go through
 * the caller's UrlEncoder before they are put in quotes. generateBoundary supplies a random
 * boundary string.
 */
package com.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class MultipartFormDataBuilder {
    private static final Random random = new Random();

    /**
     * Hashes 8 random bytes followed by the UTF-8 bytes of the current time in milliseconds with
     * MD5. It returns 32 lowercase hex digits, an underscore and that time string. It returns null
     * if MD5 or UTF-8 is not available.
     */
    public static String generateBoundary() {
        String result = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return result;
        }
        byte[] buf = new byte[8];
        random.nextBytes(buf);
        digest.update(buf);
        String ts = "" + System.currentTimeMillis();
        byte[] raw = null;
        try {
            raw = digest.digest(ts.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return result;
        }
        StringBuffer sb = new StringBuffer();
        for (byte b : raw) {
            int x = b & 0xff;
            // Pads single-digit values so every byte gives two hex digits: byte -1 becomes 255 and
            // "ff", and byte 10 becomes "a", padded to "0a".
            if(x<16) sb.append("0");
            sb.append(Integer.toHexString(x));
        }
        sb.append("_");
        sb.append(ts);
        result = sb.toString();
        return result;
    }

    public interface UrlEncoder {
        String encode(String value);
    }

    private String boundary;
    private OutputStream outputStream;
    private UrlEncoder urlEncoder;

    private MultipartFormDataBuilder()
    {
    }

    public MultipartFormDataBuilder(String aBoundary, OutputStream aStream,
                                    UrlEncoder anEncoder)
    {
        boundary = aBoundary;
        outputStream = aStream;
        urlEncoder = anEncoder;
    }

    public String getBoundary()
    {
        return boundary;
    }

    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    public UrlEncoder getUrlEncoder()
    {
        return urlEncoder;
    }

    /**
     * Every name and filename passes through here, so the encoder given to the constructor must be
     * non-null before any part is added.
     */
    protected String urlEncode(String value)
    {
        return getUrlEncoder().encode(value);
    }

    /**
     * Writes a plain field with only a Content-Disposition header. The data bytes are written
     * unchanged, so their encoding is up to the caller.
     */
    public void addPart(String name, byte[] data) throws IOException
    {
        appendBoundary();
        appendString("Content-Disposition: form-data; name=\"" +
                urlEncode(name) + "\"");
        appendNewLine();
        appendNewLine();
        outputStream.write(data);
        appendNewLine();
    }

    /**
     * Like addPart, but adds a filename to the disposition and a Content-Type header. contentType
     * is written as given and is not encoded.
     */
    public void addFilePart(String name, byte[] data, String filename,
                            String contentType) throws IOException
    {
        appendBoundary();
        appendString("Content-Disposition: form-data; name=\"" +
                urlEncode(name) + "\"; filename=\"" + urlEncode(filename) +
                "\"");
        appendNewLine();
        appendString("Content-Type: " + contentType);
        appendNewLine();
        appendNewLine();
        outputStream.write(data);
        appendNewLine();
    }

    /**
     * Same framing as the byte-array overload, but the body is copied from inputStream until it
     * ends. The input stream is not closed here.
     */
    public void addFilePart(String name, InputStream inputStream,
                            String filename,
                            String contentType) throws IOException
    {
        appendBoundary();
        appendString("Content-Disposition: form-data; name=\"" +
                urlEncode(name) + "\"; filename=\"" + urlEncode(filename) +
                "\"");
        appendNewLine();
        appendString("Content-Type: " + contentType);
        appendNewLine();
        appendNewLine();
        copyStream(outputStream, inputStream);
        appendNewLine();
    }

    /**
     * Writes the closing delimiter, which has two extra dashes, so no part may be added after
     * this. flush pushes buffered bytes to the stream but does not close it.
     */
    public void finish() throws IOException
    {
        appendString("--");
        appendString(boundary);
        appendString("--");
        appendNewLine();
        outputStream.flush();
    }

    protected void appendBytes(byte[] bytes) throws IOException
    {
        outputStream.write(bytes);
    }

    protected void appendString(String text) throws IOException
    {
        // All framing text is written as UTF-8.
        appendBytes(text.getBytes("UTF-8"));
    }

    protected void appendBoundary() throws IOException
    {
        appendString("--");
        appendString(boundary);
        appendNewLine();
    }

    protected void appendNewLine() throws IOException
    {
        appendString("\r\n");
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. A read of 0 bytes writes nothing and the
     * loop reads again.
     */
    protected void copyStream(OutputStream output, InputStream input)
            throws IOException
    {
        byte[] tmp = new byte[1024];
        for (;;) {
            int n = input.read(tmp);
            if (n == -1) break;
            output.write(tmp, 0, n);
        }
    }

}
