/*
 * Encodes bytes as uppercase hex, two characters per byte with the high nibble first; byte 0x3A
 * gives "3A".
 */
package com.a4.multiclip.slideshow;

class Base16 {

    private final static char[] digitChars = "0123456789ABCDEF".toCharArray();

    public static String encode(final byte[] data) {
	final char[] hex = new char[data.length * 2];
	int j = 0;

	for (final byte b : data) {
	    // The byte is sign-extended to int, so the mask keeps only the high nibble; -1 gives "FF".
	    hex[j++] = digitChars[(b >>> 4) & 0xF];
	    hex[j++] = digitChars[b & 0xF];
	}

	return new String(hex);
    }

}
