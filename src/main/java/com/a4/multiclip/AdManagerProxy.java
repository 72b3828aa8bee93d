/*
 * Turns the numeric lifecycle states from AdViewHooks into the matching AdManager lifecycle calls.
 */
package com.a4.multiclip;

import android.app.Activity;

import com.common.android.easyadkit.AdManager;

/**
 * Hands the states that AdViewHooks reports on to AdManager.
 */
public class AdManagerProxy implements AdViewHooks.Listener {
    private final AdManager adManager;

    public AdManagerProxy(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onActivityStateChange(Activity activity, int state) {
        // The numbers follow AdViewHooks' state list. Any other value is ignored.
        switch (state) {
        case 1:
            // No saved-state bundle is passed on create, because the hook carries only the
            // activity and the state.
            adManager.onActivityCreate(activity, null);
            break;
        case 2:
            adManager.onActivityDestory(activity);
            break;
        case 3:
            adManager.onActivityStart(activity);
            break;
        case 4:
            adManager.onActivityStop(activity);
            break;
        case 5:
            adManager.onActivityResume(activity);
            break;
        case 6:
            adManager.onActivityPause(activity);
            break;
        default:
            break;
        }
    }
}
