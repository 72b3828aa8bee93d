/*
 * Empty subclass giving the shared web view activity a class in this package.
 */
package app;

public class SimpleWebViewActivity extends
        com.a4.multiclip.SimpleWebViewActivity {
}
