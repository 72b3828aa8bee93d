/*
 * Builds a plain-text share intent aimed at the Facebook app package and uses the same intent to
 * test whether that app is installed.
 */
package com.common.android.intent.extapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.common.android.ApplicationLauncher;

public class Facebook implements ExtAppInterface {
    private static final String PACKAGE_NAME = "com.facebook.katana";

    /**
     * Created when the class loads; getInstance returns this one object.
     */
    private static Facebook sharedInstance = new Facebook();

    static public Facebook getInstance() {
        return sharedInstance;
    }

    public Intent newIntentToSendUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }

    /**
     * Because the intent is limited to the package, any activity that ApplicationLauncher finds
     * for it counts as the app being installed.
     */
    public boolean isApplicationInstalled(Context context) {
        Intent intent = newIntentToSendUrl(context, "http://dummy.invalid");
        return (new ApplicationLauncher(context, intent, new ApplicationLauncher.ActivityEvaluator() {
            @Override
            public boolean isInterstingActivity(ActivityInfo info) {
                return true; // any activity that can handle the intent means the application is installed.
            }
        }).findFirst()) != null;
    }

}
