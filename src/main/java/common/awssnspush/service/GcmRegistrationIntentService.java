/*
 * Runs one full registration per intent on the IntentService worker thread. It fetches the push
 * token for the sender id, creates or refreshes the SNS endpoint through AwsUtil, and stores the
 * endpoint ARN in private preferences. Every outcome, success or any exception, is reported twice
 * and in this order: first a local broadcast, then each OnRegistrationListener. Runs can be
 * repeated, and later runs reuse the stored endpoint instead of making a new one.
 */
package common.awssnspush.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.common.android.app.ResUtil;
import com.google.android.gms.iid.InstanceID;

import common.awssnspush.OnRegistrationListener;
import common.awssnspush.PushNotification;
import common.awssnspush.aws.AwsUtil;
import common.awssnspush.aws.AwsUtilFactory;
import common.awssnspush.util.ExtraListenerHolder;
import common.awssnspush.util.Logger;

/**
 * Gets a push token, registers it as an SNS endpoint (kept in preferences and updated on later
 * runs), then broadcasts the result locally and tells the registration listeners.
 */
public class GcmRegistrationIntentService extends IntentService {

    /**
     * Private preferences file that holds only the endpoint ARN, under the key EXTRA_SNS_ENDPOINT.
     */
    private static final String PREFS_NAME = "awssnspush";

    /**
     * The intent carries no extras because onHandleIntent never reads it; each start reruns the
     * whole registration.
     */
    public static Intent createRefreshIntent(Context context) {
        return new Intent(context, GcmRegistrationIntentService.class);
    }

    public GcmRegistrationIntentService() {
        super("GcmRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // error stays null only if every step below completed, and afterwards it alone decides
        // between success and failure.
        String token = null, endpoint = null, error = null;
        try {
            token = InstanceID.getInstance(this).getToken(ResUtil.getString(this, "gcm_defaultSenderId", null), "GCM");
            // A null token is turned into an exception so that it takes the same error path as a
            // failed network call.
            if (token == null) throw new IllegalStateException("no push token");
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            AwsUtil aws = AwsUtilFactory.createInstance(this);
            // On the first run there is no stored ARN, so a new endpoint is made. Later runs pass
            // the stored ARN to updateSnsEndpoint, which may return a different ARN if it
            // re-created the endpoint.
            endpoint = prefs.getString(PushNotification.EXTRA_SNS_ENDPOINT, null);
            endpoint = endpoint == null ? aws.registerSnsEndpoint(token, null) : aws.updateSnsEndpoint(endpoint, token, null);
            // Saved only after SNS succeeded, and the returned ARN replaces the stored one.
            // apply() writes in the background.
            prefs.edit().putString(PushNotification.EXTRA_SNS_ENDPOINT, endpoint).apply();
        } catch (Exception e) {
            // Any exception, from the token fetch or the SNS calls, ends here. The stored ARN is
            // left as it was, and the error text is e.toString(), the class name plus the message.
            error = e.toString();
        }
        Logger.d("token=%s endpoint=%s error=%s", token, endpoint, error);
        // Success sends ACTION_REGISTRATION with the token and endpoint; failure sends
        // ACTION_REGISTRATION_ERROR with the error text only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(error == null
                ? new Intent(PushNotification.ACTION_REGISTRATION)
                        .putExtra(PushNotification.EXTRA_GCM_TOKEN, token)
                        .putExtra(PushNotification.EXTRA_SNS_ENDPOINT, endpoint)
                : new Intent(PushNotification.ACTION_REGISTRATION_ERROR).putExtra(PushNotification.EXTRA_ERROR, error));
        // Listeners run on the worker thread, not the main thread, so any UI work in them has to
        // be posted to the main thread.
        for (OnRegistrationListener l : ExtraListenerHolder.getInstance().onRegistrationListeners) {
            if (error == null) l.onRegistered(token, endpoint);
            else l.onRegistrationError(error);
        }
    }
}
