/*
 * Robolectric tests of how ads fit into the app's screens: the banners that go into and come out
 * of each screen's ad container, the splash screen's interstitial step and its timing, and the
 * exit confirmation on back. Each test launches the top screen through AppRunner, then drives
 * activities and dialogs and idles the main looper so that delayed steps run. Two tests then swap
 * in an AppFeatures whose supplier returns false, which turns ads off for later launches in the
 * same test, so they check the ads-on case first.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.a4.multiclip.AppFeatures;
import com.a4.multiclip.SGApplication;
import com.a4.multiclip.util.SecretFeaturesUtil;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Ads through the stand-ins, with the placeholder ad unit ids and Flurry key that resources ship:
 * each ad is asked for, none is served, and the app goes on without it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The cast gives the SGApplication that the AppFeatures constructor takes.
     */
    private static SGApplication app() {
        return (SGApplication) RuntimeEnvironment.getApplication();
    }

    private static ViewGroup adContainer(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.adViewContainer);
    }

    @Test
    public void bannersGoIntoTheAdContainers() {
        Activity top = AppRunner.launch();
        assertTrue(adContainer(top).getChildAt(0) instanceof MoPubView);
        // Exactly one child is expected, so a screen that added its banner twice fails here.
        assertEquals(1, adContainer(top).getChildCount());

        top.findViewById(R.id.titlebarHistory).performClick();
        // The history button's intent is taken from the queue of started activities and built by
        // hand, so that its lifecycle can be driven.
        Intent history = AppRunner.nextStartedActivity(2000);
        ActivityController<?> controller = Robolectric.buildActivity(DownloadActivity.class, history).setup();
        ViewGroup container = adContainer(controller.get());
        assertTrue(container.getChildAt(0) instanceof MoPubView);
        // Posted work runs first, so the empty container below comes from the destroy and not from
        // a step still pending.
        AppRunner.idle(100);
        // The container is kept from before the destroy, so it can be checked after the activity
        // is gone: destroying must take the banner out.
        controller.pause().stop().destroy();
        assertEquals(0, container.getChildCount());

        // Ads off: the backend puts nothing in.
        AppFeatures.setInstance(new AppFeatures(app(), () -> false));
        assertEquals(0, adContainer(AppRunner.launch()).getChildCount());
        // The secret features stay locked, so the empty container comes from the feature switch
        // alone.
        assertFalse(SecretFeaturesUtil.getSecretFeatures(top).isUnlocked());
    }

    @Test
    public void splashAsksForAnInterstitialFromTheSecondStartAndGoesOnWithoutOne() {
        // This launch counts as the first start, so the splash built next is a second start, the
        // one that asks for an interstitial.
        AppRunner.launch();
        Robolectric.buildActivity(SplashActivity.class).setup();
        long waited = 0;
        Intent next;
        // Polls in 100 ms steps for up to 10 s, and `waited` records how long the first started
        // activity took.
        while ((next = shadowOf(app()).getNextStartedActivity()) == null && waited < 10000) {
            AppRunner.idle(100);
            waited += 100;
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The failed request is heard: the splash leaves at its 2 s no-ad step, not the 5 s timeout.
        assertTrue("waited " + waited, waited <= 2500);
    }

    @Test
    public void splashClosedBeforeItsStepsStartsNothingLater() {
        AppRunner.launch();
        // The splash is destroyed right after setup, before any of its delayed steps; nothing may
        // start within the next 3 s, so its pending steps must be dropped.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        assertNull(AppRunner.nextStartedActivity(3000));
    }

    @Test
    public void backOnTheTopScreenAsksBeforeExitingWhileAdsAreOn() {
        Activity top = AppRunner.launch();
        // With ads on, back shows a confirmation dialog instead of finishing.
        top.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.exitad_confirm_message), shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog and leaves the screen running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.idle(10);
        assertFalse(dialog.isShowing());
        assertFalse(top.isFinishing());

        top.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle(10);
        assertTrue(top.isFinishing());

        // Ads off: back leaves at once.
        AppFeatures.setInstance(new AppFeatures(app(), () -> false));
        // Clearing the recorded dialogs makes the null below show that the second back opened
        // none.
        ShadowAlertDialog.reset();
        Activity again = AppRunner.launch();
        again.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(again.isFinishing());
    }
}
