/*
 * Renders a byte count as a one-decimal string in decimal kilobytes, megabytes or gigabytes,
 * choosing the unit from the size.
 */
package app.playlist.text;

/**
 * 容量の画面表示を提供します。
 */
public class FileSizeFormat {

    /** キロバイト換算係数。 */
    public static final long KB = 1000;
    /** メガバイト換算係数。 */
    public static final long MB = 1000*1000;
    /** ギガバイト換算係数。 */
    public static final long GB = 1000*1000*1000;

    /**
     * 単位付きのファイルサイズを返します。
     *
     * <p>バイト数に応じて、以下の単位を使用します。
     * <ol>
     * <li>100,000バイト未満：キロバイト</li>
     * <li>100,000,000バイト未満：メガバイト</li>
     * <li>その他：ギガバイト</li>
     * </ol>
     *
     * @param size  サイズ（バイト）
     * @return  単位付きファイルサイズ
     */
    public static String format(long size) {
        // TODO 内部フォーマットと画面表示を分離したほうが良いかも
        String sizeString;
        float displaySize;
        // Each unit is kept until the value reaches 100 of it. For example, 99,999 bytes gives
        // "100.0 KB" after rounding, while 300,000 bytes gives "0.3 MB".
        if (size < 100*1000) {
            sizeString = "%.1f KB";
            displaySize = (float) size / KB;
        } else if (size < 100*1000*1000) {
            sizeString = "%.1f MB";
            displaySize = (float) size / MB;
        } else {
            sizeString = "%.1f GB";
            displaySize = (float) size / GB;
        }

        // String.format without a locale uses the device's default locale, so the decimal
        // separator can differ between devices.
        return String.format(sizeString, displaySize);
    }
}
