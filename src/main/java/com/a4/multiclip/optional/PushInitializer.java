/*
 * Push-notification setup: the Context overload does nothing, while the Activity overload
 * registers that activity with PushNotification.
 */
package com.a4.multiclip.optional;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import common.awssnspush.PushNotification;

public class PushInitializer {
    public static void initialize(Context applicationContext) {
    }

    public static void initialize(@NonNull Activity activity) {
        PushNotification.register(activity);
    }
}
