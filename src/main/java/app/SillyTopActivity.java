/*
 * Empty subclass giving the shared SillyTopActivity a class in this package.
 */
package app;

public class SillyTopActivity extends com.a4.multiclip.SillyTopActivity{
}
