/*
 * Callback contract for push messages; GcmMessageListenerService calls each registered listener
 * after showing the message.
 */
package common.awssnspush;

import android.os.Bundle;

/**
 * Registered through PushNotification.addOnMessageReceivedListener; told of each received push
 * message with its data.
 */
public interface OnMessageReceivedListener {
    void onMessageReceived(String from, Bundle data);
}
