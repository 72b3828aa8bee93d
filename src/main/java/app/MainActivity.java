/*
 * Empty subclass giving the shared main activity a class in this package.
 */
package app;

public class MainActivity extends com.a4.multiclip.MainActivity {
}
