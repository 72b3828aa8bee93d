/*
 * Starts the push, update-check and pull-notification features on application create, and
 * registers the extra video-source setup.
 */
package com.a4.multiclip;

/**
 * The layer between SGApplication and the app's Application: starts the optional features that
 * SGApplication only declares, and sets up the extra video sources.
 */
public abstract class AbsApplication extends SGApplication {

    @Override
    public void onCreate() {
        // The parent's setup runs first, so the features below start after it.
        super.onCreate();

        initPush();
        initUpdateChecker();
        initPullNotification();
    }

    @Override
    public void performExtraSetupForVideoSources() {
        new YTSetup().setup(getApplicationContext());
    }
}
