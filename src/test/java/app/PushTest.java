/*
 * Drives the push library under Robolectric and checks two paths. Launching the app starts the
 * registration service, which here fails with no push token and reports that failure both to
 * listeners and by local broadcast. A message delivered to the declared listener service reaches
 * message listeners and opens the dialog activity, whose OK button opens the message's link, if it
 * has one, and finishes. Listeners sit in static registries on PushNotification, so each test
 * removes its own in a finally block to keep later tests from hearing stale callbacks.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;

import common.awssnspush.OnMessageReceivedListener;
import common.awssnspush.OnRegistrationListener;
import common.awssnspush.PushNotification;
import common.awssnspush.activity.PushDialogActivity;
import common.awssnspush.service.GcmMessageListenerService;
import common.awssnspush.service.GcmRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void topScreenRegistersAndGetsTheNoTokenError() {
        AppRunner.launch();
        // getNextStartedService pops the first service intent started since launch. Robolectric
        // records started services but does not run them, so this intent is reused below to run
        // the service by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), service.getComponent().getClassName());

        // A copy-on-write list, because callbacks may add to it from another thread while the test
        // polls its size.
        final List<String> heard = new CopyOnWriteArrayList<>();
        // The receiver is registered before the service runs, so the error broadcast cannot go out
        // before anyone listens.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add("broadcast " + intent.getStringExtra(PushNotification.EXTRA_ERROR));
            }
        }, new IntentFilter(PushNotification.ACTION_REGISTRATION_ERROR));
        OnRegistrationListener listener = new OnRegistrationListener() {
            @Override
            public void onRegistered(String gcmToken, String snsEndpoint) {
                heard.add("registered");
            }

            @Override
            public void onRegistrationError(String error) {
                heard.add("listener " + error);
            }
        };
        PushNotification.addOnRegistrationListener(listener);
        try {
            // Runs the service as the system would, with flags 0 and start id 1.
            Robolectric.buildService(GcmRegistrationIntentService.class, service).create().startCommand(0, 1);
            // Idles 50 ms at a time, at most 100 times (about 5 s), and stops as soon as both the
            // listener and the broadcast have been heard.
            for (int i = 0; i < 100 && heard.size() < 2; i++) {
                AppRunner.idle(50);
            }
        } finally {
            PushNotification.removeOnRegistrationListner(listener);
        }
        // Exactly two entries. A third, such as "registered", would mean a success or a doubled
        // error report.
        assertEquals(2, heard.size());
        assertTrue(heard.toString(), heard.contains("listener java.lang.IllegalStateException: no push token"));
        assertTrue(heard.toString(), heard.contains("broadcast java.lang.IllegalStateException: no push token"));
    }

    @Test
    public void deliveredMessageShowsItsDialogAndOkOpensItsLink() {
        final List<String> heard = new CopyOnWriteArrayList<>();
        // Records each message's title, which the service is expected to pass on in the data
        // bundle.
        OnMessageReceivedListener listener = (from, data) -> heard.add(data.getString("title"));
        PushNotification.addOnMessageReceivedListener(listener);
        Activity activity;
        try {
            activity = deliver(new Intent().putExtra("title", "Pushed title").putExtra("body", "Pushed body")
                    .putExtra("onClickIntent", "http://127.0.0.1/news"));
        } finally {
            PushNotification.removeOnMessageReceivedListener(listener);
        }
        // The listener was removed before this check, so the list holds only what the one delivery
        // produced.
        assertEquals("[Pushed title]", heard.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pushed title", shadowOf(dialog).getTitle().toString());
        assertEquals("Pushed body", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that work queued by the click, the link start and the finish, has run before
        // the checks.
        AppRunner.idle(100);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/news", opened.getDataString());
        assertTrue(activity.isFinishing());

        // Without a link, OK only closes the dialog.
        activity = deliver(new Intent().putExtra("title", "No link").putExtra("body", "Plain"));
        assertEquals("No link", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /** Delivers a message as Play services does, to the service declared for it, and shows what it starts. */
    private static Activity deliver(Intent message) {
        // The receive action plus this app's own package means resolveService can only match a
        // service declared in this app's manifest, as a real delivery would.
        Application app = RuntimeEnvironment.getApplication();
        message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        ResolveInfo declared = app.getPackageManager().resolveService(message, 0);
        // Fails if the manifest routes the message to any other service.
        assertEquals(GcmMessageListenerService.class.getName(), declared.serviceInfo.name);
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        // The service is expected to start the dialog activity at once. That intent is popped here
        // and passed to AppRunner.show, which returns the activity the callers click through.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), dialog.getComponent().getClassName());
        return AppRunner.show(dialog);
    }
}
