/*
 * Holds app-wide constants; IMAGE_CACHE_SIZE works out to 10,485,760 bytes.
 */
package app.playlist;

public class Constants {
    /**
     * Disk cache of each Volley image queue, in bytes.
     */
    public static final int IMAGE_CACHE_SIZE = 10 * 1024 * 1024;
}
