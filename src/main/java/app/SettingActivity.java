/*
 * Empty subclass giving the shared settings activity a class in this package.
 */
package app;

public class SettingActivity extends com.a4.multiclip.SettingActivity {

}
