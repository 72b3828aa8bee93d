/*
 * Empty subclass giving the shared splash activity a class in this package.
 */
package app;

public class SplashActivity extends com.a4.multiclip.SplashActivity {
}
