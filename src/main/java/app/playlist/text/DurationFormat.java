/*
 * Turns a count of seconds into a zero-padded minutes:seconds string for display, or returns a
 * fallback text when the count is not positive.
 */
package app.playlist.text;

/**
 * 再生時間の画面表示用フォーマット処理を提供します。
 */
public class DurationFormat {

    /**
     * フォーマットします。
     *
     * @param duration  秒数
     * @return フォーマットした再生時間
     */
    public static CharSequence format(int duration) {
        return format(duration, "??:??");
    }

    public static CharSequence format(int duration, String valueForUnknown) {
        // Minutes never roll over into hours, so 3725 seconds gives "62:05".
        if (duration > 0) {
            int min = duration / 60;
            int sec = duration % 60;
            valueForUnknown = String.format("%02d:%02d", min, sec);
        }
        return valueForUnknown;
    }
}
