/*
 * Contract for checking whether a particular external app is installed.
 */
package com.common.android.intent.extapp;

import android.content.Context;

public interface ExtAppInterface {

    public boolean isApplicationInstalled(Context context);
}
