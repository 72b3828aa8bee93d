/*
 * Builds text-share intents aimed at one messaging app, and detects whether that app is installed
 * by checking if anything resolves such an intent.
 */
package com.common.android.intent.extapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.common.android.ApplicationLauncher;

public class WhatsApp implements ExtAppInterface {
    private static final String PACKAGE_NAME = "com.whatsapp";

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    private static WhatsApp sharedInstance = new WhatsApp();

    static public WhatsApp getInstance() {
        return sharedInstance;
    }

    /**
     * setPackage restricts the share to that one app. The context is not used.
     */
    public Intent newIntentToSendText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public boolean isApplicationInstalled(Context context) {
        // The text is only there to build a complete intent to resolve; nothing is sent.
        Intent intent = newIntentToSendText(context, "dummy");
        // Counts the app as installed when findFirst returns non-null, with every candidate
        // activity accepted.
        return (new ApplicationLauncher(context, intent, new ApplicationLauncher.ActivityEvaluator() {
            @Override
            public boolean isInterstingActivity(ActivityInfo info) {
                return true; // any activity that can handle the intent means the application is installed.
            }
        }).findFirst()) != null;
    }
}
