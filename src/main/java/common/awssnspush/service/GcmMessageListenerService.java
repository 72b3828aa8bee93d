/*
 * Turns each incoming push into a dialog. It reads the title, body, message id, block-button flag
 * and link from the data bundle and builds a view intent for the link. It then starts
 * PushDialogActivity and hands the untouched bundle to every registered OnMessageReceivedListener.
 */
package common.awssnspush.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import common.awssnspush.OnMessageReceivedListener;
import common.awssnspush.activity.PushDialogActivity;
import common.awssnspush.util.ExtraListenerHolder;
import common.awssnspush.util.Logger;

/**
 * Receives each push message, shows it in PushDialogActivity (OK opens the message's link, if it
 * has one) and tells the message listeners. The message data use PushDialogActivity's key names.
 */
public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Logger.d("from=%s data=%s", from, data);
        String link = data.getString(PushDialogActivity.EXTRA_KEY_ONCLICK_INTENT);
        // Empty and missing links both give no click intent. A non-empty link becomes an
        // ACTION_VIEW intent for that URI, which OK will start.
        Intent onClickIntent = TextUtils.isEmpty(link) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The block flag travels as a string in the data. Boolean.parseBoolean yields true only
        // for "true" in any letter case, so a missing or other value hides the button.
        startActivity(PushDialogActivity.createIntent(this,
                data.getString(PushDialogActivity.EXTRA_KEY_TITLE),
                data.getString(PushDialogActivity.EXTRA_KEY_BODY),
                data.getString(PushDialogActivity.EXTRA_MESSAGE_ID),
                Boolean.parseBoolean(data.getString(PushDialogActivity.EXTRA_SHOW_BLOCK_BUTTON)),
                onClickIntent));
        // Listeners run after the dialog is started, on the service's own thread. Iterating the
        // CopyOnWriteArrayList uses a snapshot, so listeners added or removed meanwhile cause no
        // ConcurrentModificationException.
        for (OnMessageReceivedListener l : ExtraListenerHolder.getInstance().onMessageReceivedListeners) {
            l.onMessageReceived(from, data);
        }
    }
}
