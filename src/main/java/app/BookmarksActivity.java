/*
 * Empty subclass giving the shared bookmarks activity a class in this package.
 */
package app;

public class BookmarksActivity extends com.a4.multiclip.BookmarksActivity {
}
