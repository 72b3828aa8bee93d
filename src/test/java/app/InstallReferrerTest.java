/*
 * Sends the install-referrer broadcast through the application and checks what reaches a shadowed
 * FlurryAgent.logEvent. Exactly one event, named install, must arrive, carrying the referrer
 * string as its parameter. The API key is set first, and the looper is idled so that the broadcast
 * reaches its receivers before the recorded events are compared.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.common.android.app.flurry.FlurryUtil;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The store's INSTALL_REFERRER broadcast reaches the manifest's InstallReferrerMultiplexer, which
 * hands it to InstallTracker's receiver; the optional push receiver class is absent here, so it
 * is left out. InstallTracker logs to the analytics SDK, which the test watches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallReferrerTest.ShadowFlurryAgent.class)
public class InstallReferrerTest {

    /** Records the events that reach the analytics SDK's stand-in. */
    @Implements(FlurryAgent.class)
    public static class ShadowFlurryAgent {
        /**
         * Static, so every logEvent call in the run lands in this one list.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static void logEvent(String eventId, Map<String, String> params) {
            // Stores the id plus the map's toString, which gives the "install {referrer=...}" form
            // the assertion expects.
            events.add(eventId + " " + params);
        }
    }

    @Test
    public void referrerReachesInstallTracker() {
        // With a key the tracker passes its events on to the SDK.
        FlurryUtil.getInstance().setApiKey("key");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=test"));
        // Idling delivers the broadcast to the receivers.
        AppRunner.idle(100);
        assertEquals("[install {referrer=utm_source=test}]", ShadowFlurryAgent.events.toString());
    }
}
