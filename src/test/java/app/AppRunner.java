/*
 * Test helper shared by the app tests. launch makes sure the licence server is up and creates the
 * splash activity; follow then polls for the next start and shows it with show.
 * nextStartedActivity and idle drive the main looper in 100 ms steps while giving real time to
 * background threads, which the network calls and timed steps need.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.common.android.featuresunlock2.standin.LicenceServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;

/**
 * Test helper: starts the app as Android does (the manifest's application, then its launcher
 * activity) and follows the activities that it starts.
 */
public final class AppRunner {

    /**
     * Static helpers only; never instantiated.
     */
    private AppRunner() {
    }

    /**
     * Launches app.SplashActivity and returns the activity that the splash hands over to. The
     * licence request goes to the stand-in on the port that featuresunlock_host names.
     */
    public static Activity launch() {
        // Started before the splash so that its licence request finds a listener.
        startLicenceServer();
        // On a device the first WebView allows CookieSyncManager.getInstance(); Robolectric's
        // WebView doesn't, so the host does it here.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        // Matches a home-screen launch, so the splash sees ACTION_MAIN with CATEGORY_LAUNCHER as
        // it would on a device.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Allows up to 20 s of wall time for the splash to hand over.
        return follow(splash, 20000);
    }

    private static void startLicenceServer() {
        String host = RuntimeEnvironment.getApplication().getString(R.string.featuresunlock_host);
        try {
            // Uri.getPort reads the port from the resource's host string; a host without a port
            // gives -1.
            new LicenceServerStandIn().start(Uri.parse("http://" + host).getPort());
        } catch (BindException e) {
            // already serving, from an earlier test in this JVM
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until an activity is started, then creates and shows it. */
    public static Activity follow(Activity from, long maxMillis) {
        // null means the wait ran out.
        Intent next = nextStartedActivity(maxMillis);
        if (next == null) {
            throw new AssertionError(from.getClass().getName() + " started no activity");
        }
        return show(next);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the activity is fully
            // shown when returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper (its clock too) until an activity start is recorded. */
    public static Intent nextStartedActivity(long maxMillis) {
        // The limit is wall time, not looper time. Each step moves the looper 100 ms but costs at
        // least 5 ms of real sleep, so 2000 ms allows up to about 400 steps, or about 40 s of
        // looper time.
        long end = System.currentTimeMillis() + maxMillis;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            idle(100);
        }
        return next;
    }

    /** Moves the main looper's clock on and lets background threads work. */
    public static void idle(long millis) {
        // Runs every task due within the window and advances the simulated clock by millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // A short real sleep lets threads outside the looper, such as network calls to the
            // licence server, make progress.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
