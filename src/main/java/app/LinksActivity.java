/*
 * Empty subclass giving the shared links activity a class in this package.
 */
package app;

public class LinksActivity extends com.a4.multiclip.LinksActivity {
}
