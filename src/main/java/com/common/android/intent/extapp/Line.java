package com.common.android.intent.extapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.common.android.ApplicationLauncher;

import java.io.File;

public class Line implements ExtAppInterface {
    private static Uri MSG_BASE_URI = Uri.parse("line://msg");

    private static Line sharedInstance = new Line();

    static public Line getInstance() {
        return sharedInstance;
    }

    public Uri buildLineUri(String contentType, String content) {
        return buildLineUri(contentType, content, false);
    }

    public Uri buildLineUri(String contentType, String content, boolean contentEncoded) {
        Uri.Builder builder = MSG_BASE_URI.buildUpon().appendPath(contentType);
        if (contentEncoded) {
            builder.appendEncodedPath(content);
        } else {
            builder.appendPath(content);
        }
        return builder.build();
    }

    public Uri buildLineUriForText(String text) {
        return buildLineUri("text", text);
    }

    public Uri buildLineUriForImage(File inputFile) {
        // The absolute path is passed as already encoded so its directory slashes are kept as
        // separators.
        return buildLineUri("image", inputFile.getAbsolutePath(), true);
    }

    /**
     * newIntent sets no package, so any app that can view a line URI counts as installed here.
     */
    public boolean isApplicationInstalled(Context context) {
        Intent intent = newIntentToSendText(context, "dummy");
        return (new ApplicationLauncher(context, intent, new ApplicationLauncher.ActivityEvaluator() {
            @Override
            public boolean isInterstingActivity(ActivityInfo info) {
                return true; // any activity that can handle the intent means the application is installed.
            }
        }).findFirst()) != null;
    }


    private Intent newIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setData(uri);
        return intent;
    }


    public Intent newIntentToSendText(Context context, String text) {
        return newIntent(context, buildLineUriForText(text));
    }

    public Intent newIntentToSendImage(Context context, File imagePath) {
        return newIntent(context, buildLineUriForImage(imagePath));
    }

}
