/*
 * Gives static entry points for push registration and message callbacks. Listeners are kept in the
 * shared ExtraListenerHolder lists, so a listener added here stays until it is removed. register
 * first checks that Google Play services is usable on the device. Only then does it start
 * GcmRegistrationIntentService with that service's refresh intent.
 */
package common.awssnspush;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import common.awssnspush.service.GcmRegistrationIntentService;
import common.awssnspush.util.ExtraListenerHolder;

public class PushNotification {

    public static final String ACTION_REGISTRATION      = "push.action.registration";
    public static final String ACTION_REGISTRATION_ERROR= "push.action.registrationError";
    public static final String EXTRA_GCM_TOKEN          = "gcmToken";
    public static final String EXTRA_SNS_ENDPOINT       = "snsEndpoint";
    public static final String EXTRA_ERROR              = "error";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    public static void addOnRegistrationListener(OnRegistrationListener listener) {
        ExtraListenerHolder.getInstance().onRegistrationListeners.add(listener);
    }

    public static void removeOnRegistrationListner(OnRegistrationListener listener) {
        ExtraListenerHolder.getInstance().onRegistrationListeners.remove(listener);
    }

    public static void addOnMessageReceivedListener(OnMessageReceivedListener listener) {
        ExtraListenerHolder.getInstance().onMessageReceivedListeners.add(listener);
    }

    public static void removeOnMessageReceivedListener(OnMessageReceivedListener listener) {
        ExtraListenerHolder.getInstance().onMessageReceivedListeners.remove(listener);
    }

    /**
     * Does nothing more when the check fails; by then the user has seen the Play services dialog
     * or the activity has been closed.
     */
    public static void register(Activity activity) {
        if(checkPlayServices(activity)) {
            Intent intent = GcmRegistrationIntentService.createRefreshIntent(activity);
            activity.startService(intent);
        }
    }

    /**
     * Returns true only for SUCCESS. A recoverable error shows the library's error dialog tied to
     * request code 9000, and any other error finishes the activity. In both failure cases,
     * register skips starting the service.
     */
    private static boolean checkPlayServices(Activity activity) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        final boolean result = resultCode == ConnectionResult.SUCCESS;
        if(!result) {
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }
        }
        return result;
    }


}
