/*
 * Empty subclass giving the shared download activity a class in this package.
 */
package app;

public class DownloadActivity extends com.a4.multiclip.DownloadActivity {
}
