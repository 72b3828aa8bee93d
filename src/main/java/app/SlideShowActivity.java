/*
 * Empty subclass giving the shared slideshow activity a class in this package.
 */
package app;

public class SlideShowActivity extends com.a4.multiclip.slideshow.SlideShowActivity {
}
