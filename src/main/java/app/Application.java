/*
 * Sets up the application subclass. Multidex is installed once the base context attaches, and the
 * log tag and class map type are handed to the parent class. Point system v2 is switched on, and
 * each optional init hook passes the application context to its matching initializer.
 */
package app;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.a4.multiclip.AbsApplication;
import com.a4.multiclip.ClassMapInterface;
import com.a4.multiclip.optional.FeaturesUnlockInitializer;
import com.a4.multiclip.optional.PullNotificationInitializer;
import com.a4.multiclip.optional.PushInitializer;
import com.a4.multiclip.optional.UpdateCheckerInitializer;

public class Application extends AbsApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the attached base context, so it has to run after
        // super.attachBaseContext; swapping the two calls would install against a context that is
        // not yet set.
        MultiDex.install(this);
    }

    @Override
    protected String getLogTag() {
        return "MediaClipVideos";
    }

    @Override
    protected Class<? extends ClassMapInterface> getClassMapClass() {
        return ClassMap.class;
    }

    @Override
    public boolean shouldSupportPointSystemV2() {
        return true;
    }

    @Override
    protected void initPush() {
        PushInitializer.initialize(getApplicationContext());
    }

    @Override
    protected void initFeaturesUnlock() {
        FeaturesUnlockInitializer.initialize(getApplicationContext());
    }

    @Override
    protected void initUpdateChecker() {
        UpdateCheckerInitializer.initialize(getApplicationContext());
    }

    @Override
    protected void initPullNotification() {
        PullNotificationInitializer.initialize(getApplicationContext());
    }
}
